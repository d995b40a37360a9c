/*
 * Drives the index change service inside the test JVM against a shared host and a shared index.
 * Content changes go through PrivServer saves, moves and deletes. The tests then poll query
 * requests until the expected hit count appears, because indexing finishes later than the save
 * returns. Commands are sent as hashtables naming "function.name", and queries as
 * IndexServiceReqEvt with bob's account. Each test searches for its own unique word, so hits from
 * other tests never match.
 */
package nlk.indexer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.uwf.io.CommHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.DiscussionThreadServiceTest;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ServiceHost;
import nlk.resio.ServiceRequest;
import nlk.util.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import us.ihmc.admintool.common.AdminServiceRequest;

public class IndexChangeServiceTest
{
  private static IndexChangeService ics;
  private static PrivServer ps;

  @BeforeClass
  public static void startHost() throws Exception
  {
    ServiceHost.start();
    ps = PrivServer.getPrivServer();
    ics = (IndexChangeService) ps.getService(IndexChangeService.SERVICE_NAME);
  }

  private static ResourceInfo save(ObjectId project, String name, String content)
  {
    // Each call makes a new resource id with the CMAP mime type and stores the content bytes under
    // the given project.
    ResourceInfo info = new ResourceInfo(new ObjectId(), name, PrivServer.CMAP_MIMETYPE, project);
    ps.saveResource(project, info, content.getBytes());
    return info;
  }

  private static Hashtable hashtable(String function, String key, Object value)
  {
    Hashtable h = new Hashtable();
    h.put("function.name", function);
    // A null key sends only the function name.
    if (key != null)
    {
      h.put(key, value);
    }
    return h;
  }

  private static Object command(String function, String key, Object value)
  {
    return ics.requestToService(new ServiceRequest(IndexChangeService.SERVICE_NAME, hashtable(function, key, value), null), false);
  }

  private static IndexServiceReqRepEvt ask(String function, String query, CMScore cms, String user)
  {
    return (IndexServiceReqRepEvt) ics.requestToService(new ServiceRequest(IndexChangeService.SERVICE_NAME,
        new IndexServiceReqEvt(function, query, cms), DiscussionThreadServiceTest.accounts(user)), false);
  }

  // the hits for bob once there are that many, waiting for the index jobs
  private static Vector hits(String query, int count) throws Exception
  {
    Vector hits = null;
    // Up to 100 tries 50 ms apart, about five seconds. A count of 0 lets a test wait until an
    // entry has dropped out of the index.
    for (int i = 0; i < 100; i++)
    {
      hits = ask("QueryLocalIndexServerReq", query, null, "bob")._hits;
      if (hits.size() == count)
      {
        break;
      }
      Thread.sleep(50);
    }
    assertEquals(count, hits.size());
    return hits;
  }

  private static String word()
  {
    // "w" plus an ObjectId with its dashes removed gives one unbroken token that no other test
    // uses.
    return "w" + new ObjectId().toString().replace("-", "");
  }

  @Test
  public void indexFollowsHost() throws Exception
  {
    String first = word();
    String second = word();
    // One second before now, so a later _lastUpdate shows that the index was written during this
    // test.
    Date before = new Date(System.currentTimeMillis() - 1000);
    ObjectId project = new ObjectId();
    ResourceInfo info = save(project, "Follow", "<cmap><concept>" + first + "</concept></cmap>");
    assertEquals(info, hits(first, 1).firstElement());
    assertTrue(CMIndex._lastUpdate.after(before) && new File(CMIndex.getIndexFileName()).exists());

    // Overwriting the content replaces the old entry: the new word gives one hit and the old word
    // none.
    ps.saveResource(project, info, second.getBytes());
    hits(second, 1);
    hits(first, 0);

    ObjectId other = new ObjectId();
    ps.moveResource(info.getResourceId(), other);
    // After the move, the old entry is removed by hand and the new folder is reindexed. The hit
    // then reports other as its cached project id.
    CMIndex.remove(info.getResourceId());
    ics.reindexFolderResources(other.toString());
    assertEquals(other, ((ResourceInfo) hits(second, 1).firstElement()).getCachedProjectId());

    ps.deleteResource(info.getResourceId());
    hits(second, 0);
  }

