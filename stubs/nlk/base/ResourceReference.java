// Stand-in for the host server's class: where a resource stands.
package nlk.base;

import java.io.Serializable;

public class ResourceReference implements Serializable {

    private ObjectId _serverId;
    private ObjectId _projectId;
    private ObjectId _resourceId;

    public ResourceReference(ObjectId serverId, ObjectId projectId, ObjectId resourceId) {
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
    }

    public ObjectId getProjectId() {
        return _projectId;
    }

    public ObjectId getResourceId() {
        return _resourceId;
    }
}
