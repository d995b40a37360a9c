/*
 * Holds one discussion thread's properties, users with their email addresses, notification modes
 * and messages, and persists the whole object by Java serialization to a file named after its
 * resource id. Every mutator saves right after changing state, and the constructor saves once, so
 * the file exists from creation on. DiscussionThreadManager reads the same file back and treats
 * its absence as the thread being gone.
 */
package nlk.dtservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTMessage;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.notifier.Notifier;
import nlk.resio.PrivServer;

// The methods whose modifiers are exactly "public" are the service's functions.
public class DiscussionThreadImpl implements DiscussionThread, Notifier, Serializable {

    private ObjectId _projectId;
    private ResourceInfo _resourceInfo;
    private DTProperties _properties;
    /**
     * User name to email address; only users listed here can be returned by recipients.
     */
    private Hashtable _users = new Hashtable();
    /**
     * User name to mode; a user missing here reads as NONE.
     */
    private Hashtable _notification = new Hashtable();
    private Vector _messages = new Vector();

    DiscussionThreadImpl(ObjectId projectId, ResourceInfo resourceInfo, DTProperties properties) {
        _projectId = projectId;
        _resourceInfo = resourceInfo;
        _properties = properties;
        save();
    }

    static File fileOf(ObjectId resourceId) {
        // The file is <working directory>/dt/<resource id>.ser, the path DiscussionThreadManager
        // reads.
        return new File(PrivServer.getWorkingDirectory(), "dt" + File.separator + resourceId + ".ser");
    }

    private void save() {
        // Locks the object so two saves do not write the file at once.
        synchronized (this) {
            File file = fileOf(_resourceInfo.getResourceId());
            // Creates the dt directory on the first save.
            file.getParentFile().mkdirs();
            try {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
                out.writeObject(this);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Hashtable get() {
        // Properties under "properties" and the body-less message list under "headers".
        Hashtable all = new Hashtable();
        all.put("properties", _properties);
        all.put("headers", getHeaders());
        return all;
    }

    public void setProperties(DTProperties properties) {
        _properties = properties;
        save();
    }

    public DTProperties getProperties() {
        return _properties;
    }

    public ObjectId getProjectId() {
        return _projectId;
    }

    public ResourceInfo getResourceInfo() {
        return _resourceInfo;
    }

    public void addUser(String user, String email) {
        _users.put(user, email);
        save();
    }

    // user -> email
    public Hashtable getUsers() {
        // The live table is returned, so changes made through it are not saved.
        return _users;
    }

    // mode: none, message or daily
    public void setUserEMailNotification(String user, String mode) {
        _notification.put(user, mode);
        save();
    }

    public String getUserEmailNotification(String user) {
        String mode = (String) _notification.get(user);
        return mode == null ? NONE : mode;
    }

    public String postMessage(String author, String subject, String body, Hashtable attachments) {
        // The id comes from a new ObjectId and the date is the moment of posting.
        String id = new ObjectId().toString();
        _messages.add(new DTMessage(id, author, subject, new Date(), body, attachments));
        save();
        return id;
    }

    // the messages without body and attachments
    public Vector getHeaders() {
        Vector headers = new Vector();
        for (int i = 0; i < _messages.size(); i++) {
            DTMessage m = (DTMessage) _messages.elementAt(i);
            // Copies with null body and attachments, so the list carries no bodies or attachment
            // data.
            headers.add(new DTMessage(m.getId(), m.getAuthor(), m.getSubject(), m.getDate(), null, null));
        }
        return headers;
    }

    public DTMessage getMessage(String id) {
        // Linear search; returns null when no message has the id.
        for (int i = 0; i < _messages.size(); i++) {
            DTMessage m = (DTMessage) _messages.elementAt(i);
            if (m.getId().equals(id)) {
                return m;
            }
        }
        return null;
    }

    public Hashtable getAttachments(String id) {
        DTMessage m = getMessage(id);
        return m == null ? null : m.getAttachments();
    }

    public void remove() {
        // Deleting the file first makes getDiscussionThread return null and evict the cached
        // object; then the resource itself is deleted.
        fileOf(_resourceInfo.getResourceId()).delete();
        PrivServer.getPrivServer().deleteResource(_resourceInfo.getResourceId());
    }

    public boolean shouldSendDailyDigest() {
        // Hashtable.contains tests values, so this is true when any user's mode is DAILY.
        return _notification.contains(DAILY);
    }

    public Vector recipients(String mode) {
        Vector recipients = new Vector();
        // Walks the users with addresses; one with no mode set counts as NONE, so recipients(NONE)
        // includes them.
        for (Enumeration e = _users.keys(); e.hasMoreElements();) {
            String user = (String) e.nextElement();
            if (getUserEmailNotification(user).equals(mode)) {
                recipients.add(_users.get(user));
            }
        }
        return recipients;
    }
}
