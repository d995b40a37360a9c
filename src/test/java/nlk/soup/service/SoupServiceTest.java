/*
 * Drives SoupService end to end inside one shared host, one soup modification per request.
 * startHost runs once and fills the static ps and soups that every test uses. Each test makes its
 * own soup with newSoup, so no test reads a soup that another test changed. Requests go out
 * through send; run, ok and refused then unwrap the reply's first confirmation at growing
 * strictness. Checks read state back through the service (get_soup_client_info) or straight from
 * the host's store (getResourceInfo, saved).
 */
package nlk.soup.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.resio.PrivServer;
import nlk.resio.ServiceHost;
import nlk.resio.ServiceRequest;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoupServiceTest
{
    /**
     * Sent as the cmap id in every request, and as cmapResId where unpublish_claim needs it.
     */
    private static final ObjectId CMAP = new ObjectId();
    /**
     * One static instance, so every publish, thread and removal in a test names the very same
     * claim object.
     */
    private static final SoupProposition SKY = new SoupProposition("p1", "sky is blue");
    private static PrivServer ps;
    private static SoupService soups;

    /**
     * Runs once for the class: all tests share this host and the service found here.
     */
    @BeforeClass
    public static void startHost() throws Exception
    {
        ServiceHost.start();
        ps = PrivServer.getPrivServer();
        soups = (SoupService)ps.getService(SoupService.SOUP_SERVICE_NAME);
    }

    /**
     * alice, given to the Soup constructor, is the user the tests treat as owner. Each soup lives
     * in a fresh project id, so folder listings never mix soups.
     */
    private static ObjectId newSoup() throws Exception
    {
        ObjectId project = new ObjectId();
        ResourceInfo info = new ResourceInfo(new ObjectId(), "Soup", "x-nlk-soup/soup", project);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new Soup(info, new SoupUser("alice")));
        ps.saveResource(project, info, bytes.toByteArray());
        return info.getResourceId();
    }

    /**
     * Reads args in key/value pairs: ("soupName", "Weather") becomes {soupName=Weather}, and no
     * args gives an empty table. An odd count throws ArrayIndexOutOfBoundsException. It returns
     * the raw reply, so callers can check a reply-level exception that run would reject.
     */
    private static Serializable send(ObjectId soup, String user, String function, Object... args)
    {
        Hashtable h = new Hashtable();
        for (int i = 0; i < args.length; i += 2)
        {
            h.put(args[i], args[i + 1]);
        }
        ExtVector mods = new ExtVector();
        // Each request carries exactly one modification, which is why callers read only the first
        // confirmation.
        mods.add(new SoupModification(function, 7, h));
        return soups.requestToService(new ServiceRequest(SoupService.SOUP_SERVICE_NAME,
            new SoupServiceEvt(null, soup, CMAP, new SoupUser(user), mods), null), true);
    }

    /**
     * Fails on a reply-level exception and returns the confirmation, which may hold a refusal of
     * its own.
     */
    private static SoupModificationConfirmation run(ObjectId soup, String user, String function, Object... args)
    {
        SoupServiceRepEvt rep = (SoupServiceRepEvt)send(soup, user, function, args);
        assertNull(rep._exception);
        return (SoupModificationConfirmation)((Vector)rep.get("confirmations")).firstElement();
    }

    /**
     * Also fails when the modification itself was refused, and returns its result.
     */
    private static Object ok(ObjectId soup, String user, String function, Object... args)
    {
        SoupModificationConfirmation c = run(soup, user, function, args);
        assertNull(c._exception);
        return c._result;
    }

    /**
     * Throws NullPointerException rather than failing an assertion when the call unexpectedly
     * succeeds, because _exception is then null.
     */
    private static int refused(ObjectId soup, String user, String function, Object... args)
    {
        return run(soup, user, function, args)._exception.getCode();
    }

    /**
     * Always reads as alice.
     */
    private static SoupClientInfo info(ObjectId soup)
    {
        return (SoupClientInfo)ok(soup, "alice", "get_soup_client_info");
    }

    @Test
    public void soupSettings() throws Exception
    {
        ObjectId soup = newSoup();
        ok(soup, "alice", "rename_soup", "soupName", "Weather");
        assertEquals("Weather", ps.getResourceInfo(soup).getResourceName());
        ok(soup, "alice", "modify_soup_description", "soupDescription", "clouds");
        assertEquals("clouds", ps.getResourceInfo(soup).getResourceDescription());
        ok(soup, "alice", "change_days_until_soup_expires", "daysUntilSoupExpires", new Integer(3));
        // The value is read back through the service rather than the resource info.
        assertEquals(new Integer(3), ok(soup, "alice", "get_actual_days_until_soup_expires"));
        ok(soup, "alice", "change_filter_type", "soupFilter", "none");
        // All four flags share the "permission" key and are checked together at 116.
        String[] flags = {"change_non_members_join_permission", "change_anonymous_participation_permission",
            "change_user_unpublish_claims_permission", "change_retain_withdrawn_cmaps_claims_flag"};
        for (int i = 0; i < flags.length; i++)
        {
            ok(soup, "alice", flags[i], "permission", Boolean.TRUE);
        }
        SoupClientInfo info = info(soup);
        assertTrue(info._nonMembersMayJoin && info._anonymousParticipation && info._usersMayUnpublish && info._retainWithdrawnCmapsClaims);
        // An index past the end of the history (99 here) gives a SoupClientInfo, not history
        // lines.
        assertTrue(ok(soup, "alice", "get_soup_modification_history", "soupModificationHistoryIndex", new Integer(99)) instanceof SoupClientInfo);
        // Index 0 gives every line. The first is the rename made at 102, and the count matches
        // _historyLength.
        Vector lines = (Vector)ok(soup, "alice", "get_soup_modification_history", "soupModificationHistoryIndex", new Integer(0));
        assertEquals("renamed to Weather", lines.firstElement());
        assertEquals(info._historyLength, lines.size());
    }

    @Test
    public void cmaps() throws Exception
    {
        ObjectId soup = newSoup();
        // bob is not a member and non-members may not join yet.
        assertEquals(20, refused(soup, "bob", "join_cmap"));
        ok(soup, "alice", "change_non_members_join_permission", "permission", Boolean.TRUE);
        assertTrue(((SoupClientInfo)ok(soup, "bob", "join_cmap"))._members.contains(new SoupUser("bob")));
        ExtVector claims = new ExtVector();
        claims.add(SKY);
        ok(soup, "bob", "join_copied_cmap", "publishedUserClaims", claims);
        SoupDTInfo thread = new SoupDTInfo(new ObjectId(), "On the sky");
        ok(soup, "bob", "add_discussion_thread", "claim", SKY, "soupDTInfo", thread);

        // With retain on, withdrawing returns no threads and leaves SKY published (one claim).
        ok(soup, "alice", "change_retain_withdrawn_cmaps_claims_flag", "permission", Boolean.TRUE);
        assertTrue(((Vector)ok(soup, "bob", "withdraw_cmap")).isEmpty());
        assertEquals(1, info(soup)._claims.size());
        // bob has already withdrawn, so a second withdraw is refused with 21, the same code as
        // publishing before joining at 150.
        assertEquals(21, refused(soup, "bob", "withdraw_cmap"));
        ok(soup, "bob", "join_cmap");
        // With retain off, withdrawing hands back the thread on SKY and drops the claim.
        ok(soup, "alice", "change_retain_withdrawn_cmaps_claims_flag", "permission", Boolean.FALSE);
        assertEquals(thread, ((Vector)ok(soup, "bob", "withdraw_cmap")).firstElement());
        assertTrue(info(soup)._claims.isEmpty());
    }

    @Test
    public void claimsAndThreads() throws Exception
    {
        ObjectId soup = newSoup();
        assertEquals(21, refused(soup, "alice", "publish_claim", "claim", SKY));
        ok(soup, "alice", "join_cmap");
        // bob becomes a permanent member, so both he and alice publish the same SKY.
        ok(soup, "alice", "add_user", "userid", "bob", "isPermanentMember", Boolean.TRUE);
        ok(soup, "bob", "publish_claim", "claim", SKY);
        ok(soup, "alice", "publish_claim", "claim", SKY);
        SoupDTInfo thread = new SoupDTInfo(new ObjectId(), "On the sky");
        ok(soup, "bob", "add_discussion_thread", "claim", SKY, "soupDTInfo", thread);
        // Removing returns the removed thread. It is added again so that 165 can expect it back.
        assertEquals(thread, ok(soup, "bob", "remove_discussion_thread", "claim", SKY));
        ok(soup, "bob", "add_discussion_thread", "claim", SKY, "soupDTInfo", thread);

        // the claim stays while another publisher has it
        ok(soup, "bob", "delete_user_claim", "claim", SKY);
        assertEquals(1, info(soup)._claims.size());
        // bob may not unpublish until the owner grants it at 164.
        assertEquals(22, refused(soup, "bob", "unpublish_claim", "claim", SKY));
        ok(soup, "alice", "change_user_unpublish_claims_permission", "permission", Boolean.TRUE);
        assertEquals(thread, ok(soup, "bob", "unpublish_claim", "claim", SKY, "cmapResId", CMAP));

        ExtVector claims = new ExtVector();
        claims.add(SKY);
        claims.add(new SoupProposition("p2", "grass is green"));
        // The second call leaves only p2, so SKY is no longer published.
        ok(soup, "bob", "adjust_published_soup_claims", "publishedUserClaims", claims);
        claims.remove(SKY);
        ok(soup, "bob", "adjust_published_soup_claims", "publishedUserClaims", claims);
        SoupProposition greener = new SoupProposition("p2", "grass is greener");
        // Same id p2 with new text: the text is replaced rather than a claim added.
        ok(soup, "bob", "switch_published_proposition", "claim", greener);
        // The check compares a String with the element through String.equals, so _claims holds
        // claim texts, not SoupProposition objects.
        assertEquals("grass is greener", info(soup)._claims.firstElement());
        assertEquals(1, info(soup)._claims.size());
        // bob may not remove the claim; alice may. A second removal of the now absent claim gives
        // 23.
        assertEquals(22, refused(soup, "bob", "remove_claim", "claim", greener));
        ok(soup, "alice", "remove_claim", "claim", greener);
        assertEquals(23, refused(soup, "alice", "remove_claim", "claim", greener));

        ok(soup, "alice", "publish_claim", "claim", SKY);
        // alice's call empties the claims, including SKY, which she alone published at 181.
        ok(soup, "alice", "unpublish_cmaps_claims");
        assertTrue(info(soup)._claims.isEmpty());
    }

    @Test
    public void members() throws Exception
    {
        ObjectId soup = newSoup();
        // bob, not yet a member, cannot add himself.
        assertEquals(22, refused(soup, "bob", "add_user", "userid", "bob", "isPermanentMember", Boolean.TRUE));
        ok(soup, "alice", "add_user", "userid", "carol", "isPermanentMember", Boolean.FALSE);
        ok(soup, "alice", "change_user_type", "userid", "carol", "isPermanentMember", Boolean.TRUE);
        // Removing a permanent member returns TRUE. carol is gone afterwards, so changing her type
        // gives 20.
        assertEquals(Boolean.TRUE, ok(soup, "alice", "remove_user", "userid", "carol", "isPermanentMember", Boolean.TRUE));
        assertEquals(20, refused(soup, "alice", "change_user_type", "userid", "carol", "isPermanentMember", Boolean.TRUE));
        // alice cannot remove herself.
        assertEquals(22, refused(soup, "alice", "remove_user", "userid", "alice", "isPermanentMember", Boolean.TRUE));
    }

    @Test
    public void accessAndSaving() throws Exception
    {
        ObjectId soup = newSoup();
        // A SoupService made outside the host and given a request with no event still answers with
        // a SoupServiceRepEvt carrying code 16.
        assertEquals(16, ((SoupServiceRepEvt)new SoupService().requestToService(new ServiceRequest("Soup", null, null), true))._exception.getCode());
        // A plain ServiceRequestEvt instead of a SoupServiceEvt gives 17.
        SoupServiceRepEvt rep = (SoupServiceRepEvt)soups.requestToService(new ServiceRequest("Soup", new ServiceRequestEvt("x"), null), true);
        assertEquals(17, rep._exception.getCode());
        assertEquals(18, refused(soup, "alice", "frobnicate"));
        // An id that no stored resource has gives 33.
        assertEquals(33, ((SoupServiceRepEvt)send(new ObjectId(), "alice", "check_soup_status"))._exception.getCode());
        // The MIME type says soup, but the bytes do not deserialize, so loading gives 19.
        ResourceInfo junk = new ResourceInfo(new ObjectId(), "Junk", "x-nlk-soup/soup", null);
        ps.saveResource(null, junk, "not a soup".getBytes());
        assertEquals(19, ((SoupServiceRepEvt)send(junk.getResourceId(), "alice", "check_soup_status"))._exception.getCode());

        // the owner's changes reach the host at once, others' wait for the timer
        ok(soup, "alice", "add_user", "userid", "bob", "isPermanentMember", Boolean.TRUE);
        // saved reads the host's stored bytes. alice's add_user shows there at once as one history
        // entry. bob's change leaves the count at 1, since it has not reached the host yet.
        assertEquals(1, saved(soup)._historyLength);
        ok(soup, "bob", "change_filter_type", "soupFilter", "none");
        assertEquals(1, saved(soup)._historyLength);

        // Zero days plus a 5 ms pause: bob is then refused with 13, while alice's status check
        // still succeeds.
        ok(soup, "alice", "change_days_until_soup_expires", "daysUntilSoupExpires", new Integer(0));
        Thread.sleep(5);
        assertEquals(13, ((SoupServiceRepEvt)send(soup, "bob", "check_soup_status"))._exception.getCode());
        ok(soup, "alice", "check_soup_status");
    }

    /**
     * Deserializes the content the host currently stores for the soup, not the service's in-memory
     * copy.
     */
    private static SoupClientInfo saved(ObjectId soup) throws Exception
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ps.getResourceContent(soup)));
        return ((Soup)in.readObject()).getSoupClientInfo(null);
    }
}
