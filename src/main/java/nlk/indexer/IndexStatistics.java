/*
 * Reads an index file on its own and counts the resources, the words (repeats included) and the
 * distinct words. Hidden entries are left out on request, and the report formats the three counts.
 */
package nlk.indexer;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

// counts what the index file holds
public class IndexStatistics
{
  private String _indexFile;
  private int _resources;
  private int _words;
  private HashSet _distinct = new HashSet();

  public IndexStatistics(String indexFile)
  {
    _indexFile = indexFile;
  }

  public void gatherStatistics(boolean removeHidden) throws IndexCorruptEvt
  {
    Hashtable entries;
    try
    {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(_indexFile));
      entries = (Hashtable) in.readObject();
      in.close();
    }
    catch (Exception e)
    {
      // Any read failure, including a missing file or wrong content, is reported only as a corrupt
      // index.
      throw new IndexCorruptEvt(_indexFile);
    }
    for (Enumeration e = entries.elements(); e.hasMoreElements();)
    {
      CMIndex.Entry entry = (CMIndex.Entry) e.nextElement();
      if (!(removeHidden && entry._hidden))
      {
        // The counters are not reset, so a second call adds its counts to those of the first.
        _resources++;
        // Counts repeats: name words [a, b] and text words [b, c] add 4 here but only 3 distinct
        // words.
        _words += entry._nameWords.size() + entry._textWords.size();
        _distinct.addAll(entry._nameWords);
        _distinct.addAll(entry._textWords);
      }
    }
  }

  public String report()
  {
    return "resources: " + _resources + ", distinct words: " + _distinct.size() + ", words: " + _words;
  }
}
