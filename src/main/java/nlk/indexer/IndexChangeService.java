/*
 * Receives index-maintenance, query and rule commands and runs them against the shared index
 * (CMIndex), the query engine (CMQuery) and a persistent RuleSet. Requests come through
 * requestToService, which sorts admin GUI requests, ServiceRequest wrappers and bare Hashtables,
 * and then dispatches on a function name to one handler per command. initService must run first:
 * it fetches the PrivServer and resource table, registers the IndexChangedListener and loads the
 * rule set, and the file it loads from depends on whether the server is remote. indexerFinished
 * runs after indexing ends: it hands queued jobs to the one-thread pool and, on a remote server,
 * may start the IndexServerFeed that pushes the index to an index server. The constructor stores
 * the instance and the pool in static fields, so the last instance built is the one every caller
 * reaches.
 */
package nlk.indexer;

import edu.uwf.exception.GenericXcp;
import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.File;
import java.io.Serializable;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import nlk.IndexServer.IndexServerFeed;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ResourceTable;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerManager;
import nlk.util.GeneralUtils;
import nlk.util.UserInfo;

import us.ihmc.admintool.common.AdminServiceRequest;
import us.ihmc.admintool.util.AdminUtil;

// Class IndexChangeService represents the CMIndex service "server." It receives requests from
// other parts of the program to perform various methods on the CMIndex.
public class IndexChangeService extends Service
{
  // Fields needed for remote admin. To include this service in the remote client/server
  // process, there must be an icsgui.jar file.
  public static final String SERVICE_GUI_JAR_FILE = "icsgui.jar";

  /**
   * Set in indexerFinished from the "sendtoindexserver.timeout" setting, read as minutes and then
   * turned into milliseconds, so "5" ends up as 300000; it stays 0 until then.
   */
  private static int _timeout;
  /**
   * Raw "sendtoindexserver" setting; null means the setting is absent, and indexerFinished then
   * treats it as true.
   */
  private String _send;
  /**
   * Keeps a second reset request from calling CMIndex.init again while one is running; only the
   * end of indexerFinished clears it.
   */
  private boolean _resettingIndexInProgress = false;
  /**
   * Rules file path chosen in initService; it stays empty until initService runs.
   */
  private String _rulefile = "";
  /**
   * The listener registered in initService; reindexFolderResources and checkResourceTable reuse
   * it, so both need initService to have run.
   */
  private IndexChangedListener _icl;

  private static final long TWO_MINUTES = 1000 * 60 * 2;
  private static final long TEN_MINUTES = 1000 * 60 * 10;

  // Number of query threads spawned so far
  private int spawnCount = 0;
  
  // ************************ CONSTRUCTORS ************************

  // constructor
  public IndexChangeService()
  {
    String SRMN = "ICS::IndexChangeService::<init>:";

    GeneralUtils.log("", SRMN);
    
    // Provide easy way to get to this class
    _thisClass = this;
    
    // The pool is set to exactly one thread, so the jobs indexerFinished submits do not run side
    // by side.
    Properties props = new Properties();
    props.setProperty("maxThreads", "1");
    props.setProperty("minThreads", "1");
    props.setProperty("name", "IndexChange");
    
    // _pool is static, so each new instance replaces the pool every instance uses.
    _pool = new ThreadPoolImpl(props);
  }
  
  // ************************** METHODS **************************

  /* There is only one instance of the IndexChangeService class, and it is kept 
   * for easy access to the IndexChangeService object.
   */
  private static IndexChangeService _thisClass = null;
    
  /**
   * Returns the most recently constructed instance, or null if none has been built yet.
   */
  public static IndexChangeService getIndexChangeService()
  {
    return _thisClass;
  }
  
  protected static ThreadPool _pool = null;

  // Handles a direct socket connection by answering it in its own thread.
  public void handleRequest(CommHelper helper, boolean local)
  {
    // Each socket connection gets its own ThreadedQuery thread instead of going through the pool.
    String SRMN = "ICS::IndexChangeService::handleRequest:";
    GeneralUtils.log("local is " + local, SRMN);
    if (helper == null)
      throw new NullPointerException("commHelper");
    try
    {
      // Disables Nagle batching so small replies leave at once; 120000 ms gives a two-minute read
      // timeout.
      helper.getSocket().setTcpNoDelay(true);
      helper.getSocket().setSoTimeout(120000);
    }
    catch (SocketException e)
    {
      // A failure to set these options is only logged, and the connection is still served with
      // default settings.
      GeneralUtils.log("Exception while setting socket's TCP No Delay property.", SRMN);
      e.printStackTrace();
    }
    // spawnCount is post-incremented, so the first connection's thread gets number 0, the next
    // gets 1, and so on.
    new ThreadedQuery(helper.getSocket(), spawnCount++).start();
  }

