// Stand-in for the host server's class: a function and its arguments for a service.
package nlk.event.serviceRequest;

import edu.uwf.exception.GenericXcp;

import java.io.Serializable;
import java.util.Hashtable;

public class ServiceRequestEvt implements Serializable {

    public GenericXcp _exception;

    private String _function;
    private Hashtable _values = new Hashtable();

    public ServiceRequestEvt(String function) {
        _function = function;
    }

    public String getServiceFunction() {
        return _function;
    }

    public Object get(Object key) {
        return _values.get(key);
    }

    public void put(Object key, Object value) {
        _values.put(key, value);
    }
}
