/*
 * Checked exception that only wraps a cause.
 */
package nlk.indexer;

public class DataAccessException extends Exception
{
  public DataAccessException(Throwable cause)
  {
    super(cause);
  }
}
