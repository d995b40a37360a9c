/*
 * Records the ids of new messages for one thread until PerDayNotifier mails them and clears the
 * list. Each change saves at once through its MessageTrackerManager, which writes all trackers
 * together.
 */
package nlk.dtservice.notifier;

import java.io.Serializable;
import java.util.Vector;

import nlk.base.ObjectId;

// the messages of one thread that wait for the daily digest
public class MessageTracker implements Serializable {

    private ObjectId _projectId;
    private ObjectId _resourceId;
    private Vector _messageIds = new Vector();
    /**
     * Transient, so it is not written with the tracker; MessageTrackerManager sets it after
     * loading, and every mutator needs it to save.
     */
    transient MessageTrackerManager _manager;

    MessageTracker(ObjectId projectId, ObjectId resourceId, MessageTrackerManager manager) {
        _projectId = projectId;
        _resourceId = resourceId;
        _manager = manager;
    }

    public ObjectId getProjectId() {
        return _projectId;
    }

    public void setProjectId(ObjectId projectId) {
        _projectId = projectId;
        _manager.save();
    }

    public ObjectId getResourceId() {
        return _resourceId;
    }

    public Vector getMessageIds() {
        // A clone, so the notifier's loop is not affected by ids added meanwhile.
        return (Vector) _messageIds.clone();
    }

    public void addMessageId(String id) {
        _messageIds.add(id);
        _manager.save();
    }

    public void clear() {
        _messageIds.clear();
        _manager.save();
    }
}