  @Test
  public void queries() throws Exception
  {
    String w = word();
    // The word sits only in the name of the first resource and only in the text of the second, so
    // the score settings below rank them differently.
    ResourceInfo inName = save(new ObjectId(), "About " + w, "nothing here");
    ResourceInfo inText = save(new ObjectId(), "Other", w + " " + w);
    hits(w, 2);
    // mallory's query returns no hits for the word bob finds twice.
    assertTrue(ask("QueryLocalIndexServerReq", w, null, "mallory")._hits.isEmpty());

    Vector xml = ask("QueryLocalIndexServerReq2", w, null, "bob")._hits;
    // The "2" query form returns XML strings. The name match comes first with score "2.0".
    assertEquals("<hit id=\"" + inName.getResourceId() + "\" name=\"About " + w + "\" score=\"2.0\"/>", xml.firstElement());
    // With CMScore(2, 1) the name match ranks first, and with CMScore(1, 10) the text match ranks
    // first. A null CMScore falls back to XML strings.
    assertEquals(inName, ask("QueryLocalIndexServerReq3", w, new CMScore(2, 1), "bob")._hits.firstElement());
    assertEquals(inText, ask("QueryLocalIndexServerReq3", w, new CMScore(1, 10), "bob")._hits.firstElement());
    assertTrue(((String) ask("QueryLocalIndexServerReq3", w, null, "bob")._hits.firstElement()).startsWith("<hit"));

    // An unknown function comes back as an exception whose information reads "Function Not Found".
    // A plain ServiceRequestEvt gives a CMapServerXcp.
    assertEquals("Function Not Found", ask("Frobnicate", w, null, "bob")._exception.getInformation());
    IndexServiceReqRepEvt rep = (IndexServiceReqRepEvt) ics.requestToService(new ServiceRequest(IndexChangeService.SERVICE_NAME,
        new ServiceRequestEvt("QueryLocalIndexServerReq"), null), false);
    assertTrue(rep._exception instanceof CMapServerXcp);
  }

  @Test
  public void directQuery() throws Exception
  {
    String w = word();
    ResourceInfo info = save(new ObjectId(), "Direct", w);
    hits(w, 1);
    // Port 0 takes any free port. The client writes only after handleRequest returns, first the
    // query word and then the accounts. The reply read back is a vector of ResourceInfo.
    ServerSocket server = new ServerSocket(0);
    Socket client = new Socket("127.0.0.1", server.getLocalPort());
    ics.handleRequest(new CommHelper(server.accept()), false);
    ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
    out.writeObject(w);
    out.writeObject(DiscussionThreadServiceTest.accounts("bob"));
    out.flush();
    Vector got = (Vector) new ObjectInputStream(client.getInputStream()).readObject();
    assertEquals(info.getResourceId(), ((ResourceInfo) got.firstElement()).getResourceId());
    client.close();
    server.close();
  }

  @Test
  public void commands() throws Exception
  {
    String w = word();
    ResourceInfo info = save(new ObjectId(), "Commands", w);
    hits(w, 1);
    // resetIndex replies 1 and leaves indexing finished. The word is still found, so the rebuild
    // picks up existing resources.
    assertEquals(new Integer(1), command("resetIndex", null, null));
    assertTrue(IndexChangeService.isIndexingFinished());
    hits(w, 1);

    // Removing the entry by hand and then running verifyIndex, which replies "Started", brings the
    // hit back.
    CMIndex.remove(info.getResourceId());
    assertEquals("Started", command("verifyIndex", null, null));
    hits(w, 1);
    assertEquals("Done.", command("dumpIndex", null, null));
    assertEquals("Done", command("dumpTable", null, null));
    assertTrue(((String) command("showStats", null, null)).startsWith("resources: "));
    assertEquals(1, ((Vector) command("query", "query", w)).size());
    // An unknown command is returned as a ResioXcp value with code 49 rather than thrown.
    assertEquals(49, ((ResioXcp) command("frobnicate", null, null)).getCode());

    // Garbage in the index file makes showStats end with "is corrupted". The final resetIndex
    // rebuilds the index so that later tests have a working one.
    FileOutputStream garbage = new FileOutputStream(CMIndex.getIndexFileName());
    garbage.write("not an index".getBytes());
    garbage.close();
    assertTrue(((String) command("showStats", null, null)).endsWith("is corrupted"));
    command("resetIndex", null, null);
  }

