// Stand-in for the host server's class: wraps a client's socket.
package edu.uwf.io;

import java.net.Socket;

public class CommHelper {

    private Socket _socket;

    public CommHelper(Socket socket) {
        _socket = socket;
    }

    public Socket getSocket() {
        return _socket;
    }
}
