/*
 * Runs one mail send as a job: asks the service for its mail sender and sends the message. Any
 * failure is only printed with the recipient.
 */
package nlk.dtservice.sendmail;

public class SendMailTask implements Runnable
{
    private SendMailService _service;
    private MailMessage _msg;

    public SendMailTask(SendMailService service, MailMessage msg)
    {
        _service = service;
        _msg = msg;
    }

    public void run()
    {
        try
        {
            // Exceptions stop here, so the thread that runs this job carries on.
            _service.getSendMail().send(_msg);
        }
        catch (Exception e)
        {
            System.err.println("[SENDMAIL] Error: sending to " + _msg.getTo() + " failed: " + e);
        }
    }
}
