// Stand-in for the host server's discovery: the servers of a type are those of setting servers.<type>.
package nlk.serverManager;

import nlk.resio.PrivServer;

public class ServerManager {

    private static ServerManager _instance = new ServerManager();

    public static ServerManager getInstance() {
        return _instance;
    }

    public void addServerListener(String type, ServerListener listener, int locatePeriod, int statusPeriod) {
        String hosts = PrivServer.getPrivServer().getSetting("servers." + type);
        if (hosts != null && hosts.trim().length() > 0) {
            String[] names = hosts.trim().split("\\s*,\\s*");
            for (int i = 0; i < names.length; i++) {
                listener.serverFound(type, names[i]);
            }
        }
    }
}
