// Stand-in for the host server's class: what the host knows of one resource.
package nlk.base;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.resio.PrivServer;

public class ResourceInfo implements Serializable, Cloneable {

    private ObjectId _resourceId;
    private String _name;
    private String _description;
    private MIMEType _mimeType;
    private ObjectId _projectId;
    private Hashtable _trans = new Hashtable();

    public ResourceInfo(ObjectId resourceId, String name, String mimeType, ObjectId projectId) {
        _resourceId = resourceId;
        _name = name;
        _mimeType = new MIMEType(mimeType);
        _projectId = projectId;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public ObjectId getResourceId() {
        return _resourceId;
    }

    public String getResourceName() {
        return _name;
    }

    public void setResourceName(String name) {
        _name = name;
    }

    public String getResourceDescription() {
        return _description;
    }

    public void setResourceDescription(String description) {
        _description = description;
    }

    public Object getTrans(String key) {
        return _trans.get(key);
    }

    public void putTrans(String key, Object value) {
        _trans.put(key, value);
    }

    // this host keeps no URL of its own for a resource: callers build one
    public String getURLToResource() {
        return null;
    }

    public ObjectId getCachedServerId() {
        return PrivServer.getPrivServer().getServerId();
    }

    public ObjectId getCachedProjectId() {
        return _projectId;
    }

    public void setCachedProjectId(ObjectId projectId) {
        _projectId = projectId;
    }

    public String getFilename() {
        return _name;
    }

    public MIMEType getResourceMIMETypeRef() {
        return _mimeType;
    }
}
