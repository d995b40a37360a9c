/*
 * Thread pool with a pool size from min to max; jobs wait in an unbounded queue.
 */
package nlk.dtservice.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool extends ThreadPoolExecutor {

    public ThreadPool(int min, int max) {
        // Threads above min that stay idle for 60 seconds end.
        super(min, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }
}
