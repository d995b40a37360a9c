/*
 * Carries a request to the discussion thread service: the function name goes to ServiceRequestEvt,
 * and the project id and the thread's resource info travel alongside.
 */
package nlk.dtservice.event;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.serviceRequest.ServiceRequestEvt;

// arguments travel under the keys "0", "1", ...; create takes "properties"
public class DTServiceRequestEvt extends ServiceRequestEvt {

    private ObjectId _projectId;
    private ResourceInfo _resourceInfo;

    public DTServiceRequestEvt(String function, ObjectId projectId, ResourceInfo resourceInfo) {
        super(function);
        _projectId = projectId;
        _resourceInfo = resourceInfo;
    }

    public ObjectId getProjectId() {
        return _projectId;
    }

    public ResourceInfo getResourceInfo() {
        return _resourceInfo;
    }

    public Boolean canBypassPermissions() {
        // The value stored under "bypassPermissions"; a non-Boolean value there fails the cast.
        return (Boolean) get("bypassPermissions");
    }
}
