// Stand-in for the host server's sign-in service: plain, it checks no password.
package nlk.base;

import java.security.Principal;

import nlk.acl.PrincipalImpl;
import nlk.resio.PrivServer;

public class Authentication {

    public static final int AUTHENTICATION_LDAP = 1;

    public static boolean modeSupported(int mode) {
        return mode == AUTHENTICATION_LDAP && "ldap".equals(PrivServer.getPrivServer().getSetting("authentication"));
    }

    public static Principal authenticateUser(String user, String password) {
        return new PrincipalImpl(user);
    }

    public static AuthenticationToken createAuthenticationToken(Principal principal, ObjectId resourceId) {
        return new AuthenticationToken();
    }

    public static class AuthenticationToken {

        private ObjectId _id = new ObjectId();

        public ObjectId getId() {
            return _id;
        }
    }
}
