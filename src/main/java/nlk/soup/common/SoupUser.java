/*
 * Wraps a user id string that equals, hashCode and toString all use directly. A null id makes
 * equals and hashCode throw NullPointerException.
 */
package nlk.soup.common;

import java.io.Serializable;

public class SoupUser implements Serializable
{
    private String _userId;

    public SoupUser(String userId)
    {
        _userId = userId;
    }

    public boolean equals(Object o)
    {
        return o instanceof SoupUser && _userId.equals(((SoupUser)o)._userId);
    }

    public int hashCode()
    {
        return _userId.hashCode();
    }

    public String toString()
    {
        return _userId;
    }
}
