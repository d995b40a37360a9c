// Stand-in for the host server's class: what the host calls on each service it loads.
package edu.uwf.server;

import edu.uwf.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

public abstract class Service {

    public abstract boolean initService();

    public abstract boolean okToStopService();

    public abstract void restartService();

    public abstract void handleRequest(CommHelper comm, boolean isLocal);

    public abstract Serializable requestToService(Serializable request, boolean isLocal);

    public abstract String getServiceName();

    public abstract String getServiceType();

    public abstract Hashtable getAttributes();
}
