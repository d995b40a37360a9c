/*
 * Holds the sender, recipient, subject and body of one mail, set once in the constructor.
 * MailSender passes it inside a ServiceRequest, and SendMail reads it to deliver.
 */
package nlk.dtservice.sendmail;

import java.io.Serializable;

public class MailMessage implements Serializable
{
    private String _from;
    private String _to;
    private String _subject;
    private String _body;

    public MailMessage(String from, String to, String subject, String body)
    {
        _from = from;
        _to = to;
        _subject = subject;
        _body = body;
    }

    public String getFrom()
    {
        return _from;
    }

    public String getTo()
    {
        return _to;
    }

    public String getSubject()
    {
        return _subject;
    }

    public String getBody()
    {
        return _body;
    }
}
