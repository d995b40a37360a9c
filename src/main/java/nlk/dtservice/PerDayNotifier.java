/*
 * Runs as a timer task: for each tracker holding pending ids it loads the thread, builds one text
 * digest and mails it to every DAILY recipient, then clears the tracker. A failure on one tracker
 * is printed and the loop moves on to the next.
 */
package nlk.dtservice;

import java.util.TimerTask;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTMessage;
import nlk.dtservice.notifier.MessageTracker;
import nlk.dtservice.notifier.Notifier;

// mails one digest of each tracked thread's messages to its users in mode "daily"
public class PerDayNotifier extends TimerTask {

    private DiscussionThreadService _service;

    public PerDayNotifier(DiscussionThreadService service) {
        _service = service;
    }

    public void run() {
        // getMessageTrackers returns a new Vector, so trackers created during the run do not
        // disturb this loop.
        Vector trackers = _service._trackerManager.getMessageTrackers();
        for (int t = 0; t < trackers.size(); t++) {
            MessageTracker tracker = (MessageTracker) trackers.elementAt(t);
            // A copy of the pending ids; a tracker with none is skipped and sends no mail.
            Vector ids = tracker.getMessageIds();
            if (ids.isEmpty()) {
                continue;
            }
            try {
                Vector path = _service._privServer.getResourceInfoPathToResource(tracker.getProjectId(), tracker.getResourceId());
                // The last element of the path is taken as the thread's own resource info.
                ResourceInfo resInfo = (ResourceInfo) path.lastElement();
                DiscussionThread thread = _service._dtManager.getDiscussionThread(tracker.getResourceId(), resInfo);
                if (thread != null) {
                    StringBuffer digest = new StringBuffer();
                    for (int i = 0; i < ids.size(); i++) {
                        // Messages that can no longer be found are left out of the digest.
                        DTMessage msg = thread.getMessage((String) ids.elementAt(i));
                        if (msg != null) {
                            // Each entry reads "author: subject", then the body, then a blank
                            // line.
                            digest.append(msg.getAuthor()).append(": ").append(msg.getSubject()).append("\n")
                                    .append(msg.getBody()).append("\n\n");
                        }
                    }
                    Vector recipients = ((Notifier) thread).recipients(Notifier.DAILY);
                    for (int i = 0; i < recipients.size(); i++) {
                        _service._mailSender.send((String) recipients.elementAt(i), "Daily digest: " + resInfo.getResourceName(), digest.toString());
                    }
                }
                // Cleared even when the thread no longer exists, so ids of a removed thread do not
                // pile up; an exception before this line leaves the ids for the next run.
                tracker.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
