// Stand-in for the host server's class: a server error.
package nlk.exception;

import edu.uwf.exception.GenericXcp;

public class CMapServerXcp extends GenericXcp {

    public CMapServerXcp(int code) {
        super(code);
    }

    public CMapServerXcp(int code, String information) {
        super(code, information);
    }
}
