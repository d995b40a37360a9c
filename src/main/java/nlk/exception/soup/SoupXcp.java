/*
 * Soup exception, built from a numeric code, a code with detail text, a cause, or a code with a
 * cause; each form is passed straight to GenericXcp.
 */
package nlk.exception.soup;

import edu.uwf.exception.GenericXcp;

// 13 expired, 16 not running, 17 not a soup event, 18 unknown function, 19 soup unreadable,
// 20 not a member, 21 cmap not joined, 22 owner only, 23 no such claim, 24 rename failed, 33 not accessible
public class SoupXcp extends GenericXcp
{
    public SoupXcp(int code)
    {
        super(code);
    }

    public SoupXcp(int code, String information)
    {
        super(code, information);
    }

    public SoupXcp(Throwable cause)
    {
        super(cause);
    }

    public SoupXcp(int code, Throwable cause)
    {
        super(code, cause);
    }
}
