// Stand-in for the host server's class: a signed-in user.
package nlk.acl;

import java.security.Principal;

public class PrincipalImpl implements Principal {

    private String _name;

    public PrincipalImpl(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
