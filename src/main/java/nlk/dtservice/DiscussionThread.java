/*
 * Lets a caller fetch one message of a thread by its id.
 */
package nlk.dtservice;

import nlk.dtservice.data.dt.DTMessage;

public interface DiscussionThread {

    DTMessage getMessage(String id);
}
