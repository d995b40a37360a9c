/*
 * Builds a MailMessage whose sender is the server setting "mail.from" and passes it inside a
 * ServiceRequest to the service registered under SendMailService.SERVICE_NAME, returning that
 * service's reply.
 */
package nlk.dtservice.notifier;

import java.io.Serializable;

import nlk.dtservice.sendmail.MailMessage;
import nlk.dtservice.sendmail.SendMailService;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

// hands mail to the host's SendMailService
public class MailSender {

    public Serializable send(String to, String subject, String body) {
        PrivServer ps = PrivServer.getPrivServer();
        MailMessage msg = new MailMessage(ps.getSetting("mail.from"), to, subject, body);
        return ps.getService(SendMailService.SERVICE_NAME).requestToService(new ServiceRequest(SendMailService.SERVICE_NAME, msg, null), true);
    }
}