  /**
   * The "function.name" entry picks the handler and the other keys carry its arguments. A missing
   * function name throws NullPointerException, and requestToService returns that exception as the
   * result.
   */
  public Serializable handleHashtable(Hashtable commandHashtable, boolean local)
  {
    String SRMN = "ICS::IndexChangeService::handleHashtable:";

    String serviceFunction = (String) commandHashtable.get("function.name");
    if (serviceFunction == null)
      throw new NullPointerException("serviceFunction");
    GeneralUtils.log("function == " + serviceFunction, SRMN);

    try
    {
      if (serviceFunction.equals(ICS_RESET))
      {
        return handleResetIndex();
      }
      if (serviceFunction.equals(ICS_VERIFY))
      {
        return handleVerifyIndex();
      }
      if (serviceFunction.equals(ICS_DUMPTABLE))
      {
        return handleDumpTable();
      }
      if (serviceFunction.equals(ICS_DUMPINDEX))
      {
        return handleDumpIndex();
      }
      if (serviceFunction.equals(ICS_STATS))
      {
        return handleShowStats();
      }
      if (serviceFunction.equals(ICS_SEND))
      {
        // "isdate" may be absent; a null date makes handleSendIndex do nothing but return its done
        // string.
        Date lastModified = (Date) commandHashtable.get("isdate");
        return handleSendIndex(lastModified);
      }
      if (serviceFunction.equals(ICS_SHOWIS))
      {
        return handleShowIS();
      }
      if (serviceFunction.equals(ICS_RESETIS))
      {
        return handleResetIS();
      }
      if (serviceFunction.equals(ICS_QUERY))
      {
        return query(commandHashtable);
      }
      if (serviceFunction.equals(NS_ADDRULE))
      {
        // The cast fails with ClassCastException if "rule" holds another type; requestToService
        // catches it and returns it.
        Rule r = (Rule) commandHashtable.get("rule");
        return handleAddRule(r);
      }
      if (serviceFunction.equals(NS_REMOVERULE))
      {
        Rule r = (Rule) commandHashtable.get("rule");
        return handleRemoveRule(r);
      }
      if (serviceFunction.equals(NS_HANDLECONDITION))
      {
        String conditionString = (String) commandHashtable.get("condition");
        // "rid" is the resource and "pid" its project; handleRemoteConditions walks the path
        // between the two.
        ObjectId rid = (ObjectId) commandHashtable.get("rid");
        ObjectId pid = (ObjectId) commandHashtable.get("pid");
        RuleJustification rj = (RuleJustification) commandHashtable.get("rj");
        return handleRemoteConditions(conditionString, rid, pid, rj);
      }
      if (serviceFunction.equals(NS_GETNOTIFICATIONS))
      {
        UserInfo userInfo = (UserInfo) commandHashtable.get("userinfo");
        return handleGetNotifications(userInfo);
      }
      if (serviceFunction.equals(NS_SHOWRULES))
      {
        return handleShowRules();
      }
      if (serviceFunction.equals(NS_CLEARRULES))
      {
        return handleClearRules();
      }
      GeneralUtils.log("function '" + serviceFunction + "' not recognized.",
          SRMN);
      // Unknown functions come back as a ResioXcp value with code 49, not as a thrown exception.
      return new ResioXcp(49, getServiceName() + ":"
          + serviceFunction);
    }
    catch (ResioXcp rx)
    {
      // ResioXcp from a handler is returned as the reply object, so the caller must check the type
      // of what it gets back.
      return rx;
    }
  }
  
  /**
   * Reads the "query" and "accountlist" entries and runs the plain local query, capped at 200
   * hits.
   */
  private Vector query (Hashtable h) throws ResioXcp
  {
    String SRMN = "ICS::IndexChangeService::query:";
    String query =(String) h.get("query");
    Vector accountsList = (Vector)h.get("accountlist");
    GeneralUtils.log("Performing query ....",SRMN);
    return doQuery(query, accountsList);
   
  }
  
  private Boolean handleClearRules()
  {
    // Empties the rule set and then writes it out, so the cleared state is what gets loaded next
    // time.
    _ruleSet.clearRules();
    _ruleSet.writeRules();
    return new Boolean(true);
  }
  
