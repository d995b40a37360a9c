// Stand-in for the host server's class: a resource server error (55 = permission refused).
package nlk.exception.resio;

import edu.uwf.exception.GenericXcp;

public class ResioXcp extends GenericXcp {

    public ResioXcp(int code) {
        super(code);
    }

    public ResioXcp(int code, String information) {
        super(code, information);
    }
}
