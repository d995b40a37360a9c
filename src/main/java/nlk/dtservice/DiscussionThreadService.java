/*
 * Serves discussion-thread requests that arrive through the server's service interface.
 * requestService checks the caller's project permission for the named function, finds the thread
 * through DiscussionThreadManager, and calls the DiscussionThreadImpl method of that name by
 * reflection; the result or error goes back in a reply event. runService must run first: it
 * registers the object as a PrivServer listener, builds the manager, method table and tracker
 * store, and starts a daemon timer that fires PerDayNotifier daily. Posted messages go to the
 * per-message notifier and, for daily-digest threads, into a MessageTracker, while _running gates
 * all request handling.
 */
package nlk.dtservice;

import edu.uwf.exception.GenericXcp;
import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ObjectId;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
import nlk.dtservice.notifier.MailSender;
import nlk.dtservice.notifier.MessageTracker;
import nlk.dtservice.notifier.MessageTrackerManager;
import nlk.dtservice.notifier.Notifier;
import nlk.dtservice.utils.NullParameter;
import nlk.dtservice.utils.Utils;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.dt.DTXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.CMapServerListener;
import nlk.resio.PrivServer;
import nlk.resio.ResourceTable;
import nlk.resio.ServiceRequest;

/**
 * Resource events are used only to keep message trackers attached to the right project when a
 * thread resource moves; the other callbacks do nothing.
 */
public class DiscussionThreadService extends Service implements CMapServerListener {

    public static final String IMAPD = "imapd";
    public static final String IMAPD_WIN = "imapd.exe";
    /**
     * Returned by getServiceName as the service's identifier.
     */
    public static final String SERVICE_NAME = "DiscussionThreadService";

    // function strings for service request;
    public static final String GET_SERVICE_FUNCTION = "get";
    /**
     * These strings double as keys into _methods, so each must equal a public DiscussionThreadImpl
     * method name; create is handled apart and never goes through the table.
     */
    public static final String SET_PROPERTIES_SERVICE_FUNCTION = "setProperties";
    public static final String GET_PROPERTIES_SERVICE_FUNCTION = "getProperties";
    public static final String GET_PROJECTID_SERVICE_FUNCTION = "getProjectId";
    public static final String GET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION = "getUserEmailNotification";
    public static final String SET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION = "setUserEMailNotification";
    public static final String GET_USERS_SERVICE_FUNCTION = "getUsers";
    public static final String ADD_USER_SERVICE_FUNCTION = "addUser";
    public static final String GET_HEADERS_SERVICE_FUNCTION = "getHeaders";
    public static final String GET_MESSAGE_SERVICE_FUNCTION = "getMessage";
    public static final String GET_ATTACHMENTS_SERVICE_FUNCTION = "getAttachments";
    public static final String POST_MESSAGE_SERVICE_FUNCTION = "postMessage";
    public static final String GET_RESOURCEINFO_SERVICE_FUNCTION = "getResourceInfo";
    public static final String CREATE_SERVICE_FUNCTION = "create";
    public static final String REMOVE_SERVICE_FUNCTION = "remove";

    protected DiscussionThreadManager _dtManager;
    protected MailSender _mailSender;
    protected PrivServer _privServer;
    protected Timer _timer;
    /**
     * Fallback account list for permission checks when a request carries none: one Vector holding
     * a single two-element Vector, built in the constructor.
     */
    protected Vector _guestAccount;
    /**
     * Maps a method name to the DiscussionThreadImpl method invoked for it; keyed by name alone,
     * so when names repeat, the last one returned by getMethods is kept.
     */
    protected HashMap _methods;
    /**
     * While false, requestService answers null; set by runService and restartService, cleared by
     * stopService.
     */
    protected boolean _running;

    /**
     * Holds per-thread MessageTracker objects under the server working directory, used for daily
     * digests and retargeted when a resource moves.
     */
    protected MessageTrackerManager _trackerManager;
    protected PerMessageNotifier _msgNotifier = new PerMessageNotifier(this);
    