  private Boolean handleShowRules()
  {
    // Only logs the rules; the reply is always true and carries none of them.
    GeneralUtils.log(_ruleSet.toString(), "ICS::IndexChangeService::handleShowRules:");
    return new Boolean(true);
  }
  
  // Handle requests from servers via ServiceRequestEvt objects.
  public Serializable handleServiceRequestEvt(ServiceRequest serviceRequest,
                                              ServiceRequestEvt sre, boolean local)
  {
    // The handling below applies only to IndexServiceReqEvt; any other event type gets a reply
    // holding CMapServerXcp code 1.
    String SRMN = "ICS::IndexChangeService::requestService:";
    String serviceFunction = sre.getServiceFunction();
    if (sre instanceof IndexServiceReqEvt)
    {
      IndexServiceReqEvt isse = (IndexServiceReqEvt) sre;
      IndexServiceReqRepEvt isrre = new IndexServiceReqRepEvt(serviceFunction);
      // Names are matched ignoring case. Req runs doQuery (200 hits), Req2 runs doQueryXML (100
      // hits), and Req3 uses the scored variant when the event carries a CMScore.
      if (serviceFunction.equalsIgnoreCase("QueryLocalIndexServerReq"))
      {
        String q = isse.getQueryStr();
        GeneralUtils.log("1 " + q,SRMN); 
        // The account list comes from the enclosing ServiceRequest under "accounts.list", not from
        // the event.
        Vector accounts = (Vector) serviceRequest.get("accounts.list");
        // doQuery returns null if the query failed, so _hits can be null even when _exception is
        // not set.
        isrre._hits = doQuery(q, accounts);
      }
      else if (serviceFunction.equalsIgnoreCase("QueryLocalIndexServerReq2"))
      {
        String q = isse.getQueryStr();
        GeneralUtils.log("2 " + q,SRMN); 
        Vector accounts = (Vector) serviceRequest.get("accounts.list");
        isrre._hits = doQueryXML(q, accounts);
      }
      else if (serviceFunction.equalsIgnoreCase("QueryLocalIndexServerReq3"))
      {
        String q = isse.getQueryStr();
        CMScore cms = isse.getCms();
        GeneralUtils.log("3 " + q,SRMN); 
        Vector accounts = (Vector) serviceRequest.get("accounts.list");
        Vector v = null; 
        if (cms == null)
        {
             v = doQueryXML(q, accounts);
        }
        else
        {
             v = doQueryXML(q, accounts, cms); 
        }
        isrre._hits = v;
      }
      else
      {
        // An unknown function is reported in the reply's _exception field; the reply object is
        // still returned.
        isrre._exception = new GenericXcp("Function Not Found");
      }
      return isrre;
    }
    else
    {
      GeneralUtils.log("function '" + serviceFunction + "' not recognized.",
          SRMN);
      IndexServiceReqRepEvt isrre = new IndexServiceReqRepEvt();
      isrre._exception = new CMapServerXcp(1, (getServiceName() + ":" + serviceFunction));
      return isrre;
    }
  }

  public RuleSet getRuleSet()
  {
    return _ruleSet; 
  }
  
  /**
   * applyRules reports whether any rule fired, and the rules are written out only then, so
   * conditions that match nothing cause no disk write.
   */
  public void handleCondition(ObjectId rid, String condition, RuleJustification rj)
  {
    // Apply condition to rule set and determine if any rules were triggered
    if (_ruleSet.applyRules(rid, condition, rj))
    {
      // Write rules to disk
      _ruleSet.writeRules();
    }
  }
  
  public Boolean handleRemoteConditions(String condition, ObjectId rid, ObjectId pid,
                                        RuleJustification rj)
  {
    try
    {
      // The path runs from project pid to resource rid. Each ResourceInfo on it gets the given
      // condition and then "modified", so a path of 3 entries means 6 applyRules calls.
      Vector path = PrivServer.getPrivServer().getResourceInfoPathToResource(pid, rid);
      for (int i = 0; i < path.size(); i++)
      {
        ResourceInfo ri = (ResourceInfo) path.elementAt(i);
        handleCondition(ri.getResourceId(), condition, rj);
        handleCondition(ri.getResourceId(), "modified", rj);
      }
    }
    catch (ResioXcp e)
    {
      e.printStackTrace();
      // Any ResioXcp, from the lookup or from partway through the loop, gives false; conditions
      // already applied are not undone.
      return new Boolean(false);
    }
    return new Boolean(true);
  }

