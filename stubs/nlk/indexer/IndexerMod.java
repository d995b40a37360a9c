// Stand-in for the desktop client's indexer module: this server has no local files for it
// to watch, so it keeps its listeners and fires nothing.
package nlk.indexer;

import java.util.Vector;

import nlk.resio.CMapServerListener;

public class IndexerMod
{
  private static IndexerMod _indexerMod = new IndexerMod();
  private Vector _listeners = new Vector();

  public static IndexerMod getIndexerMod()
  {
    return _indexerMod;
  }

  public void addListener(CMapServerListener listener)
  {
    _listeners.add(listener);
  }
}
