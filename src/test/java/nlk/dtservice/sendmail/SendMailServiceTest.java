/*
 * Starts the host and sends a MailMessage through the mail service twice. With the second
 * requestToService argument true, the reply is TRUE and the body token shows up in the maildir.
 * With false, the same message yields FALSE. A second test shows initService returning false when
 * the nameserver property names a host that cannot be resolved.
 */
package nlk.dtservice.sendmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import nlk.base.ObjectId;
import nlk.dtservice.DiscussionThreadServiceTest;
import nlk.resio.PrivServer;
import nlk.resio.ServiceHost;
import nlk.resio.ServiceRequest;

import org.junit.Test;

public class SendMailServiceTest
{
    @Test
    public void sendsLocalMailOnly() throws Exception
    {
        ServiceHost.start();
        SendMailService service = (SendMailService) PrivServer.getPrivServer().getService(SendMailService.SERVICE_NAME);
        String token = new ObjectId().toString();
        MailMessage msg = new MailMessage("threads@example.test", "dave@example.test", "Hi", token);
        assertEquals(Boolean.TRUE, service.requestToService(new ServiceRequest(SendMailService.SERVICE_NAME, msg, null), true));
        assertNotNull(DiscussionThreadServiceTest.mailWith(token));
        assertEquals(Boolean.FALSE, service.requestToService(new ServiceRequest(SendMailService.SERVICE_NAME, msg, null), false));
    }

    @Test
    public void unknownNameServerFailsInit()
    {
        // The property is cleared in finally, so later tests in the same JVM start with the
        // default nameserver even if the assertion fails.
        System.setProperty(SendMailService.DNS_SERVER_KEY, "no-such-nameserver");
        try
        {
            assertFalse(new SendMailService().initService());
        }
        finally
        {
            System.clearProperty(SendMailService.DNS_SERVER_KEY);
        }
    }
}
