/*
 * Implements the job pool over a ThreadPoolExecutor whose sizes come from properties; jobs run in
 * order of arrival on an unbounded queue. getStats logs the executor's counts under the pool name.
 */
package nlk.indexer;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nlk.util.GeneralUtils;

// properties: maxThreads, minThreads, name
public class ThreadPoolImpl implements ThreadPool
{
  private String _name;
  private ThreadPoolExecutor _executor;

  public ThreadPoolImpl(Properties props)
  {
    _name = props.getProperty("name");
    // A missing or non-numeric minThreads or maxThreads makes parseInt throw a
    // NumberFormatException, so the pool is not built.
    _executor = new ThreadPoolExecutor(Integer.parseInt(props.getProperty("minThreads")),
        Integer.parseInt(props.getProperty("maxThreads")), 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
  }

  public void addJob(Runnable job)
  {
    _executor.execute(job);
  }

  public void getStats()
  {
    // The executor gives these counts as approximations that can be out of date by the time they
    // are logged.
    GeneralUtils.log("active " + _executor.getActiveCount() + ", queued " + _executor.getQueue().size()
        + ", done " + _executor.getCompletedTaskCount(), "ICS::ThreadPoolImpl(" + _name + ")::getStats:");
  }
}
