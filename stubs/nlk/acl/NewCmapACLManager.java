// Stand-in for the host server's class: permissions come from the settings acl.<user>.
package nlk.acl;

import java.util.Arrays;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

public class NewCmapACLManager {

    // accounts: a Vector of [user, password] Vectors
    public static void checkPermission(Vector accounts, String permission, ObjectId projectId) throws ResioXcp {
        for (int i = 0; i < accounts.size(); i++) {
            String user = (String) ((Vector) accounts.elementAt(i)).elementAt(0);
            String granted = PrivServer.getPrivServer().getSetting("acl." + user);
            if (granted != null && Arrays.asList(granted.split("\\s*,\\s*")).contains(permission)) {
                return;
            }
        }
        throw new ResioXcp(55, permission);
    }
}
