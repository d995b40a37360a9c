/*
 * Queues outgoing mail on a thread pool once the service has been set up from the server's
 * settings. initService calls runService, which reads the "nameserver" setting, resolves it to an
 * IP address and calls init to build the pool and the SendMail sender. Only after that are local
 * requests accepted: each MailMessage is wrapped in a SendMailTask and run asynchronously.
 * stopService and restartService only toggle the flag that gates requests, and the pool and sender
 * stay in place.
 */
package nlk.dtservice.sendmail;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import nlk.dtservice.DiscussionThreadService;
import nlk.dtservice.utils.ThreadPool;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

public class SendMailService extends Service 
{
    public static final String SERVICE_NAME = "SendMailService";

    public static final String DNS_SERVER_KEY = "nameserver";

    private SendMail _sendMail;
    private boolean _running = false;
    /**
     * Static, so a failure in any instance makes initService fail for all of them; nothing here
     * ever sets it back to true.
     */
    private static boolean initStatus = true;
    private String _nameserver;
    private ThreadPool _pool;

    /**
     * Must run before sendMessage, and calling it again replaces the earlier pool and sender.
     */
    public void init(String nameserver, int min, int max)
    {
        _pool = new ThreadPool(min, max);
        _sendMail = new SendMail(nameserver);
    }

    SendMail getSendMail()
    {
        return _sendMail;
    }

    public void sendMessage(MailMessage msg) throws Exception
    {
        if (_pool == null || _sendMail == null) throw new Exception("Must call init(...) first");
        // A null message is dropped without error, so requestService still reports TRUE for it.
        if (msg != null)
        {
            SendMailTask cmd = new SendMailTask(this, msg);
            _pool.execute(cmd);
        }
    }

    public void runService(PrivServer ps) 
    {
        String nameserver;
        InetAddress addr;
        try
        {
            // If getSetting returns null, trim() throws here and the general catch below records
            // the failure.
            nameserver = ps.getSetting(DNS_SERVER_KEY).trim();
            // A blank setting skips setup without marking a failure, so initService can succeed
            // while every request still returns FALSE.
            if (nameserver != null && !nameserver.equals(""))
            {
                addr = InetAddress.getByName(nameserver);
                // SendMail receives the resolved address literal, not the host name.
                nameserver = addr.getHostAddress();
                _nameserver = nameserver;
                init(_nameserver, 0, 10);
                _running = true;
            }
        }
        catch (UnknownHostException e)
        {
            System.err.println("[SENDMAIL] Error: Must provide a valid name server");
            initStatus = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            initStatus = false;
        }
    }

    public void handleRequest(CommHelper comm, boolean isLocal)
    {
    }

    public Serializable requestService(ServiceRequest request, boolean isLocal)
    {

        Boolean value = Boolean.FALSE;

        // Remote requests, and requests made while stopped or before setup, are refused with
        // FALSE.
        if (_running && isLocal)
        {
            MailMessage msg = (MailMessage) request.getServiceParam();
            
            try
            {
                sendMessage(msg);
                // TRUE means the message was queued, not delivered; any delivery error happens
                // later on a pool thread.
                value = Boolean.TRUE;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return value;
    }

    public boolean stopService()
    {
        _running = false;
        return true;
    }

    public void restartService()
    {
        // Sets the flag even if setup never ran; sendMessage then throws and requestService
        // returns FALSE.
        _running = true;
    }

    public boolean initService()
    {
        boolean success = false;

        runService(PrivServer.getPrivServer());

        // Startup also requires DiscussionThreadService to have initialised successfully.
        if (DiscussionThreadService.getInitStatus() && initStatus)
        {
            success = true;
        }
        else
        {
            System.err.println("[SENDMAIL] Error: initService failed");
        }
        return success;
    }

    public boolean okToStopService()
    {
        return stopService();
    }

    public Serializable requestToService(Serializable serviceRequest, boolean isLocal) 
    {
      if(serviceRequest instanceof ServiceRequest)
      {
	  return requestService((ServiceRequest)serviceRequest, isLocal);
      }
      return null;
    }

    public String getServiceType() 
    {
	return null;
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public Hashtable getAttributes()
    {
        return null;
    }
}
