// Stand-in for the host server's class: the URL at which the host serves a resource.
package nlk.util;

import nlk.base.ObjectId;
import nlk.resio.PrivServer;

public class URLFormatter {

    public static String generateURL(ObjectId serverId, ObjectId resourceId, String filename) {
        PrivServer ps = PrivServer.getPrivServer();
        return "http://" + ps.getSetting("server.host") + ":" + ps.getSetting("port") + "/rid=" + resourceId + "/" + filename;
    }
}
