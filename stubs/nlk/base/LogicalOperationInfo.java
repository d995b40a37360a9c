// Stand-in for the host server's class: what a resource event did, from where to where.
package nlk.base;

import java.io.Serializable;

public class LogicalOperationInfo implements Serializable {

    private String _operation;
    private String _where;
    private ResourceReference _source;
    private ResourceReference _destination;

    public LogicalOperationInfo(String operation, String where, ResourceReference source, ResourceReference destination) {
        _operation = operation;
        _where = where;
        _source = source;
        _destination = destination;
    }

    public ResourceReference getSource() {
        return _source;
    }

    public ResourceReference getDestination() {
        return _destination;
    }
}
