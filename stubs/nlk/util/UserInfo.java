// Stand-in for the host server's class: a user, equal by name.
package nlk.util;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private String _user;

    public UserInfo(String user) {
        _user = user;
    }

    public boolean equals(Object o) {
        return o instanceof UserInfo && _user.equals(((UserInfo) o)._user);
    }

    public int hashCode() {
        return _user.hashCode();
    }

    public String toString() {
        return _user;
    }
}
