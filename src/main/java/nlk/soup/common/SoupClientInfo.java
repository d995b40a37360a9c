/*
 * Plain data that a client needs to show a soup; the vectors start empty rather than null, and the
 * numbers start at zero.
 */
package nlk.soup.common;

import java.io.Serializable;
import java.util.Vector;

// what a user's client shows of a soup
public class SoupClientInfo implements Serializable
{
    public String _name;
    public String _description;
    public Vector _members = new Vector();
    public Vector _cmaps = new Vector();
    public Vector _claims = new Vector();
    public int _historyLength;
    public int _daysLeft;
    public boolean _nonMembersMayJoin;
    public boolean _anonymousParticipation;
    public boolean _usersMayUnpublish;
    public boolean _retainWithdrawnCmapsClaims;
}
