/*
 * Runs the discussion-thread service inside the test JVM against a host that is started once for
 * the class. Every call builds a DTServiceRequestEvt whose positional arguments are stored under
 * the keys "0", "1" and so on. The event is sent through requestToService, together with an
 * accounts vector for the named user or none. result asserts that no exception came back and
 * returns the "result" entry. Mail checks read the delivered files in target/maildir/new.
 */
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
    /**
     * All tests share this one project id. create refuses a repeated name, as the first test
     * shows, so each test names its thread differently.
     */
    private static ObjectId project = new ObjectId();

    @BeforeClass
    public static void startHost() throws Exception {
        ServiceHost.start();
        dt = (DiscussionThreadService) PrivServer.getPrivServer().getService(DiscussionThreadService.SERVICE_NAME);
    }

    /**
     * Builds a single account entry [user, "secret"] inside an outer vector. It is public because
     * the sendmail and indexer tests reuse it.
     */
    public static Vector accounts(String user) {
        Vector account = new Vector();
        account.add(user);
        account.add("secret");
        Vector accounts = new Vector();
        accounts.add(account);
        return accounts;
    }

    private static DTServiceRequestEvt evt(String function, ResourceInfo info, Object... args) {
        DTServiceRequestEvt evt = new DTServiceRequestEvt(function, project, info);
        for (int i = 0; i < args.length; i++) {
            // A null argument is sent as a NullParameter, so its position is kept. For example,
            // args ("bob", null) become "0" -> "bob" and "1" -> NullParameter.
            evt.put(Integer.toString(i), args[i] == null ? new NullParameter() : args[i]);
        }
        return evt;
    }

    private static DTServiceRequestRepEvt send(String user, DTServiceRequestEvt evt) {
        // A null user sends no accounts at all, which the permissions test treats as a guest.
        return (DTServiceRequestRepEvt) dt.requestToService(new ServiceRequest(DiscussionThreadService.SERVICE_NAME, evt,
                user == null ? null : accounts(user)), false);
    }

    private DTServiceRequestRepEvt call(String user, String function, ResourceInfo info, Object... args) {
        return send(user, evt(function, info, args));
    }

    private Object result(String user, String function, ResourceInfo info, Object... args) {
        DTServiceRequestRepEvt rep = call(user, function, info, args);
        assertNull(rep._exception);
        return rep.get("result");
    }

    /**
     * alice always creates the thread, and the title property is set to the name. The reply must
     * be Boolean.TRUE, otherwise the calling test fails here.
     */
    private ResourceInfo create(String name) {
        ResourceInfo info = new ResourceInfo(new ObjectId(), name, Utils.DT_MIMETYPE, project);
        DTServiceRequestEvt evt = evt("create", info);
        DTProperties props = new DTProperties();
        props.put("title", name);
        evt.put("properties", props);
        assertEquals(Boolean.TRUE, send("alice", evt).get("result"));
        return info;
    }

    private static int code(DTServiceRequestRepEvt rep) {
        return rep._exception.getCode();
    }

    // the file of target/maildir/new that holds the text, waiting a few seconds for it
    public static String mailWith(String text) throws Exception {
        // Polls up to 100 times, sleeping 100 ms between tries (about ten seconds in all).
        // listFiles returns null while the directory is missing, which the loop treats as no
        // files.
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
        // A created thread is stored as dt/<resource id>.ser under the working directory and
        // registered with PrivServer.
        assertTrue(new File(PrivServer.getWorkingDirectory(), "dt/" + info.getResourceId() + ".ser").exists());
        assertEquals(info, PrivServer.getPrivServer().getResourceInfo(info.getResourceId()));

        // Same name with a fresh resource id. This is refused with DTXcp code 3, and the
        // exception's information is the id of the thread that already exists.
        DTServiceRequestEvt evt = evt("create", new ResourceInfo(new ObjectId(), "Questions", Utils.DT_MIMETYPE, project));
        evt.put("properties", new DTProperties());
        DTServiceRequestRepEvt rep = send("alice", evt);
        assertTrue(rep._exception instanceof DTXcp);
        assertEquals(3, code(rep));
        assertEquals(info.getResourceId().toString(), rep._exception.getInformation());
    }

    @Test
    public void postAndRead() {
        ResourceInfo info = create("Post and read");
        Hashtable attachments = new Hashtable();
        attachments.put("notes.txt", "some notes".getBytes());
        // Attachments map a file name to its bytes. A null attachment table posts a message
        // without files, and getAttachments later returns null for it.
        String id = (String) result("bob", "postMessage", info, "bob", "First", "Hello all", attachments);
        String bare = (String) result("bob", "postMessage", info, "bob", "Second", "No files", null);

        Vector headers = (Vector) result("bob", "getHeaders", info);
        assertEquals(2, headers.size());
        assertEquals("First", ((DTMessage) headers.elementAt(0)).getSubject());
        // Headers come back without a body; getMessage with the returned id yields the full
        // message.
        assertNull(((DTMessage) headers.elementAt(0)).getBody());
        assertEquals("Hello all", ((DTMessage) result("bob", "getMessage", info, id)).getBody());
        Hashtable got = (Hashtable) result("bob", "getAttachments", info, id);
        assertArrayEquals("some notes".getBytes(), (byte[]) got.get("notes.txt"));
        assertNull(result("bob", "getAttachments", info, bare));
    }

    @Test
    public void threadSettings() {
        ResourceInfo info = create("Settings");
        Hashtable all = (Hashtable) result("bob", "get", info);
        assertEquals("Settings", ((DTProperties) all.get("properties")).get("title"));
        assertTrue(((Vector) all.get("headers")).isEmpty());

        DTProperties props = new DTProperties();
        props.put("title", "Renamed");
        // bob is refused with code 55, while alice, who created the thread, can set properties.
        // The title changes, but the resource name stays "Settings".
        assertEquals(55, code(call("bob", "setProperties", info, props)));
        call("alice", "setProperties", info, props);
        assertEquals("Renamed", ((DTProperties) result("bob", "getProperties", info)).get("title"));
        assertEquals(project, result("bob", "getProjectId", info));
        assertEquals("Settings", ((ResourceInfo) result("bob", "getResourceInfo", info)).getResourceName());
    }

    @Test
    public void usersAndNoticeModes() {
        ResourceInfo info = create("Users");
        // addUser takes a user and an address, and getUsers maps each user to that address.
        // Notification starts at "none" until it is set.
        result("bob", "addUser", info, "bob", "bob@example.test");
        assertEquals("bob@example.test", ((Hashtable) result("bob", "getUsers", info)).get("bob"));
        assertEquals("none", result("bob", "getUserEmailNotification", info, "bob"));
        result("bob", "setUserEMailNotification", info, "bob", "daily");
        assertEquals("daily", result("bob", "getUserEmailNotification", info, "bob"));
    }

    @Test
    public void removeThread() {
        ResourceInfo info = create("To remove");
        // Only alice's remove succeeds. Afterwards both the .ser file and the resource info are
        // gone.
        assertEquals(55, code(call("bob", "remove", info)));
        result("alice", "remove", info);
        assertFalse(new File(PrivServer.getWorkingDirectory(), "dt/" + info.getResourceId() + ".ser").exists());
        assertNull(PrivServer.getPrivServer().getResourceInfo(info.getResourceId()));
    }

    @Test
    public void permissions() {
        ResourceInfo info = create("Permissions");
        // no accounts: the guest may read, not write
        assertTrue(((Vector) result(null, "getHeaders", info)).isEmpty());
        DTServiceRequestRepEvt refused = call(null, "postMessage", info, "guest", "s", "b", null);
        assertTrue(refused._exception instanceof ResioXcp);
        assertEquals(55, code(refused));
        assertEquals(6, code(call("alice", "frobnicate", info)));
        assertEquals(55, code(call("carol", "get", info)));

        DTServiceRequestEvt evt = evt("postMessage", info, "guest", "s", "b", null);
        // The bypassPermissions flag lets this one guest post through. The very next event without
        // it is refused again.
        evt.put("bypassPermissions", Boolean.TRUE);
        assertNull(send(null, evt)._exception);
        assertEquals(55, code(call(null, "postMessage", info, "guest", "s", "b", null)));
    }

    @Test
    public void mailForEachMessage() throws Exception {
        ResourceInfo info = create("Mailed");
        result("bob", "addUser", info, "bob", "bob@example.test");
        result("bob", "setUserEMailNotification", info, "bob", "message");
        // A fresh ObjectId as the body gives mailWith a token that no other delivered mail
        // contains. The subject is built as "<thread title>: <message subject>".
        String token = new ObjectId().toString();
        result("alice", "postMessage", info, "alice", "News", token, null);
        String mail = mailWith(token);
        assertTrue(mail != null && mail.contains("Subject: Mailed: News"));
    }

    @Test
    public void dailyDigestFollowsMovedThread() throws Exception {
        ResourceInfo info = create("Digest");
        result("bob", "addUser", info, "carol", "carol@example.test");
        result("bob", "setUserEMailNotification", info, "carol", "daily");
        String first = new ObjectId().toString();
        String second = new ObjectId().toString();
        result("alice", "postMessage", info, "alice", "One", first, null);
        result("alice", "postMessage", info, "alice", "Two", second, null);
        // Both daily-mode posts are held in the tracker for this project until a digest goes out.
        MessageTracker tracker = dt._trackerManager.getMessageTracker(project, info.getResourceId(), false);
        assertEquals(2, tracker.getMessageIds().size());

        ObjectId otherProject = new ObjectId();
        // Moving the resource updates the tracker's project id. A PerDayNotifier run then sends
        // carol one mail holding both messages and empties the tracker.
        PrivServer.getPrivServer().moveResource(info.getResourceId(), otherProject);
        assertEquals(otherProject, tracker.getProjectId());
        new PerDayNotifier(dt).run();
        String mail = mailWith(first);
        assertTrue(mail != null && mail.contains(second) && mail.contains("To: carol@example.test"));
        assertTrue(tracker.getMessageIds().isEmpty());
    }
}
