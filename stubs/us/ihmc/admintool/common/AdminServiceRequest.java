// Stand-in for the host's admin tool class: a request from the remote admin client.
package us.ihmc.admintool.common;

import java.io.Serializable;

public class AdminServiceRequest implements Serializable {

    private String _function;

    public AdminServiceRequest(String function) {
        _function = function;
    }

    public String getServiceFunction() {
        return _function;
    }
}