  @Test
  public void indexServerFeed() throws Exception
  {
    System.setProperty("remote", "true");
    try
    {
      IndexChangeService remote = new IndexChangeService();
      remote.initService();
      System.setProperty("sendtoindexserver", "false");
      remote.indexerFinished();
      assertNull(CMIndex._isf);
      System.clearProperty("sendtoindexserver");
      remote.indexerFinished();
      assertEquals("127.0.0.1", CMIndex._isf.getISClient()._isHost);

      Date sent = CMIndex._lastUpdate;
      // The pause keeps a fresh update time from equalling sent.
      Thread.sleep(20);
      // An isdate one minute after the last update sends nothing, so _lastUpdate stays put. Date 0
      // forces a send and moves it forward.
      remote.handleHashtable(hashtable("sendIndex", "isdate", new Date(sent.getTime() + 60000)), false);
      assertEquals(sent, CMIndex._lastUpdate);
      remote.handleHashtable(hashtable("sendIndex", "isdate", new Date(0)), false);
      assertTrue(CMIndex._lastUpdate.after(sent));
      assertEquals("handleShowIS:done", remote.handleHashtable(hashtable("showIS", null, null), false));
      assertEquals("handleResetIS:done", remote.handleHashtable(hashtable("resetIS", null, null), false));
      CMIndex._isf.stopISF();
    }
    finally
    {
      System.clearProperty("remote");
    }
  }

  @Test
  public void rules() throws Exception
  {
    ObjectId project = new ObjectId();
    ResourceInfo info = save(project, "Watched", word());
    // Registers project itself as a folder resource with null content; the onProject rule names
    // that id.
    ps.saveResource(null, new ResourceInfo(project, "Project", "x-nlk-project/folder", null), null);
    UserInfo user = new UserInfo("bob");
    Rule modified = new Rule(ps.getServerId(), info.getResourceId(), "modified", user);
    Rule onProject = new Rule(ps.getServerId(), project, "added", user);
    assertEquals(Boolean.TRUE, command("addrule", "rule", modified));
    assertEquals(Boolean.TRUE, command("addrule", "rule", onProject));
    // A rule whose server id is not this server's is refused with FALSE. Accepted rules are saved
    // to rules.ser in the working directory.
    assertEquals(Boolean.FALSE, command("addrule", "rule", new Rule(new ObjectId(), info.getResourceId(), "modified", user)));
    assertTrue(new RuleSet(PrivServer.getWorkingDirectory() + "/rules.ser").toString().contains(modified.toString()));

    ps.saveResource(project, info, "changed".getBytes());
    Vector notices = new Vector();
    // Polls until the modified rule yields a notice. A second getnotifications returns empty, so
    // fetching drains the queue.
    for (int i = 0; i < 100 && notices.isEmpty(); i++)
    {
      Thread.sleep(50);
      notices = (Vector) command("getnotifications", "userinfo", user);
    }
    assertEquals(1, notices.size());
    assertTrue(((Vector) command("getnotifications", "userinfo", user)).isEmpty());

    // Sends a handlecondition hashtable directly, with resource id, project id and justification.
    // Two notices are then pending for bob.
    Hashtable h = hashtable("handlecondition", "condition", "added");
    h.put("rid", info.getResourceId());
    h.put("pid", project);
    h.put("rj", new RuleJustification("test"));
    ics.requestToService(h, false);
    assertEquals(2, ((Vector) command("getnotifications", "userinfo", user)).size());

    assertEquals(Boolean.TRUE, command("removerule", "rule", onProject));
    assertEquals(Boolean.TRUE, command("showrules", null, null));
    assertEquals(Boolean.TRUE, command("clearrules", null, null));
    // After clearrules, a RuleSet reloaded from rules.ser reports 0 rules.
    assertTrue(new RuleSet(PrivServer.getWorkingDirectory() + "/rules.ser").toString().startsWith("0 rules"));
  }

  @Test
  public void remoteAdmin() throws Exception
  {
    // Writes an empty jar whose manifest has Implementation-Version 4.2. getVersion returns that
    // value, getGui returns the jar's bytes, and an unknown admin request comes back as an
    // InvalidParameterException value.
    File jar = new File(PrivServer.getWorkingDirectory(), IndexChangeService.SERVICE_GUI_JAR_FILE);
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "4.2");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    assertEquals("4.2", ics.requestToService(new AdminServiceRequest("getVersion"), false));
    assertArrayEquals(Files.readAllBytes(jar.toPath()), (byte[]) ics.requestToService(new AdminServiceRequest("getGui"), false));
    assertTrue(ics.requestToService(new AdminServiceRequest("frobnicate"), false) instanceof InvalidParameterException);
  }
}
