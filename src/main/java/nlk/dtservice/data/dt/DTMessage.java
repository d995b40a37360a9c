/*
 * Holds one posted message: id, author, subject, date, body and attachments, all set in the
 * constructor and only read afterwards. It is serialized along with its thread. The header copies
 * made by DiscussionThreadImpl.getHeaders carry null body and attachments, so getBody and
 * getAttachments return null on those.
 */
package nlk.dtservice.data.dt;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

public class DTMessage implements Serializable {

    private String _id;
    private String _author;
    private String _subject;
    private Date _date;
    private String _body;
    private Hashtable _attachments;

    public DTMessage(String id, String author, String subject, Date date, String body, Hashtable attachments) {
        _id = id;
        _author = author;
        _subject = subject;
        _date = date;
        _body = body;
        _attachments = attachments;
    }

    public String getId() {
        return _id;
    }

    public String getAuthor() {
        return _author;
    }

    public String getSubject() {
        return _subject;
    }

    public Date getDate() {
        return _date;
    }

    public String getBody() {
        return _body;
    }

    // name -> byte[]
    public Hashtable getAttachments() {
        return _attachments;
    }
}