  public Vector handleGetNotifications(UserInfo userInfo)
  {
    // _ruleSet is null until initService runs, so the caller gets null instead of an empty Vector.
    if (_ruleSet != null)
    {
      return _ruleSet.getNotifications(userInfo);
    }
    return null;
  }
  
  public Boolean handleAddRule(Rule r)
  {
    // Only a rule whose server id matches this server is added; any other rule is left out and the
    // reply is false.
    ObjectId serverId = _privServer.getServerId(); 
    if (r.getServerId().equals(serverId))
    {
      _ruleSet.addRule(r);
      return new Boolean(true);
    }
    return new Boolean(false);
  }

  public Boolean handleRemoveRule(Rule r)
  {
    ObjectId serverId = _privServer.getServerId(); 
    // Same server-id check as handleAddRule; a rule for another server is not removed.
    if (r.getServerId().equals(serverId))
    {
      _ruleSet.removeRule(r);
      return new Boolean(true);
    }
    return new Boolean(false);
  }

  public String handleShowIS()
  {
    String SRMN = "ICS::IndexChangeService::handleShowIS:";
    // Only logs which index server the feed points at; the returned string is fixed.
    if (_isf != null)
    {
      if (_isf.getISClient() != null)
      {
        GeneralUtils.log("Index Server name is " + _isf.getISClient()._isHost, SRMN);
      }
      else
      {
        GeneralUtils.log("Index Server Client is null", SRMN);
      }
    }
    else
    {
      GeneralUtils.log("The ISF is null", SRMN);
    }
    return "handleShowIS:done";
  }

  public String handleResetIS()
  {
    String SRMN = "ICS::IndexChangeService::handleResetIS:";
    if (_isf != null)
    {
      // Points the feed at the server CMIndex.getISForServer returns now; with no feed, nothing
      // changes.
      _isf.setISClient(CMIndex.getISForServer());
      GeneralUtils.log("New Index Server name is " + _isf.getISClient()._isHost, SRMN);
    }

    return "handleResetIS:done";
  }

  public void setIndexChanged()
  {
    // _isf is null on local servers and when sending is disabled; the update time is still written
    // in those cases.
    if (_isf != null)
    {
      // send an update to the index server
      _isf.setIndexChanged(true);
    }
    // create the update time file
    CMIndex.writeTime(new Date());
  }

  public String handleSendIndex(Date lastModified)
  {
    String SRMN = "ICS::IndexChangeService::handleSendIndex:";
    // With no feed or no date there is nothing to compare, and nothing happens.
    if ((_isf != null) && (lastModified != null))
    {
      // Check to see if our index is newer
      if (lastModified.before(CMIndex._lastUpdate))
      {
        // our index is newer; resend
        GeneralUtils.log("The date on the server is before the last update of the index, so send it again", SRMN);
        // If the index server's copy is older than CMIndex._lastUpdate, the index is marked
        // changed so the feed sends it again; an equal or later date sends nothing.
        setIndexChanged();
      }
      else
      {
        // we already have the latest copy
        GeneralUtils.log("The date on the server is after the last update of the index, so no problems", SRMN);
      }
    }
    return "handleSendIndex:done";
  }

  public Integer handleResetIndex()
  {
    // A reset that arrives while one is running is skipped, yet the reply is still 1.
    if (!_resettingIndexInProgress)
    {
      _resettingIndexInProgress = true;
      if (_isf != null)
      {
        // The feed stops before CMIndex.init(true) so it sends nothing while the index is rebuilt;
        // indexerFinished builds a new feed afterward.
        _isf.stopISF();
      }
      CMIndex.init(true);
    }
    return new Integer(1);
  }

  public String handleDumpIndex()
  {
    GeneralUtils.log("Current state of index is :","ICS::IndexChangeService::handleDumpIndex:"); 
    CMIndex.dumpIndex();
    return "Done."; 
  }

  public String handleDumpTable()
  {
    GeneralUtils.log("Current state of index usage is :","ICS::IndexChangeService::handleDumpTable:"); 
    CMIndex.dumpTable();
    return "Done";
  }

