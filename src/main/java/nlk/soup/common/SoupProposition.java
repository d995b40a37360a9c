/*
 * Two instances with different _id but the same _text are equal and hash alike, because equals and
 * hashCode both read _text only. A HashSet therefore keeps just one of them, and a null _text
 * makes either method throw NullPointerException.
 */
package nlk.soup.common;

import java.io.Serializable;
import java.util.Vector;

// A claim, equal by text. In the soup it keeps its publishers ("user|cmap|propositionId")
// and the discussion thread on it.
public class SoupProposition implements Serializable
{
    public String _id;
    public String _text;
    public Vector _publishers = new Vector();
    public SoupDTInfo _dtInfo;

    public SoupProposition(String id, String text)
    {
        _id = id;
        _text = text;
    }

    public boolean equals(Object o)
    {
        return o instanceof SoupProposition && _text.equals(((SoupProposition)o)._text);
    }

    public int hashCode()
    {
        return _text.hashCode();
    }
}
