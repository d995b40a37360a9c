package nlk.dtservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTMessage;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
import nlk.dtservice.notifier.MessageTracker;
import nlk.dtservice.utils.NullParameter;
import nlk.dtservice.utils.Utils;
import nlk.exception.dt.DTXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ServiceHost;
import nlk.resio.ServiceRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiscussionThreadServiceTest {

    private static DiscussionThreadService dt;
    private static ObjectId project = new ObjectId();

    @BeforeClass
    public static void startHost() throws Exception {
        ServiceHost.start();
        dt = (DiscussionThreadService) PrivServer.getPrivServer().getService(DiscussionThreadService.SERVICE_NAME);
    }

    static Vector accounts(String user) {
        Vector account = new Vector();
        account.add(user);
        account.add("secret");
        Vector accounts = new Vector();
        accounts.add(account);
        return accounts;
    }

    private DTServiceRequestRepEvt call(String user, String function, ResourceInfo info, Object[] args) {
        DTServiceRequestEvt evt = new DTServiceRequestEvt(function, project, info);
        for (int i = 0; i < args.length; i++) {
            evt.put(Integer.toString(i), args[i] == null ? new NullParameter() : args[i]);
        }
        return (DTServiceRequestRepEvt) dt.requestToService(new ServiceRequest(DiscussionThreadService.SERVICE_NAME, evt,
                user == null ? null : accounts(user)), false);
    }

    private Object result(String user, String function, ResourceInfo info, Object[] args) {
        DTServiceRequestRepEvt rep = call(user, function, info, args);
        assertNull(rep._exception);
        return rep.get("result");
    }

    private ResourceInfo create(String name) {
        ResourceInfo info = new ResourceInfo(new ObjectId(), name, Utils.DT_MIMETYPE, project);
        DTServiceRequestEvt evt = new DTServiceRequestEvt("create", project, info);
        DTProperties props = new DTProperties();
        props.put("title", name);
        evt.put("properties", props);
        DTServiceRequestRepEvt rep = (DTServiceRequestRepEvt) dt.requestToService(
                new ServiceRequest(DiscussionThreadService.SERVICE_NAME, evt, accounts("alice")), false);
        assertEquals(Boolean.TRUE, rep.get("result"));
        return info;
    }

    private static int code(DTServiceRequestRepEvt rep) {
        return rep._exception.getCode();
    }

    // the file of target/maildir/new that holds the text, waiting a few seconds for it
    public static String mailWith(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            File[] files = new File("target/maildir/new").listFiles();
            for (int f = 0; files != null && f < files.length; f++) {
                String mail = new String(Files.readAllBytes(files[f].toPath()), "UTF-8");
                if (mail.contains(text)) {
                    return mail;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void createStoresThreadAndRefusesRepeatedName() {
        ResourceInfo info = create("Questions");
        assertTrue(new File(PrivServer.getWorkingDirectory(), "dt/" + info.getResourceId() + ".ser").exists());
        assertEquals(info, PrivServer.getPrivServer().getResourceInfo(info.getResourceId()));

        DTServiceRequestEvt evt = new DTServiceRequestEvt("create", project, new ResourceInfo(new ObjectId(), "Questions", Utils.DT_MIMETYPE, project));
        evt.put("properties", new DTProperties());
        DTServiceRequestRepEvt rep = (DTServiceRequestRepEvt) dt.requestToService(
                new ServiceRequest(DiscussionThreadService.SERVICE_NAME, evt, accounts("alice")), false);
        assertTrue(rep._exception instanceof DTXcp);
        assertEquals(3, code(rep));
        assertEquals(info.getResourceId().toString(), rep._exception.getInformation());
    }

    @Test
    public void postAndRead() {
        ResourceInfo info = create("Post and read");
        Hashtable attachments = new Hashtable();
        attachments.put("notes.txt", "some notes".getBytes());
        String id = (String) result("bob", "postMessage", info, new Object[] {"bob", "First", "Hello all", attachments});
        String bare = (String) result("bob", "postMessage", info, new Object[] {"bob", "Second", "No files", null});

        Vector headers = (Vector) result("bob", "getHeaders", info, new Object[0]);
        assertEquals(2, headers.size());
        assertEquals("First", ((DTMessage) headers.elementAt(0)).getSubject());
        assertNull(((DTMessage) headers.elementAt(0)).getBody());
        assertEquals("Hello all", ((DTMessage) result("bob", "getMessage", info, new Object[] {id})).getBody());
        Hashtable got = (Hashtable) result("bob", "getAttachments", info, new Object[] {id});
        assertArrayEquals("some notes".getBytes(), (byte[]) got.get("notes.txt"));
        assertNull(result("bob", "getAttachments", info, new Object[] {bare}));
    }

    @Test
    public void threadSettings() {
        ResourceInfo info = create("Settings");
        Hashtable all = (Hashtable) result("bob", "get", info, new Object[0]);
        assertEquals("Settings", ((DTProperties) all.get("properties")).get("title"));
        assertTrue(((Vector) all.get("headers")).isEmpty());

        DTProperties props = new DTProperties();
        props.put("title", "Renamed");
        assertEquals(55, code(call("bob", "setProperties", info, new Object[] {props})));
        call("alice", "setProperties", info, new Object[] {props});
        assertEquals("Renamed", ((DTProperties) result("bob", "getProperties", info, new Object[0])).get("title"));
        assertEquals(project, result("bob", "getProjectId", info, new Object[0]));
        assertEquals("Settings", ((ResourceInfo) result("bob", "getResourceInfo", info, new Object[0])).getResourceName());
    }

    @Test
    public void usersAndNoticeModes() {
        ResourceInfo info = create("Users");
        result("bob", "addUser", info, new Object[] {"bob", "bob@example.test"});
        assertEquals("bob@example.test", ((Hashtable) result("bob", "getUsers", info, new Object[0])).get("bob"));
        assertEquals("none", result("bob", "getUserEmailNotification", info, new Object[] {"bob"}));
        result("bob", "setUserEMailNotification", info, new Object[] {"bob", "daily"});
        assertEquals("daily", result("bob", "getUserEmailNotification", info, new Object[] {"bob"}));
    }

    @Test
    public void removeThread() {
        ResourceInfo info = create("To remove");
        assertEquals(55, code(call("bob", "remove", info, new Object[0])));
        result("alice", "remove", info, new Object[0]);
        assertFalse(new File(PrivServer.getWorkingDirectory(), "dt/" + info.getResourceId() + ".ser").exists());
        assertNull(PrivServer.getPrivServer().getResourceInfo(info.getResourceId()));
    }

    @Test
    public void permissions() {
        ResourceInfo info = create("Permissions");
        // no accounts: the guest may read, not write
        assertTrue(((Vector) result(null, "getHeaders", info, new Object[0])).isEmpty());
        DTServiceRequestRepEvt refused = call(null, "postMessage", info, new Object[] {"guest", "s", "b", null});
        assertTrue(refused._exception instanceof ResioXcp);
        assertEquals(55, code(refused));
        assertEquals(6, code(call("alice", "frobnicate", info, new Object[0])));

        DTServiceRequestEvt evt = new DTServiceRequestEvt("postMessage", project, info);
        evt.put("bypassPermissions", Boolean.TRUE);
        evt.put("0", "guest");
        evt.put("1", "s");
        evt.put("2", "b");
        evt.put("3", new NullParameter());
        try {
            DTServiceRequestRepEvt rep = (DTServiceRequestRepEvt) dt.requestToService(new ServiceRequest(DiscussionThreadService.SERVICE_NAME, evt, null), false);
            assertNull(rep._exception);
        } finally {
            DTServiceRequestEvt reset = new DTServiceRequestEvt("getHeaders", project, info);
            reset.put("bypassPermissions", Boolean.FALSE);
            dt.requestToService(new ServiceRequest(DiscussionThreadService.SERVICE_NAME, reset, null), false);
        }
    }

    @Test
    public void mailForEachMessage() throws Exception {
        ResourceInfo info = create("Mailed");
        result("bob", "addUser", info, new Object[] {"bob", "bob@example.test"});
        result("bob", "setUserEMailNotification", info, new Object[] {"bob", "message"});
        String token = new ObjectId().toString();
        result("alice", "postMessage", info, new Object[] {"alice", "News", token, null});
        String mail = mailWith(token);
        assertTrue(mail != null && mail.contains("Subject: Mailed: News"));
    }

    @Test
    public void dailyDigestFollowsMovedThread() throws Exception {
        ResourceInfo info = create("Digest");
        result("bob", "addUser", info, new Object[] {"carol", "carol@example.test"});
        result("bob", "setUserEMailNotification", info, new Object[] {"carol", "daily"});
        String first = new ObjectId().toString();
        String second = new ObjectId().toString();
        result("alice", "postMessage", info, new Object[] {"alice", "One", first, null});
        result("alice", "postMessage", info, new Object[] {"alice", "Two", second, null});
        MessageTracker tracker = dt._trackerManager.getMessageTracker(project, info.getResourceId(), false);
        assertEquals(2, tracker.getMessageIds().size());

        ObjectId otherProject = new ObjectId();
        PrivServer.getPrivServer().moveResource(info.getResourceId(), otherProject);
        assertEquals(otherProject, tracker.getProjectId());
        new PerDayNotifier(dt).run();
        String mail = mailWith(first);
        assertTrue(mail != null && mail.contains(second) && mail.contains("To: carol@example.test"));
        assertTrue(tracker.getMessageIds().isEmpty());
    }
}
