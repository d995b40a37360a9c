// Stand-in for the host's index server client: names the index server host.
package nlk.IndexServer;

public class ISClient {

    public String _isHost;

    public ISClient(String host) {
        _isHost = host;
    }
}
