// Stand-in for the host server's interface: told of each server of a type that is found.
package nlk.serverManager;

public interface ServerListener {

    void serverFound(String type, String host);
}
