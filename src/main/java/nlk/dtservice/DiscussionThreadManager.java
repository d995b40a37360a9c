/*
 * Creates discussion threads and hands out their objects, caching each by resource id. Creation
 * registers the resource and writes the thread's file; lookup checks the file, then the cache,
 * then reads the file back. Both methods are synchronized, guarding the cache.
 */
package nlk.dtservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.utils.Utils;
import nlk.exception.dt.DTXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

public class DiscussionThreadManager {

    private PrivServer _privServer;
    private Hashtable _threads = new Hashtable();

    public DiscussionThreadManager(PrivServer privServer) {
        _privServer = privServer;
    }

    public synchronized DiscussionThread createDiscussionThread(ObjectId projectId, ResourceInfo resInfo, DTProperties props)
            throws DTXcp, ResioXcp {
        // A project may hold only one thread resource of a given name; a second one fails with
        // DTXcp.
        if (_privServer.findResourceIdByNameAndMIMEType(projectId, resInfo.getResourceName(), Utils.DT_MIMETYPE) != null) {
            throw new DTXcp(3);
        }
        // The resource is registered before the thread object is built and its file written.
        _privServer.saveResource(projectId, resInfo, null);
        DiscussionThreadImpl thread = new DiscussionThreadImpl(projectId, resInfo, props);
        _threads.put(resInfo.getResourceId(), thread);
        return thread;
    }

    // null when the thread has no file
    public synchronized DiscussionThread getDiscussionThread(ObjectId resourceId, ResourceInfo resInfo) throws Exception {
        File file = DiscussionThreadImpl.fileOf(resourceId);
        // A missing file means the thread was removed, so a stale cached object is dropped too.
        if (!file.exists()) {
            _threads.remove(resourceId);
            return null;
        }
        DiscussionThread thread = (DiscussionThread) _threads.get(resourceId);
        if (thread == null) {
            // On a cache miss the object is read from its file, and later calls get that same
            // instance.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            thread = (DiscussionThread) in.readObject();
            in.close();
            _threads.put(resourceId, thread);
        }
        return thread;
    }
}
