// Stand-in for the host server's class: the resource that a resource event ended at.
package nlk.base;

import java.io.Serializable;

public class LogicalOperationInfo implements Serializable {

    private ResourceReference _destination;

    public LogicalOperationInfo(String operation, String where, ResourceReference source, ResourceReference destination) {
        _destination = destination;
    }

    public ResourceReference getDestination() {
        return _destination;
    }
}
