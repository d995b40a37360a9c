// Stand-in for the host server's class: a request to a named service with the caller's accounts.
package nlk.resio;

import java.io.Serializable;
import java.util.Vector;

public class ServiceRequest implements Serializable {

    private String _serviceName;
    private Serializable _param;
    private Vector _accounts;

    public ServiceRequest(String serviceName, Serializable param, Vector accounts) {
        _serviceName = serviceName;
        _param = param;
        _accounts = accounts;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public Serializable getServiceParam() {
        return _param;
    }

    public Vector getAccountsList() {
        return _accounts;
    }

    public Object get(String key) {
        return "accounts.list".equals(key) ? _accounts : null;
    }
}
