/*
 * Exception with a numeric code and optional detail text, both handed to GenericXcp.
 */
package nlk.exception.dt;

import edu.uwf.exception.GenericXcp;

// 3 = a thread of that name exists in the project, 6 = unchecked function
public class DTXcp extends GenericXcp {

    public DTXcp(int code) {
        super(code);
    }

    public DTXcp(int code, String information) {
        super(code, information);
    }
}
