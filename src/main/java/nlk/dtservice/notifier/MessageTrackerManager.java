/*
 * Holds one MessageTracker per thread resource id and keeps the whole table in a single file by
 * Java serialization. The constructor reads the file when present and points each tracker back at
 * this manager. Every change, made here or through a tracker, rewrites the whole file.
 */
package nlk.dtservice.notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;

// the trackers by resource id, kept in <dir>/messagetrackers.ser
public class MessageTrackerManager {

    private File _file;
    private Hashtable _trackers = new Hashtable();

    public MessageTrackerManager(File dir) throws IOException, ClassNotFoundException {
        _file = new File(dir, "messagetrackers.ser");
        if (_file.exists()) {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file));
            _trackers = (Hashtable) in.readObject();
            in.close();
            // The manager field is not serialized, so it is restored here; without it trackers
            // could not save.
            for (Enumeration e = _trackers.elements(); e.hasMoreElements();) {
                ((MessageTracker) e.nextElement())._manager = this;
            }
        }
    }

    public synchronized MessageTracker getMessageTracker(ObjectId projectId, ObjectId resourceId, boolean create) {
        MessageTracker tracker = (MessageTracker) _trackers.get(resourceId);
        // With create false an unknown id returns null; with true a tracker is made and saved at
        // once.
        if (tracker == null && create) {
            tracker = new MessageTracker(projectId, resourceId, this);
            _trackers.put(resourceId, tracker);
            save();
        }
        return tracker;
    }

    public MessageTracker getMessageTracker(ObjectId projectId, ObjectId resourceId) {
        // Always creates a tracker when none exists.
        return getMessageTracker(projectId, resourceId, true);
    }

    public Vector getMessageTrackers() {
        // A snapshot of the trackers, so callers can iterate while others are added.
        return new Vector(_trackers.values());
    }

    synchronized void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
            out.writeObject(_trackers);
            out.close();
        } catch (IOException e) {
            // A failed write is only printed, and the table then exists only in memory.
            e.printStackTrace();
        }
    }
}
