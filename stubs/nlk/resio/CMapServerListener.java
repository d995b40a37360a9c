// Stand-in for the host server's interface: the resource events it fires.
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;

public interface CMapServerListener {

    void resourceAdded(ObjectId parentId, ObjectId addedId, ObjectId projectId, Hashtable attrs);

    void resourceModified(ObjectId parentId, ObjectId cameFromId, ObjectId projectId, Hashtable attrs);

    void resourceDeleted(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable attrs);

    void resourceMoved(ObjectId srcParentId, ObjectId srcProjectId, ObjectId dstProjectId, ObjectId resourceId, Hashtable attrs);

    void reindexingComplete(ResourceTable rootTable);
}