  public String handleVerifyIndex()
  {
    String SRMN = "ICS::IndexChangeService::handleVerifyIndex:";
    GeneralUtils.log("Verifing Index :", SRMN);
    // Takes a snapshot of the resources still waiting; its size is the total the progress log
    // reports against.
    Vector resources = CMIndex.getLocalResources(null);
    _totalResources = resources.size(); 
    // With nothing waiting, no thread starts and "Started" comes back at once.
    if (_totalResources > 0)
    {
      // Report progress until the indexer has no local resources left
      new Thread("IndexChangeService-Progress")
      {
        public void run()
        {
          String SRMN = "ICS::IndexChangeService::run:"; 
          int count = 0; 
          // Checks once a minute, so count roughly tracks minutes; the loop ends only when the
          // waiting list is empty, with no time limit.
          while (CMIndex.getLocalResources(null).size() != 0)
          {
            try
            {
              Thread.sleep(60000); 
            }
            catch (Exception ex)
            {
              ex.printStackTrace(); 
            }       
            count++; 
            GeneralUtils.log(count + " minutes; " + CMIndex.getLocalResources(null).size() + " of "
                + resources.size() + " resources remaining", SRMN);
          }        
          GeneralUtils.log("Done reindexing all resources", SRMN);
          // The update time is written only after the waiting list has emptied, not when the
          // request returns.
          CMIndex.writeTime(new Date()); 
        }
      }.start();
    }
    return "Started";
  }

  public String handleShowStats()
  {
    String SRMN = "ICS::IndexChangeService::ShowStats:";
    GeneralUtils.log("", SRMN);
    GeneralUtils.log("Send to indexserver is " + _send, SRMN);
    GeneralUtils.log("Timeout to send is " + _timeout + " Minutes", SRMN);
    GeneralUtils.log("Indexserver is " + CMIndex.getISForServer()._isHost, SRMN);
    if (_isf != null)
    {
      GeneralUtils.log("Last update was " + _isf.getLastUpdateTime(), SRMN);
    }
    else
    {
      GeneralUtils.log("IndexServerFeed _isf == null", SRMN);
    }
    // getStats is called for what it writes; its return value is not used.
    _pool.getStats();
    String vals = "";
    IndexStatistics stats = new IndexStatistics(CMIndex._indexFileName);
    try
    {
      // Whether hidden entries are removed follows CMIndex._removeHiddenBeforeSend, the same flag
      // that applies to sending.
      stats.gatherStatistics(CMIndex._removeHiddenBeforeSend);
      vals = stats.report();
    }
    catch (IndexCorruptEvt ice)
    {
      ice.printStackTrace();
      // A corrupt index produces an error string as the result instead of an exception.
      vals = "Error:: The index at " + ice.getIndexPath() + " is corrupted";
    }
    GeneralUtils.log(vals, SRMN);
    return vals;
  }

  /**
   * Same as the no-argument version, except the caller chooses whether hidden entries are removed.
   */
  public String handleShowStats(boolean removeHidden)
  {
    String SRMN = "ICS::IndexChangeService::handleShowStats:";
    GeneralUtils.log("", SRMN);
    GeneralUtils.log("Send to indexserver is " + _send, SRMN);
    GeneralUtils.log("Timeout to send is " + _timeout + " Minutes", SRMN);
    GeneralUtils.log("Indexserver is " + CMIndex.getISForServer()._isHost, SRMN);
    if (_isf != null)
    {
      GeneralUtils.log("Last update was " + _isf.getLastUpdateTime(), SRMN);
    }
    else
    {
      GeneralUtils.log("IndexServerFeed _isf == null", SRMN);
    }
    _pool.getStats();
    String vals = "";
    IndexStatistics stats = new IndexStatistics(CMIndex._indexFileName);
    try
    {
      stats.gatherStatistics(removeHidden);
      vals = stats.report();
    }
    catch (IndexCorruptEvt ice)
    {
      ice.printStackTrace();
      vals = "Error:: The index at " + ice.getIndexPath() + " is corrupted";
    }
    GeneralUtils.log(vals, SRMN);
    return vals;
  }
  
  protected boolean _changedOnDisk = false;
  protected PrivServer _privServer;
  /**
   * Static, so every instance sees it; indexerFinished sets it to true and nothing shown sets it
   * back.
   */
  private static boolean _reindexingFinished = false;

  private int _numChanges = 0;
  private boolean _isRemote;
  private IndexServerFeed _isf = null;
  private Timer _isfTimer = null;
  /**
   * Runnables queued before indexing ends; indexerFinished hands them to the pool in order but
   * does not empty this Vector.
   */
  private Vector _pendingJobs = new Vector(); 
  /**
   * Read through numNotInIndex and notInIndex; the enumeration reflects the live Vector.
   */
  private Vector _notInIndex = new Vector(); 
  private int _totalResources = 0;
  /**
   * indexerFinished sets this to false.
   */
  private boolean _notificationsEnabled;

  public int numNotInIndex()
  {
    return _notInIndex.size(); 
  }
  
  public Enumeration notInIndex()
  {
    return _notInIndex.elements(); 
  }

