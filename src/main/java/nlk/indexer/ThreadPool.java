/*
 * Pool of background jobs with a way to log its load.
 */
package nlk.indexer;

public interface ThreadPool
{
  void addJob(Runnable job);

  // logs the active, queued and done jobs
  void getStats();
}
