/*
 * Looks up the recipient domain's MX records through JNDI's DNS provider at the configured
 * nameserver, connects to the preferred exchanger on port 25 and speaks plain SMTP. Each command
 * is written with CRLF and must get a 2xx or 3xx reply, otherwise IOException ends the send. The
 * socket is closed whether or not the send succeeds.
 */
package nlk.dtservice.sendmail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

// Delivers a message to the mail exchanger of the recipient's domain over SMTP.
public class SendMail
{
    private String _nameserver;

    public SendMail(String nameserver)
    {
        _nameserver = nameserver;
    }

    public void send(MailMessage msg) throws IOException, NamingException
    {
        String to = msg.getTo();
        // The domain is the text after the first '@'; with no '@', indexOf gives -1 and the whole
        // address is used.
        Socket socket = new Socket(findMailExchanger(to.substring(to.indexOf('@') + 1)), 25);
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // Reads the server's greeting before any command is sent.
            reply(in);
            command(in, out, "HELO " + InetAddress.getLocalHost().getHostName());
            command(in, out, "MAIL FROM:<" + msg.getFrom() + ">");
            command(in, out, "RCPT TO:<" + to + ">");
            // DATA is answered with a 3xx reply, which reply accepts.
            command(in, out, "DATA");
            // Line ends become CRLF and a leading '.' is doubled, so ".x" is sent as "..x" and no
            // body line can end the data early.
            String body = msg.getBody().replaceAll("\r?\n", "\r\n").replaceAll("(?m)^\\.", "..");
            // Headers, a blank line, the body, then "\r\n." which command completes with CRLF to
            // form the end-of-data marker.
            command(in, out, "From: " + msg.getFrom() + "\r\nTo: " + to + "\r\nSubject: " + msg.getSubject()
                    + "\r\n\r\n" + body + "\r\n.");
            command(in, out, "QUIT");
        }
        finally
        {
            socket.close();
        }
    }

    // the exchanger of lowest preference
    private String findMailExchanger(String domain) throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        // The nameserver given to the constructor is queried directly.
        env.put(Context.PROVIDER_URL, "dns://" + _nameserver);
        DirContext ctx = new InitialDirContext(env);
        Attribute mx = ctx.getAttributes(domain, new String[] {"MX"}).get("MX");
        ctx.close();
        if (mx == null)
        {
            throw new NamingException("no MX for " + domain);
        }
        String best = null;
        int bestPreference = Integer.MAX_VALUE;
        for (NamingEnumeration e = mx.getAll(); e.hasMore();)
        {
            // A record such as "10 mx.host." splits into preference 10 and the host; the strict
            // comparison keeps the first of equal preferences.
            String[] record = ((String) e.next()).trim().split("\\s+");
            if (Integer.parseInt(record[0]) < bestPreference)
            {
                bestPreference = Integer.parseInt(record[0]);
                best = record[1];
            }
        }
        // Drops the trailing dot of the absolute DNS name before it is used as a socket host.
        return best.endsWith(".") ? best.substring(0, best.length() - 1) : best;
    }

    private void command(BufferedReader in, Writer out, String line) throws IOException
    {
        out.write(line + "\r\n");
        out.flush();
        reply(in);
    }

    // reads a whole reply; fails unless it is 2xx or 3xx
    private void reply(BufferedReader in) throws IOException
    {
        String line;
        do
        {
            line = in.readLine();
            if (line == null)
            {
                throw new IOException("connection closed");
            }
        }
        while (line.length() > 3 && line.charAt(3) == '-');
        // Only the first digit of the final line decides success.
        if (line.charAt(0) != '2' && line.charAt(0) != '3')
        {
            throw new IOException("SMTP: " + line);
        }
    }
}