    /**
     * 24 × 60 × 60 × 1000; both the timer period and the modulus used to find the next day
     * boundary.
     */
    private static final int MILLISECONDS_PER_DAY = 86400000;

    /**
     * Static, so it covers every instance; only a failed runService ever assigns it, and only to
     * false, so it never returns to true.
     */
    private static boolean initStatus = true;
    public static boolean getInitStatus(){
        return initStatus;
    }

    public DiscussionThreadService() {
        // The per-message notifier is started as soon as the object is built, before runService
        // has created the manager or tracker store.
        _msgNotifier.start();
        _guestAccount = new Vector();
        Vector account = new Vector();
        account.add("guest");
        account.add("guest");
        _guestAccount.add(account);
    }

    // PrivServer events //
    public void projectAclModified(ObjectId projectId, ObjectId newACLId) {
    }

    public void resourceMoved(ObjectId srcParentId, ObjectId srcProjectId, ObjectId dstProjectId, ObjectId resourceId, Hashtable attrs) {
        try {
            // When a tracker exists for the thread under its old project it is moved to the
            // destination project; failures are only printed, so the move event never fails here.
            MessageTracker messageTracker = _trackerManager.getMessageTracker(srcProjectId, resourceId, false);
            if (messageTracker != null) {
                messageTracker.setProjectId(dstProjectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resourceAdded(ObjectId parentId, ObjectId addedId, ObjectId projectId, Hashtable attrs) {}

    public void resourceModified(ObjectId parentId, ObjectId cameFromId, ObjectId projectId, Hashtable attrs) {}

    public void resourceDeleted(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable attrs) {
    }

    public void resourceDeleted(ObjectId parentId, ObjectId resourceId, ObjectId projectId, boolean subdirectoryTooLarge, Hashtable attrs) {
    }

    public void resourceTokenReleased(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable tokenInfo) {}

    public void resourceReaderRequested(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable attrs) {}

    public void resourceRead(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable attrs) {}

    public void resourceInfoChanged(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable attrs) {}

    public void reindexingComplete(ResourceTable rootTable) {}

    public void rootDirectoryChanged() {}

    public void resourceReplaced(ObjectId parentId, ObjectId replacedId, ObjectId projectId, Hashtable attrs) {}

    // Collaboration events //
    public void clientCollaborationChanged(boolean launched, ObjectId participantCollaboratorId, Hashtable user) {}

    public void clientCollaborationChatSent(ObjectId senderId, Hashtable message) {}

    // Service implementation //
    public String getServiceType() {
        return null;
    }

    /**
     * Any exception inside runService surfaces here only as a false return, through the static
     * init flag.
     */
    public boolean initService() {
        runService(PrivServer.getPrivServer());
        if (getInitStatus()) {
            return true;
        } else {
            System.err.println("[DISCUSSIONTHREAD] Error: initService failed");
            return false;
        }
    }

    /**
     * Stopping is always allowed: stopService clears _running, cancels the timer and answers true.
     */
    public boolean okToStopService() {
        return stopService();
    }

    public void handleRequest(CommHelper comm, boolean isLocal) {}

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public Hashtable getAttributes() {
        return null;
    }

    public Serializable requestToService(Serializable request, boolean isLocal) {
        if (request instanceof ServiceRequest) {
            return requestService((ServiceRequest) request, isLocal);
        } else {
            return null;
        }
    }

    public Serializable requestService(ServiceRequest serviceRequest, boolean isLocal) {
        
        if (!_running) {
            return null;
        }
        System.out.println("SERVING REQUEST TO DT SERVICE");

        // A service parameter of another type throws ClassCastException here, outside the try
        // block below.
        ServiceRequestEvt evt = (ServiceRequestEvt) serviceRequest.getServiceParam();

        // If the event is of the DiscussionThreadService type, execute/invoke methods in DiscussionThread based on function
        // transfer reply parameters into reply DiscussionThreadService event
        DTServiceRequestRepEvt repEvt = null;
        // For any other event type repEvt stays null and null is returned.
        if (evt instanceof DTServiceRequestEvt) {
            DTServiceRequestEvt dtEvt = (DTServiceRequestEvt) evt;
            repEvt = new DTServiceRequestRepEvt(dtEvt);
            Serializable ret = null;
            try {
                // Check for function
                if (dtEvt.getServiceFunction().equals(CREATE_SERVICE_FUNCTION)) {
                    // Create needs annotate permission and a DTProperties under "properties";
                    // without properties ret stays null and the reply has no result, otherwise the
                    // result is TRUE or FALSE by whether the manager returned a thread.
                    checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
                    DTProperties newProps = (DTProperties) dtEvt.get("properties");
                    if (newProps != null) {
                        DiscussionThread result = _dtManager.createDiscussionThread(dtEvt.getProjectId(), dtEvt.getResourceInfo(), newProps);
                        if (result != null) {
                            ret = Boolean.TRUE;

                        } else {
                            ret = Boolean.FALSE;
                        }
                    }
                } else {
                    String function = dtEvt.getServiceFunction();
                    // Any function starting with get must be on the read list; read permission is
                    // tried first and, if that check throws, annotate is checked, so either grants
                    // access, and a failure of the second check reaches the handlers below.
                    if (function.startsWith("get")) {
                        if (function.equals(GET_HEADERS_SERVICE_FUNCTION)
                                || function.equals(GET_MESSAGE_SERVICE_FUNCTION)
                                || function.equals(GET_ATTACHMENTS_SERVICE_FUNCTION)
                                || function.equals(GET_RESOURCEINFO_SERVICE_FUNCTION)
                                || function.equals(GET_PROPERTIES_SERVICE_FUNCTION)
                                || function.equals(GET_PROJECTID_SERVICE_FUNCTION)
                                || function.equals(GET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION)
                                || function.equals(GET_USERS_SERVICE_FUNCTION)
                                || function.equals(GET_SERVICE_FUNCTION)) {
                            // These are READ functions!
                            try {
                                // try to get READ permissions
                                checkPermission(serviceRequest, dtEvt.getProjectId(), "read");
                            } catch (Exception e) {
                                // no READ permission, so try ANNOTATE permissions
                                checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
                            }
                        } else {
                            // An unlisted get function is refused before any thread lookup.
                            throw new DTXcp(6);
                        }
                    } else if (function.equals(POST_MESSAGE_SERVICE_FUNCTION)
                            || function.equals(ADD_USER_SERVICE_FUNCTION)
                            || function.equals(SET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION)) {
                        // These are WRITE (ANNOTATE) functions!
                        try {
                            // try to get ANNOTATE permissions
                            checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
                        } catch (Exception e) {
                            // retry the ANNOTATE permission check
                            checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
                        }
                    } else if (function.equals(SET_PROPERTIES_SERVICE_FUNCTION)) {
                        // Only users with ADMIN permissions can change properties
                        checkPermission(serviceRequest, dtEvt.getProjectId(), "admin");
                    } else if (function.equals(REMOVE_SERVICE_FUNCTION)) {
                        // Removing requires permission to add, modify and delete resources
                        checkPermission(serviceRequest, dtEvt.getProjectId(), "add_modify_delete_resources");
                    } else {
                        // Every function must appear in one of the permission branches above, so a
                        // new DiscussionThreadImpl method is reachable only once it is added to
                        // one of them.
                        System.out.println("DT-SERVICE: WARNING!!! Unchecked operation: " + function);
                        throw new DTXcp(6);
                    }

                    // All permission checks run before this lookup; if no thread is found, ret
                    // stays null and the reply carries neither result nor error.
                    DiscussionThread discussionThread = _dtManager.getDiscussionThread(dtEvt.getResourceInfo().getResourceId(), dtEvt.getResourceInfo());
                    if (discussionThread != null) {
                        // An empty argument list becomes null, which Method.invoke accepts for a
                        // method with no parameters.
                        Object[] args = buildParameterArray(evt);
                        if (args != null && args.length == 0) {
                            args = null;
                        }

                        System.out.println("DT-> Calling method " + evt.getServiceFunction() + "(...)");
                        // A function with no table entry gives a null Method; the resulting
                        // NullPointerException is caught below and wrapped in a GenericXcp.
                        Method method = (Method) _methods.get(evt.getServiceFunction());
                        ret = (Serializable) method.invoke(discussionThread, args);

                        if (dtEvt.getServiceFunction().equals(POST_MESSAGE_SERVICE_FUNCTION)) {
                            // For postMessage the thread must also be a Notifier and the returned
                            // value is the new message's id as a String; a wrong type throws
                            // ClassCastException into the Throwable handler.
                            Notifier notifier = (Notifier)discussionThread;
                            String assignedId = (String) ret;
                            // The id goes to the per-message notifier at once; for daily-digest
                            // threads it is also stored in the tracker, whose errors are only
                            // printed so the post still succeeds.
                            _msgNotifier.notifyMessage(dtEvt.getResourceInfo().getResourceId(), dtEvt.getResourceInfo(), assignedId);

                            //Check if the Discussion thread wants daily messages and store the messages as required.
                            if (notifier.shouldSendDailyDigest()) {
                                try {
                                    MessageTracker messageTracker = _trackerManager.getMessageTracker(dtEvt.getProjectId(), dtEvt.getResourceInfo().getResourceId());

                                    if (messageTracker != null){
                                        messageTracker.addMessageId(assignedId);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                if (ret != null) {
                    repEvt.put("result", ret);
                }
            } catch (DTXcp e) {
                System.out.println("DT->Caught DTXcp " + e.getInformation());
                e.printStackTrace();
                // For code 3 the reply's exception is rebuilt carrying the id of the project
                // resource with the same name and the discussion-thread MIME type; if that lookup
                // fails or finds nothing, the original exception is sent.
                if (e.getCode() == 3) {
                    //--- Get the id of the resource that's repeated...
                    ObjectId repeatedId = null;
                    try {
                        repeatedId = _privServer.findResourceIdByNameAndMIMEType(dtEvt.getProjectId(), dtEvt.getResourceInfo().getResourceName(), Utils.DT_MIMETYPE);
                    } catch (ResioXcp e1) {
                        e1.printStackTrace();
                    }
                    if (repeatedId != null) {
                        repEvt.setException(new DTXcp(e.getCode(), repeatedId.toString()));
                    } else {
                        repEvt.setException(e);
                    }
                } else {
                    repEvt.setException(e);
                }
            } catch (Throwable t) {
                // Reflection wraps exceptions thrown by the invoked method; unwrapping lets the
                // checks below see the real type.
                if (t instanceof InvocationTargetException) {
                    t = ((InvocationTargetException) t).getTargetException();
                }

                if (t instanceof ResioXcp) {
                    ResioXcp xcp = (ResioXcp) t;
                    // A ResioXcp with code 55 goes into the reply without a stack trace; other
                    // codes are printed first.
                    if (xcp.getCode() != 55)
                    {
                        t.printStackTrace();
                    }
                    repEvt.setException(xcp);
                } else {
                    t.printStackTrace();
                }

                // Anything that is not a GenericXcp gets wrapped in one.
                if (t instanceof GenericXcp) {
                    // This is the last setException call on this path: a GenericXcp is sent as it
                    // is, anything else becomes a new GenericXcp carrying only its message.
                    System.out.println("GenericXcp: " + t.getMessage());
                    repEvt.setException((GenericXcp) t);
                } else {
                    System.out.println("Not GenericXcp ... wrapping it up");
                    repEvt.setException(new GenericXcp(t.getMessage()));
                }
            }
        }
        // The reply holds "result" when ret was non-null and an exception when one was caught.
        return repEvt;
    }

    /**
     * Assumes runService already ran: only the timer and _running are reset, the manager, tracker
     * store and method table are kept.
     */
    public void restartService() {
        if (_timer != null) {
            _timer.cancel();
        }
        // A daemon timer, so it does not keep the JVM alive on its own.
        _timer = new Timer(true);

        // first run at the next midnight (UTC), then once a day
        long timeFromNow = MILLISECONDS_PER_DAY - System.currentTimeMillis() % MILLISECONDS_PER_DAY;
        // The delay is the time left until the next whole day since the epoch: at 01:00 UTC the
        // remainder is 3600000, so the first run comes after 82800000 ms (23 hours); exactly at
        // midnight the remainder is 0 and the wait is a full day.
        _timer.schedule(new PerDayNotifier(this), timeFromNow,
                MILLISECONDS_PER_DAY);

        _running = true;
    }

    public void runService(PrivServer privServer) {
        try {
            System.out.println("STARTING DT SERVICE");

            _privServer = privServer;
            // Registering as a listener is what lets resourceMoved keep trackers in step with
            // moved threads.
            privServer.addListener(this);

            _dtManager = new DiscussionThreadManager(privServer);
            _methods = new HashMap();
            _mailSender = new MailSender();
            
            _trackerManager = new MessageTrackerManager(new File(PrivServer.getWorkingDirectory()));
            Method[] methods = DiscussionThreadImpl.class.getMethods();
            for (int a = 0; a < methods.length; a++) {
                // The comparison is exact, so only methods whose sole modifier is public are kept;
                // public methods that are also static, final, synchronized or native are left out.
                if (methods[a].getModifiers() == Modifier.PUBLIC) {
                    System.out.println("METHOD: " + methods[a].getName());
                    _methods.put(methods[a].getName(), methods[a]);
                }
            }

            // Cancelling the earlier timer keeps repeated runs from scheduling the daily task
            // twice.
            if (_timer != null) {
                _timer.cancel();
            }
            _timer = new Timer(true);

            // first run at the next midnight (UTC), then once a day
            long timeFromNow = MILLISECONDS_PER_DAY - System.currentTimeMillis() % MILLISECONDS_PER_DAY;

            // Same schedule as restartService: first run at the next UTC day boundary, then every
            // 24 hours.
            _timer.schedule(new PerDayNotifier(this), timeFromNow,
                    MILLISECONDS_PER_DAY);

            _running = true;
        } catch (Exception e) {
            System.err.println("PROBLEMS RUNNING DT SERVICE");
            e.printStackTrace();
            // On this path _running is not set, and the failure is reported only through the
            // static flag that initService reads.
            initStatus = false;
        }
    }

    public boolean stopService() {
        // From here on requests get null until restartService or runService sets the flag again.
        _running = false;
        // stop the timer
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = null; // permit the garbage collector to collect the timer
        return true;
    }

    private Object[] buildParameterArray(ServiceRequestEvt evt) {
        Vector parms = new Vector();
        Object param = null;
        int i = 0;
        // Parameters are read from keys "0", "1", ... until the first absent key, so a gap ends
        // the list: with keys "0", "1" and "3" only two arguments are passed. NullParameter stands
        // in for an explicit null, since a missing key would stop the loop.
        while ((param = evt.get(Integer.toString(i++))) != null) {
            if (param instanceof NullParameter) {
                param = null;
            }
            parms.addElement(param);
        }
        // With no "0" key the result is an empty array.
        return parms.toArray();
    }

    private void checkPermission(ServiceRequest serviceRequest, ObjectId projectId, String permission)
            throws ResioXcp {
        System.out.println("DT->checkPermission()");
        // Only Boolean.TRUE skips the checks; null or FALSE falls through to the ACL check.
        if (Boolean.TRUE.equals(((DTServiceRequestEvt) serviceRequest.getServiceParam()).canBypassPermissions())) {
            System.out.println("DT->Bypass Permissions");
            return;
        }
        System.out.println("DT->Checking Permissions");

        Vector accounts = serviceRequest.getAccountsList();
        // Requests without an account list are checked as the guest account built in the
        // constructor.
        if (accounts == null) {
            accounts = _guestAccount;
        }
        // A denial is signalled by the thrown ResioXcp, which callers use either to try another
        // permission or to fail the request.
        NewCmapACLManager.checkPermission(accounts, permission, projectId);
    }
}
