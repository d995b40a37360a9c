/*
 * Keeps a soup's state in memory: members split into permanent and temporary lists, the joined
 * cmap ids, the published claims and a log of change lines. Each claim is held once in _claims and
 * carries a list of publisher keys; publishClaim adds keys and dropPublishers removes them. A
 * claim leaves the soup as soon as its last key goes, and its thread info is handed back to the
 * caller. A cmap must be joined before claims can be published from it, and every mutator appends
 * a history line whose count the client info reports.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Vector;

import nlk.exception.soup.SoupXcp;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;

// A knowledge soup: its members, the cmaps that joined, the claims published from them with
// the discussion threads on them, its settings, its expiry and the history of its changes.
public class Soup implements Serializable
{
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), the unit of the expiry arithmetic below.
     */
    private static final long DAY = 86400000L;

    /**
     * Supplies the name and description that getSoupClientInfo reports.
     */
    private ResourceInfo _info;
    /**
     * Only the owner may remove claims, or unpublish when users may not; removeUser and
     * changeUserType refuse to touch the owner.
     */
    private SoupUser _owner;
    /**
     * A user sits in at most one of the two lists, because addUser takes them out of both before
     * adding.
     */
    private Vector _permanentMembers = new Vector();
    /**
     * Filled by joinCmap for admitted non-members and by addUser with permanent false.
     */
    private Vector _temporaryMembers = new Vector();
    /**
     * Ids of joined cmaps; publishClaim refuses any cmap not in this list.
     */
    private Vector _cmaps = new Vector();
    /**
     * Each entry is a copy made by publishClaim and is found through equals by indexOf; it is
     * removed once its publisher list is empty.
     */
    private Vector _claims = new Vector();
    /**
     * Change lines in the order they happened; getSoupModificationHistory reads from a given index
     * on.
     */
    private Vector _history = new Vector();
    private String _filter;
    /**
     * Absolute expiry time in milliseconds, or -1 for no expiry.
     */
    private long _expiresAt = -1;
    private boolean _nonMembersMayJoin;
    private boolean _anonymousParticipation;
    private boolean _usersMayUnpublish;
    private boolean _retainWithdrawnCmapsClaims;

    public Soup(ResourceInfo info, SoupUser owner)
    {
        _info = info;
        _owner = owner;
        // The owner starts as a permanent member, so isMember holds for them from creation.
        _permanentMembers.add(owner);
    }

    public ResourceInfo getResourceInfoRef() { return _info; }
    public SoupUser getSoupOwnerUser() { return _owner; }

    private void history(String line)
    {
        _history.add(line);
    }

    private boolean isMember(SoupUser user)
    {
        // Membership in either list; the lookup goes by SoupUser equality.
        return _permanentMembers.contains(user) || _temporaryMembers.contains(user);
    }

    /**
     * Returns the stored instance equal to the given claim, which holds the publishers and thread
     * info the caller's object may lack; throws SoupXcp with the claim text when none matches.
     */
    private SoupProposition findClaim(SoupProposition claim) throws SoupXcp
    {
        int i = _claims.indexOf(claim);
        if (i < 0)
        {
            throw new SoupXcp(23, claim._text);
        }
        return (SoupProposition)_claims.elementAt(i);
    }

    // drops the publishers "user|cmap|propositionId" that match (null matches all); a claim with
    // none left leaves, and its thread info is returned
    private SoupDTInfo dropPublishers(SoupProposition claim, SoupUser user, ObjectId cmap, String id)
    {
        // Walks backwards so removeElementAt does not shift an unvisited entry into the index just
        // checked.
        for (int i = claim._publishers.size() - 1; i >= 0; i--)
        {
            // A key such as "u|c|7" splits into user, cmap and proposition id, each compared with
            // the toString form of the matching argument.
            String[] p = ((String)claim._publishers.elementAt(i)).split("\\|");
            if ((user == null || p[0].equals(user.toString())) && (cmap == null || p[1].equals(cmap.toString()))
                && (id == null || p[2].equals(id)))
            {
                claim._publishers.removeElementAt(i);
            }
        }
        // The remove also fails for a claim no longer in _claims, so a claim's thread info is
        // returned at most once.
        if (claim._publishers.isEmpty() && _claims.remove(claim))
        {
            history("claim removed: " + claim._text);
            return claim._dtInfo;
        }
        return null;
    }

    public void addSoupRenameToHistory(String name)
    {
        history("renamed to " + name);
    }

    // days < 0: never
    public void setSoupExpirationInfo(int days, long now)
    {
        // days is widened to long by the multiplication with DAY; for example days 3 and now N
        // give N + 259200000.
        _expiresAt = days < 0 ? -1 : now + days * DAY;
        history("expires in " + days + " days");
    }

    public boolean isSoupExpired()
    {
        // Compares with the current clock, not the now passed to setSoupExpirationInfo; -1 never
        // expires.
        return _expiresAt >= 0 && System.currentTimeMillis() > _expiresAt;
    }

    // -1: never
    public int getActualDaysUntilSoupExpires()
    {
        // Rounds up to whole days: 1.5 days left gives (129600000 + 86399999) / 86400000 = 2,
        // while a passed expiry gives a quotient of 0 or less, clamped to 0.
        return _expiresAt < 0 ? -1 : (int)Math.max(0, (_expiresAt - System.currentTimeMillis() + DAY - 1) / DAY);
    }

    public void changeSoupFilter(String filter)
    {
        _filter = filter;
        history("filter " + filter);
    }

    public void changeNonMemberJoinPermission(boolean permission)
    {
        _nonMembersMayJoin = permission;
        history("non-members may join: " + permission);
    }

    public void changeAnonymousParticipationPermission(boolean permission)
    {
        _anonymousParticipation = permission;
        history("anonymous participation: " + permission);
    }

    public void changeUserUnpublishClaimsPermission(boolean permission)
    {
        _usersMayUnpublish = permission;
        history("users may unpublish: " + permission);
    }

    public void changeRetainWithdrawnCmapsClaimsPermission(boolean permission)
    {
        _retainWithdrawnCmapsClaims = permission;
        history("retain withdrawn cmaps' claims: " + permission);
    }

    // a non-member joins only when non-members may, and becomes a temporary member
    public SoupClientInfo joinCmap(SoupUser user, ObjectId cmap) throws SoupXcp
    {
        // An admitted non-member is added as temporary before the cmap is recorded; when refused,
        // nothing changes.
        if (!isMember(user))
        {
            if (!_nonMembersMayJoin)
            {
                throw new SoupXcp(20, user.toString());
            }
            _temporaryMembers.add(user);
        }
        // Joining a cmap that is already joined records nothing and writes no history line, but
        // still returns the client info.
        if (!_cmaps.contains(cmap))
        {
            _cmaps.add(cmap);
            history(user + " joined cmap " + cmap);
        }
        return getSoupClientInfo(user);
    }

    public void joinCopiedCmap(SoupUser user, ObjectId cmap, ExtVector claims) throws SoupXcp
    {
        // Joining first puts the cmap in _cmaps, which publishClaim requires of every claim below.
        joinCmap(user, cmap);
        for (int i = 0; i < claims.size(); i++)
        {
            publishClaim((SoupProposition)claims.elementAt(i), user, cmap);
        }
    }

    // its claims go unless withdrawn cmaps' claims are retained; returns the freed thread infos
    public ExtVector withdrawCmap(SoupUser user, ObjectId cmap) throws SoupXcp
    {
        // Throws SoupXcp for a cmap that was never joined or was already withdrawn.
        if (!_cmaps.remove(cmap))
        {
            throw new SoupXcp(21, cmap.toString());
        }
        history(user + " withdrew cmap " + cmap);
        // With retention the claims keep their keys naming this cmap, and the caller gets an empty
        // list.
        return _retainWithdrawnCmapsClaims ? new ExtVector() : unpublishCmapsClaims(cmap);
    }

    public ExtVector unpublishCmapsClaims(ObjectId cmap)
    {
        ExtVector freed = new ExtVector();
        // Iterates a copy because dropPublishers removes emptied claims from _claims.
        Vector claims = new Vector(_claims);
        for (int i = 0; i < claims.size(); i++)
        {
            // Null user and id match every key from this cmap, whoever published it.
            SoupDTInfo info = dropPublishers((SoupProposition)claims.elementAt(i), null, cmap, null);
            if (info != null)
            {
                freed.add(info);
            }
        }
        return freed;
    }

    // the user's claims of the cmap become the given ones
    public void adjustPublishedClaims(SoupUser user, ObjectId cmap, ExtVector claims) throws SoupXcp
    {
        // A copy again, since dropPublishers may shrink _claims during the loop.
        Vector all = new Vector(_claims);
        for (int i = 0; i < all.size(); i++)
        {
            // A claim missing from the new list loses only this user's keys for this cmap, so
            // other users' keys keep it alive; the freed thread infos are not returned.
            if (!claims.contains(all.elementAt(i)))
            {
                dropPublishers((SoupProposition)all.elementAt(i), user, cmap, null);
            }
        }
        for (int i = 0; i < claims.size(); i++)
        {
            // Keys already present are skipped, so claims kept from before add no history line.
            publishClaim((SoupProposition)claims.elementAt(i), user, cmap);
        }
    }

    public void publishClaim(SoupProposition claim, SoupUser user, ObjectId cmap) throws SoupXcp
    {
        if (!_cmaps.contains(cmap))
        {
            // String.valueOf lets a null cmap reach the exception message.
            throw new SoupXcp(21, String.valueOf(cmap));
        }
        int i = _claims.indexOf(claim);
        // A new claim is stored as a fresh SoupProposition built from its id and text, so the
        // caller's object is not kept; an existing claim is reused.
        SoupProposition kept = i < 0 ? new SoupProposition(claim._id, claim._text) : (SoupProposition)_claims.elementAt(i);
        // For user u, cmap c and claim id 7 the key is "u|c|7", so one user publishing the same
        // claim from two cmaps holds two keys.
        String publisher = user + "|" + cmap + "|" + claim._id;
        if (!kept._publishers.contains(publisher))
        {
            kept._publishers.add(publisher);
            history(user + " published: " + claim._text);
        }
        // The claim is added only after its key is in place, so no claim in _claims has an empty
        // publisher list.
        if (i < 0)
        {
            _claims.add(kept);
        }
    }

    // a non-owner unpublishes only when users may
    public SoupDTInfo unpublishClaim(SoupProposition claim, SoupUser user, ObjectId cmap) throws SoupXcp
    {
        if (!user.equals(_owner) && !_usersMayUnpublish)
        {
            throw new SoupXcp(22, "unpublish");
        }
        history(user + " unpublished: " + claim._text);
        // All keys from this cmap go, whoever published them; thread info comes back only if that
        // empties the claim.
        return dropPublishers(findClaim(claim), null, cmap, null);
    }

    // the user's proposition of that id in the cmap now reads as the claim; its thread follows
    public void switchPublishedProposition(SoupProposition claim, SoupUser user, ObjectId cmap) throws SoupXcp
    {
        // The key under which this user published this proposition id from this cmap.
        String publisher = user + "|" + cmap + "|" + claim._id;
        SoupDTInfo thread = null;
        Vector claims = new Vector(_claims);
        for (int i = 0; i < claims.size(); i++)
        {
            SoupProposition old = (SoupProposition)claims.elementAt(i);
            // Any other claim holding this key loses it; when that empties it, its thread info is
            // taken to pass on.
            if (old._publishers.contains(publisher) && !old.equals(claim))
            {
                thread = dropPublishers(old, user, cmap, claim._id);
            }
        }
        publishClaim(claim, user, cmap);
        SoupProposition kept = findClaim(claim);
        // The switched claim takes the freed thread info only when it has none, so an existing
        // thread is never replaced.
        if (kept._dtInfo == null)
        {
            kept._dtInfo = thread;
        }
    }

    public SoupDTInfo removeClaim(SoupProposition claim, SoupUser user) throws SoupXcp
    {
        if (!user.equals(_owner))
        {
            throw new SoupXcp(22, "removeClaim");
        }
        // Dropping every key empties the claim, so it leaves the soup and its thread info is
        // returned.
        return dropPublishers(findClaim(claim), null, null, null);
    }

    // the user's proposition is gone from the cmap
    public void deleteUserClaim(SoupProposition claim, SoupUser user, ObjectId cmap) throws SoupXcp
    {
        // Only the key for this user, cmap and proposition id goes; the claim stays while others
        // publish it, and any freed thread info is discarded.
        dropPublishers(findClaim(claim), user, cmap, claim._id);
    }

    public void addDiscussionThread(SoupDTInfo info, SoupProposition claim, SoupUser user) throws SoupXcp
    {
        // Replaces whatever thread info the claim already had.
        findClaim(claim)._dtInfo = info;
        history(user + " added thread " + info._name + " on: " + claim._text);
    }

    public SoupDTInfo removeDiscussionThread(SoupProposition claim, SoupUser user) throws SoupXcp
    {
        SoupProposition kept = findClaim(claim);
        SoupDTInfo info = kept._dtInfo;
        // Clearing lets switchPublishedProposition later attach another thread to this claim.
        kept._dtInfo = null;
        history(user + " removed the thread on: " + claim._text);
        return info;
    }

    public void addUser(String userId, boolean permanent)
    {
        // A new SoupUser is built from the id, so the list lookups rely on SoupUser equality.
        SoupUser user = new SoupUser(userId);
        // Removing from both lists first moves a user between types instead of listing them twice.
        _permanentMembers.remove(user);
        _temporaryMembers.remove(user);
        (permanent ? _permanentMembers : _temporaryMembers).add(user);
        history("member " + userId + (permanent ? " (permanent)" : " (temporary)"));
    }

    // the owner stays a permanent member
    public boolean removeUser(String userId, boolean permanent) throws SoupXcp
    {
        SoupUser user = new SoupUser(userId);
        if (user.equals(_owner))
        {
            throw new SoupXcp(22, "the owner stays");
        }
        // Only the named list is searched: removing a temporary member with permanent true returns
        // false and changes nothing.
        boolean removed = (permanent ? _permanentMembers : _temporaryMembers).remove(user);
        if (removed)
        {
            history("member removed: " + userId);
        }
        return removed;
    }

    public void changeUserType(String userId, boolean permanent) throws SoupXcp
    {
        // Membership and the owner are checked here because addUser checks neither.
        if (!isMember(new SoupUser(userId)))
        {
            throw new SoupXcp(20, userId);
        }
        if (new SoupUser(userId).equals(_owner))
        {
            throw new SoupXcp(22, "the owner stays");
        }
        addUser(userId, permanent);
    }

    // the lines from index on, or the client info when index is outside the history
    public Object getSoupModificationHistory(int index, SoupUser user)
    {
        if (index < 0 || index >= _history.size())
        {
            return getSoupClientInfo(user);
        }
        ExtVector lines = new ExtVector();
        // The sublist's elements are added to a new ExtVector, so lines added later do not appear
        // in the result.
        lines.addAll(_history.subList(index, _history.size()));
        return lines;
    }

    public SoupClientInfo getSoupClientInfo(SoupUser user)
    {
        SoupClientInfo info = new SoupClientInfo();
        info._name = _info.getResourceName();
        info._description = _info.getResourceDescription();
        // Permanent members come first, then temporary ones; of each claim only its text is sent.
        info._members.addAll(_permanentMembers);
        info._members.addAll(_temporaryMembers);
        info._cmaps.addAll(_cmaps);
        for (int i = 0; i < _claims.size(); i++)
        {
            info._claims.add(((SoupProposition)_claims.elementAt(i))._text);
        }
        // A client can pass this count back to getSoupModificationHistory to receive only newer
        // lines.
        info._historyLength = _history.size();
        info._daysLeft = getActualDaysUntilSoupExpires();
        info._nonMembersMayJoin = _nonMembersMayJoin;
        info._anonymousParticipation = _anonymousParticipation;
        info._usersMayUnpublish = _usersMayUnpublish;
        info._retainWithdrawnCmapsClaims = _retainWithdrawnCmapsClaims;
        return info;
    }
}
