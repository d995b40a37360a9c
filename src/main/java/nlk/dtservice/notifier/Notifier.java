/*
 * Names the three email notification modes and how a thread reports who gets mail.
 */
package nlk.dtservice.notifier;

import java.util.Vector;

public interface Notifier {

    String NONE = "none";
    String MESSAGE = "message";
    String DAILY = "daily";

    boolean shouldSendDailyDigest();

    // the email addresses of the users who chose that mode
    Vector recipients(String mode);
}
