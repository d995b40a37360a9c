// Stand-in for the host server's class: keeps resource infos in the host.
package nlk.resio;

import nlk.base.ResourceInfo;

public class ProjectManager {

    public static void syncResourceInfo(ResourceInfo info) {
        PrivServer.getPrivServer().setResourceInfo(null, info.getResourceId(), info);
    }
}
