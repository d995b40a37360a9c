/*
 * A single daemon thread mails messages off the caller's path: notifyMessage queues a resource id,
 * resource info and message id, and run takes the items in order, loads the thread and message,
 * and sends the message to users in mode MESSAGE. The queue drains only after start is called.
 */
package nlk.dtservice;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTMessage;
import nlk.dtservice.notifier.Notifier;

// mails each posted message to the users of its thread in mode "message"
public class PerMessageNotifier extends Thread {

    private DiscussionThreadService _service;
    /**
     * Each item is an Object[3] holding resource id, resource info and message id, in that order.
     */
    private Vector _queue = new Vector();

    public PerMessageNotifier(DiscussionThreadService service) {
        super("PerMessageNotifier");
        _service = service;
        // As a daemon it does not keep the JVM running.
        setDaemon(true);
    }

    public synchronized void notifyMessage(ObjectId resourceId, ResourceInfo resInfo, String messageId) {
        _queue.add(new Object[] {resourceId, resInfo, messageId});
        // Wakes the worker if it is waiting on an empty queue.
        notify();
    }

    public void run() {
        while (true) {
            Object[] item;
            synchronized (this) {
                // Waits in a loop so a wake-up with nothing queued goes back to waiting.
                while (_queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Interruption ends the thread, and items still queued are not sent.
                        return;
                    }
                }
                // Taken from the front so mail goes out in posting order; the lock is released
                // before mailing, so notifyMessage is not held up.
                item = (Object[]) _queue.remove(0);
            }
            try {
                ResourceInfo resInfo = (ResourceInfo) item[1];
                DiscussionThread thread = _service._dtManager.getDiscussionThread((ObjectId) item[0], resInfo);
                // A removed thread or message sends nothing.
                DTMessage msg = thread == null ? null : thread.getMessage((String) item[2]);
                if (msg != null) {
                    Vector recipients = ((Notifier) thread).recipients(Notifier.MESSAGE);
                    for (int i = 0; i < recipients.size(); i++) {
                        _service._mailSender.send((String) recipients.elementAt(i), resInfo.getResourceName() + ": " + msg.getSubject(),
                                "From: " + msg.getAuthor() + "\n\n" + msg.getBody());
                    }
                }
            } catch (Exception e) {
                // A failure is printed and the loop continues with the next item.
                e.printStackTrace();
            }
        }
    }
}
