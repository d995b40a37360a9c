// Stand-in for the host server's class: the resource server, its settings, store, events and services.
package nlk.resio;

import edu.uwf.server.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;

public class PrivServer {

    public static final String CMAP_MIMETYPE = "x-nlk-cmap/cmap";

    private static PrivServer _privServer;

    private Properties _settings = new Properties();
    private ResourceTable _table = new ResourceTable();
    private Hashtable _contents = new Hashtable();
    private Vector _listeners = new Vector();
    private Hashtable _services = new Hashtable();

    private PrivServer() {
        String file = System.getProperty("privserver.settings", "stubs/server.properties");
        try {
            FileInputStream in = new FileInputStream(file);
            _settings.load(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot read settings " + file, e);
        }
    }

    public static synchronized PrivServer getPrivServer() {
        if (_privServer == null) {
            _privServer = new PrivServer();
        }
        return _privServer;
    }

    public static String getWorkingDirectory() {
        String dir = System.getProperty("privserver.dir", "target/work");
        new File(dir).mkdirs();
        return dir;
    }

    // a system property of the same name overrides the settings file
    public String getSetting(String key) {
        return System.getProperty(key, _settings.getProperty(key));
    }

    public ObjectId getServerId() {
        return new ObjectId(getServerIdStr());
    }

    public String getServerIdStr() {
        return getSetting("server.id");
    }

    public String getServerName() {
        return getSetting("server.name");
    }

    public boolean isRemote() {
        return "true".equals(getSetting("remote"));
    }

    public String getRootFolderAccount() {
        return getSetting("rootfolder.account");
    }

    public String getLdapRootFolderAccount() {
        return getSetting("ldap.rootfolder.account");
    }

    public String getLdapRootFolderPassword() {
        return getSetting("ldap.rootfolder.password");
    }

    public void addListener(CMapServerListener listener) {
        _listeners.add(listener);
    }

    public void addService(Service service) {
        _services.put(service.getServiceName(), service);
    }

    public Service getService(String name) {
        return (Service) _services.get(name);
    }

    public ResourceTable getResourceTable() {
        return _table;
    }

    public ResourceInfo getResourceInfo(ObjectId id) {
        return (ResourceInfo) _table.get(id);
    }

    public byte[] getResourceContent(ObjectId id) {
        return (byte[]) _contents.get(id);
    }

    public void setResourceInfo(Vector accounts, ObjectId id, ResourceInfo info) {
        _table.put(id, info);
    }

    public ObjectId findResourceIdByNameAndMIMEType(ObjectId projectId, String name, String mimeType) throws ResioXcp {
        Vector toc = getFolderTOC(projectId);
        for (int i = 0; i < toc.size(); i++) {
            ResourceInfo info = (ResourceInfo) toc.elementAt(i);
            if (info.getResourceName().equals(name) && info.getResourceMIMETypeRef().toString().equals(mimeType)) {
                return info.getResourceId();
            }
        }
        return null;
    }

    public Vector getFolderTOC(ObjectId folderId) throws ResioXcp {
        Vector toc = new Vector();
        for (Enumeration e = _table.elements(); e.hasMoreElements();) {
            ResourceInfo info = (ResourceInfo) e.nextElement();
            if (folderId.equals(info.getCachedProjectId())) {
                toc.add(info);
            }
        }
        return toc;
    }

    public Vector getResourceInfoPathToResource(ObjectId projectId, ObjectId resourceId) throws ResioXcp {
        ResourceInfo info = getResourceInfo(resourceId);
        if (info == null || !projectId.equals(info.getCachedProjectId())) {
            throw new ResioXcp(2, resourceId + " is not in project " + projectId);
        }
        Vector path = new Vector();
        if (getResourceInfo(projectId) != null) {
            path.add(getResourceInfo(projectId));
        }
        path.add(info);
        return path;
    }

    // adds or replaces a resource and tells the listeners; a cmap also gets its image made
    public void saveResource(ObjectId projectId, ResourceInfo info, byte[] content) {
        ObjectId id = info.getResourceId();
        boolean added = !_table.containsKey(id);
        info.setCachedProjectId(projectId);
        _table.put(id, info);
        _contents.put(id, content == null ? new byte[0] : content);
        Hashtable attrs = operation(added ? "add" : "modify", projectId, projectId, id);
        Object[] listeners = _listeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            if (added) {
                ((CMapServerListener) listeners[i]).resourceAdded(projectId, id, projectId, attrs);
            } else {
                ((CMapServerListener) listeners[i]).resourceModified(projectId, id, projectId, attrs);
            }
        }
        if (CMAP_MIMETYPE.equals(info.getResourceMIMETypeRef().toString()) && CmapImageService.getLargeCmapServiceURL() != null) {
            try {
                CmapImageService.doImageGeneration(info, id);
            } catch (ResioXcp e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteResource(ObjectId id) {
        ResourceInfo info = (ResourceInfo) _table.remove(id);
        _contents.remove(id);
        if (info != null) {
            ObjectId projectId = info.getCachedProjectId();
            Hashtable attrs = operation("delete", projectId, projectId, id);
            Object[] listeners = _listeners.toArray();
            for (int i = 0; i < listeners.length; i++) {
                ((CMapServerListener) listeners[i]).resourceDeleted(projectId, id, projectId, attrs);
            }
        }
    }

    public void moveResource(ObjectId id, ObjectId dstProjectId) {
        ResourceInfo info = getResourceInfo(id);
        ObjectId srcProjectId = info.getCachedProjectId();
        info.setCachedProjectId(dstProjectId);
        Hashtable attrs = operation("move", srcProjectId, dstProjectId, id);
        Object[] listeners = _listeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((CMapServerListener) listeners[i]).resourceMoved(srcProjectId, srcProjectId, dstProjectId, id, attrs);
        }
    }

    public void reindexingComplete() {
        Object[] listeners = _listeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((CMapServerListener) listeners[i]).reindexingComplete(_table);
        }
    }

    private Hashtable operation(String op, ObjectId srcProjectId, ObjectId dstProjectId, ObjectId id) {
        Hashtable attrs = new Hashtable();
        attrs.put("logical.operation.info", new LogicalOperationInfo(op, "local",
                new ResourceReference(getServerId(), srcProjectId, id), new ResourceReference(getServerId(), dstProjectId, id)));
        return attrs;
    }
}