  public String getServiceName()
  {
    return SERVICE_NAME;
  }

  /**
   * Does nothing; restart requests have no effect.
   */
  public void restartService()
  {

  }

  public Hashtable getAttributes()
  {
    return null;
  }

  public String getServiceType()
  {
    return null;
  }

  /**
   * Opens CMQuery, runs a local query capped at 200 hits with false as the last flag, and always
   * closes it in finally. Any failure is logged and the result is null.
   */
  private Vector doQuery(String query, Vector accounts)
  {
    String SRMN = "ICS::IndexChangeService::doQuery:";
    Vector temp = null; 
    try
    {
      CMQuery.init();
      temp = CMQuery.submitLocal(query, null, 200, accounts, null, false);
    }
    catch (Exception ex)
    {
      GeneralUtils.log("caught a " + ex.getClass() + "\n with message: "+
                                ex.getMessage(),SRMN);
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        CMQuery.close();
      }
      catch (RuntimeException e)
      {
      }
      
    }
    return temp; 
  }
  /**
   * Like doQuery, but uses submitLocalXML with a 100-hit cap and true as the last flag.
   */
  private Vector doQueryXML(String query, Vector accounts)
  {
    Vector temp = null;
    String SRMN = "ICS::IndexChangeService::doQueryXML(1):"; 
    try
    {
      CMQuery.init();
      temp = CMQuery.submitLocalXML(query, null, 100, accounts, null,true);
    }
    catch (Exception ex)
    {
      GeneralUtils.log("caught a " + ex.getClass() + "\n with message: "+
                                ex.getMessage(),SRMN);
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        CMQuery.close();
      }
      catch (RuntimeException e)
      {
      }
    }
    return temp;
  }
  
  /**
   * Scored variant: passes the CMScore to submitLocal with a 100-hit cap; failure gives null just
   * as in the other query helpers.
   */
  private Vector doQueryXML(String query, Vector accounts, CMScore cms)
  {
    Vector temp = null; 
    String SRMN = "ICS::IndexChangeService::doQueryXML(2):"; 
    try
    {
      CMQuery.init();
      temp = CMQuery.submitLocal(query, null, 100, accounts, cms);
    }
    catch (Exception ex)
    {
      GeneralUtils.log("caught a " + ex.getClass() + "\n with message: "+
                                ex.getMessage(),SRMN);
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        CMQuery.close();
      }
      catch (RuntimeException e)
      {
      }
      
    }
    return temp; 
  }

  /**
   * Always false, so the service always reports that it must not be stopped.
   */
  public boolean okToStopService()
  {
    return false;
  }

    /**
     * 5 × 60 × 1000 = 300000 ms and 4 × 60 × 1000 = 240000 ms; both are passed as the listener
     * periods for "indexer" servers.
     */
    public static final int SERVER_LOCATION_PERIOD = 5 * 60 * 1000; // 5 min
                                                                    // init
                                                                    // search
                                                                    // frequency
    public static final int SERVER_STATUS_PERIOD = 4 * 60 * 1000; // 4 min
                                                                  // update
                                                                  // period
    
  public boolean initService()
  {
    // Everything that reads _privServer, _resTable or _ruleSet depends on this method having run.
    _privServer = PrivServer.getPrivServer();
    _resTable = _privServer.getResourceTable();
    try
    {
      ServerManager.getInstance().addServerListener("indexer",
                                                    FindIndexServers.getInstance(),
                                                    SERVER_LOCATION_PERIOD, SERVER_STATUS_PERIOD);
    }
    catch (Exception e1)
    {
      // A failure to register the index-server finder is logged and setup goes on, so the service
      // still starts without it.
      e1.printStackTrace();
    }
    // when started the indexer should begin listening
    // for any changes to the resources that are on
    // this server
    IndexChangedListener icl = new IndexChangedListener(this);
    // The listener always watches PrivServer; only a local server also attaches it to IndexerMod.
    _privServer.addListener(icl);
    _icl = icl; 
    _isRemote = _privServer.isRemote();
    if(!_isRemote)
    {
      IndexerMod.getIndexerMod().addListener(icl);
      // Local servers use "rules.ser" in the working directory.
      _rulefile = PrivServer.getWorkingDirectory() + File.separator + "rules.ser"; 
      _ruleSet = new RuleSet(_rulefile);
    }
    else
    {
      // Remote servers put the server id string in front of the file name, so servers with
      // different ids keep separate rule files in the same directory.
      _rulefile = PrivServer.getWorkingDirectory() + File.separator + 
      PrivServer.getPrivServer().getServerIdStr() + "rules.ser";
      _ruleSet = new RuleSet(_rulefile);
    }
    // Always true; the failures above are only logged.
    return true;
  }
  
  private RuleSet _ruleSet = null; 

  public static final String NS_ADDRULE = "addrule"; 
  public static final String NS_REMOVERULE = "removerule"; 
  public static final String NS_SHOWRULES = "showrules"; 
  public static final String NS_CLEARRULES = "clearrules"; 
  public static final String NS_GETNOTIFICATIONS = "getnotifications"; 
  public static final String NS_HANDLECONDITION = "handlecondition"; 
  

  // Dispatches admin requests, service requests and hashtable commands.
  public Serializable requestToService(Serializable request, boolean local)
  {
    String SRMN = "ICS::IndexChangeService::requestToService:";
    try
    {
      // this is to deal with the remote admin gui
      if (request instanceof AdminServiceRequest)
      {
        // Only getVersion and getGui are served, both from the icsgui.jar named above.
        AdminServiceRequest asr = (AdminServiceRequest) request;
        String command = asr.getServiceFunction();
        
        // endsWith means any command ending in "getVersion" matches, while getGui must match
        // exactly.
        if (command.endsWith("getVersion"))
        {
          return AdminUtil.getVersion(SERVICE_GUI_JAR_FILE);
        }

        if (command.equals("getGui"))
        {
          return AdminUtil.getGui(SERVICE_GUI_JAR_FILE, "nlk.indexer.IndexChangeServiceGui");
        }
        else
        {
          GeneralUtils.log(" is an unknown adminservice function ", SRMN);
          // Unknown admin commands come back as an InvalidParameterException value, not thrown.
          return new InvalidParameterException(SRMN);
        }
      }
      else if (request instanceof ServiceRequest)
      {
        ServiceRequest sr = (ServiceRequest) request;
        Object obj = sr.getServiceParam();
        GeneralUtils.log("calling handleServiceRequest", SRMN);
        // A ServiceRequest can carry either an event or a command Hashtable; any other payload
        // gives null.
        if (obj instanceof ServiceRequestEvt)
        {
          return handleServiceRequestEvt(sr, (ServiceRequestEvt) obj, local);
        }
        else if (obj instanceof Hashtable)
        {
          return handleHashtable((Hashtable) obj, local);
        }
        else
        {
          return null;
        }
      }
      else if (request instanceof Hashtable)
      {
        GeneralUtils.log("calling handleHashtable", SRMN);
        return handleHashtable((Hashtable) request, local);
      }
      GeneralUtils.log("returning InvalidParameterException (" + request.getClass().getName() + ")", SRMN);
      // Any other request type is answered with an InvalidParameterException that names its class.
      return new InvalidParameterException(request.getClass().getName());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Every exception from the handlers, including NullPointerException and ClassCastException
      // from bad parameters, is returned to the caller as the result.
      return e;
    }
  }

  /**
   * Runs in two passes: it first drops entries whose MIME major type is "x-nlk-project", then
   * feeds each remaining resource to the listener as a local "add". That reuses the listener's
   * normal path for deciding where a resource goes in the index.
   */
  public void reindexFolderResources(String id)
  {
    Vector resources2 = new Vector();
    try
    {
      // The id string is turned into an ObjectId for the folder; a ResioXcp here or later stops
      // the loop, and any resources not yet fed are skipped.
      Vector resources = PrivServer.getPrivServer().getFolderTOC(new ObjectId(id));
      for (Iterator iter1 = resources.iterator(); iter1.hasNext();)
      {
        ResourceInfo ri = (ResourceInfo) iter1.next();

        if (!ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
        {
          resources2.add(ri);
        }
      }
      for (int i = 0; i < resources2.size(); i++)
      {
        ResourceInfo wf = (ResourceInfo) resources2.elementAt(i);
        // We are deviating from the standard way of sending
        // notification of this event but we need to reuse
        // the process by which resources are checked to determine
        // where they go into the index.
        LogicalOperationInfo lInfo = new LogicalOperationInfo("add",
            "local", new ResourceReference(wf.getCachedServerId(), wf
                .getCachedProjectId(), wf.getResourceId()), new ResourceReference(wf
                .getCachedServerId(), wf.getCachedProjectId(), wf.getResourceId()));
        Hashtable parms = new Hashtable();
        // The listener reads the operation from the "logical.operation.info" key.
        parms.put("logical.operation.info", lInfo);
        _icl.resourceAdded(wf.getCachedServerId(), wf
            .getCachedProjectId(), wf.getResourceId(), parms);
      }
    }
    catch (ResioXcp e)
    {
      e.printStackTrace();
    }
  }

  public void indexerFinished()
  {
    String SRMN = "ICS::IndexChangeService::indexerFinished:";
    _notificationsEnabled = false; 
    _reindexingFinished = true;
    
    // Jobs queued while indexing ran go to the one-thread pool in the order they were queued.
    if (_pendingJobs != null && _pendingJobs.size() > 0)
    {
      GeneralUtils.log("Working on OS file changes.", SRMN);
      GeneralUtils.log("Adding " + _pendingJobs.size() + " jobs to the ICS threadpool",SRMN); 
      for (Enumeration e = _pendingJobs.elements(); e.hasMoreElements();)
      {
        Runnable job = (Runnable) e.nextElement();
        _pool.addJob(job);
      }     
    }
    if (_isRemote)
    {
      String id = _privServer.getServerId().toString();
      _ruleSet.setServerName(_privServer.getServerName()); 
      // Each colon in the server id becomes 'a' to form the index id; an id of "x:y" becomes
      // "xay".
      String dirStr = id.replace(':', 'a');
      GeneralUtils.log("Index directory is " + CMIndex.getIndexFileName(), SRMN);
      GeneralUtils.log("Setting server id to " + dirStr, SRMN);
      // If the properties contain a value for sendtoindexserver.timeout
      // then use that to set the timer.
      GeneralUtils.log("Starting IndexServerFeed", SRMN);

      _send = _privServer.getSetting("sendtoindexserver"); 

      // A missing setting counts as "true"
      if (_send == null || _send.toLowerCase().equals("true"))   
      {
      
      String timeout = _privServer.getSetting("sendtoindexserver.timeout");
      try
      {
        if (timeout != null)
        {
          // A non-numeric value falls back to 10 in the catch, and a missing value does too; "15"
          // ends up as 15 × 60 × 1000 = 900000 ms.
          _timeout = Integer.parseInt(timeout);
        }
        else
        {
          _timeout =10;
        }
      }
      catch (NumberFormatException e)
      {
        _timeout = 10; 
      }
      
      // Minutes to milliseconds; the default of 10 becomes 600000.
      _timeout = _timeout * 60 * 1000; 

        // SEND: make the connection to the indexer
        _isf = new IndexServerFeed(dirStr, // infrastructure id
            CMIndex.getIndexFileName(), // file name of the index file
            dirStr, // unique index id
            CMIndex.getISForServer(), // index server
            _timeout);
        // force a write to the index server
        setIndexChanged();
        
        // The feed is published to CMIndex so index code can reach it; when sending is disabled it
        // is set to null.
        CMIndex._isf = _isf;
      }
      else 
      {
        CMIndex._isf = null; 
        GeneralUtils.log("Send to indexserver set to false, so we're not starting the index server feed", SRMN);
        GeneralUtils.log("The index will still be available as a private server", SRMN);
      }
      
    }// if(isRemote)
    // Reset the flag set by handleResetIndex
    _resettingIndexInProgress = false;
    
  }

  /**
   * Returned by getServiceName and used in the error text for unknown functions.
   */
  public static final String SERVICE_NAME = "IndexChangeService";

  /**
   * handleHashtable matches these names exactly and is case-sensitive, unlike the event names in
   * handleServiceRequestEvt.
   */
  public static final String ICS_RESET = "resetIndex";

  public static final String ICS_VERIFY = "verifyIndex";

  public static final String ICS_DUMPTABLE = "dumpTable";

  public static final String ICS_DUMPINDEX = "dumpIndex";

  public static final String ICS_STATS = "showStats";

  public static final String ICS_SEND = "sendIndex";

  public static final String ICS_SHOWIS = "showIS";

  public static final String ICS_RESETIS = "resetIS";
  public static final String ICS_QUERY = "query";  

  /**
   * True once any instance has run indexerFinished.
   */
  public static boolean isIndexingFinished()
  {
    return _reindexingFinished; 
  }
  private ResourceTable _resTable = null; 
 
  /**
   * Does nothing unless initService found a resource table; otherwise it checks that table against
   * the index through the shared listener, in the matching remote or local mode.
   */
  public void checkResourceTable() throws DataAccessException
  {
    if (_resTable != null)
    {
      CheckConsistency cc = 
        new CheckConsistency(_icl, _resTable, _isRemote);
      cc.checkResourceTable(); 
    }
  }
}
