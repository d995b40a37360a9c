/*
 * Thrown when an index file cannot be read; it keeps the file's path.
 */
package nlk.indexer;

public class IndexCorruptEvt extends Exception
{
  private String _indexPath;

  public IndexCorruptEvt(String indexPath)
  {
    super("corrupt index " + indexPath);
    _indexPath = indexPath;
  }

  public String getIndexPath()
  {
    return _indexPath;
  }
}
