// Stand-in for the host server's admin mailer: prints the status mail to stderr.
package nlk.util;

public class CmapMailer {

    public static void sendCmapServerStatusEmail(String subject, String body) {
        System.err.println("[STATUS MAIL] " + subject + "\n" + body);
    }
}
