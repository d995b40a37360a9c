/*
 * Answers word queries against the index. hits scores every entry, keeps the entries that contain
 * all the query words and whose project the accounts may read, sorts them by score and cuts the
 * list to max. submitLocal turns each hit into its ResourceInfo, and submitLocalXML turns it into
 * a hit element. init takes a snapshot of the index for repeated queries, and close returns to
 * fresh copies.
 */
package nlk.indexer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

// Queries of the local index: the resources that hold every word of the query, best score first,
// only those whose project the accounts may read.
public class CMQuery
{
  /**
   * By default a query word adds 2 when it is in the name and 1 when it is in the text.
   */
  private static final CMScore DEFAULT_SCORE = new CMScore(2, 1);
  /**
   * Snapshot set by init; while it is null, each query takes its own copy of the index.
   */
  private static Hashtable _index = null;

  public static void init()
  {
    // Changes made to the index after this call are not seen until init runs again.
    _index = CMIndex.entries();
  }

  public static void close()
  {
    _index = null;
  }

  // Object[] {ResourceInfo, Double score}, best first
  private static Vector hits(String query, int max, Vector accounts, CMScore score, boolean removeHidden)
  {
    Hashtable index = _index == null ? CMIndex.entries() : _index;
    if (score == null)
    {
      score = DEFAULT_SCORE;
    }
    if (accounts == null)
    {
      // With no accounts given, the query runs as a single guest account whose two values are both
      // "guest".
      accounts = new Vector();
      Vector guest = new Vector();
      guest.add("guest");
      guest.add("guest");
      accounts.add(guest);
    }
    Vector words = CMIndex.words(query);
    Vector hits = new Vector();
    // A query with no words yields no hits, because the loop condition stops it at once.
    for (Enumeration e = index.elements(); e.hasMoreElements() && !words.isEmpty();)
    {
      CMIndex.Entry entry = (CMIndex.Entry) e.nextElement();
      if (removeHidden && entry._hidden)
      {
        continue;
      }
      double total = 0;
      for (int i = 0; i < words.size() && total >= 0; i++)
      {
        boolean inName = entry._nameWords.contains(words.elementAt(i));
        boolean inText = entry._textWords.contains(words.elementAt(i));
        // A word that is in neither the name nor the text sets the total to -1 and ends the loop;
        // for example with weights 2 and 1, "solar" in name and text plus "power" in text only
        // gives 3+1=4.
        total = (inName || inText) ? total + (inName ? score._nameWeight : 0) + (inText ? score._textWeight : 0) : -1;
      }
      try
      {
        if (total >= 0)
        {
          // Throws ResioXcp when reading is denied; the catch below drops the entry.
          NewCmapACLManager.checkPermission(accounts, "read", entry._info.getCachedProjectId());
          hits.add(new Object[] {entry._info, new Double(total)});
        }
      }
      catch (ResioXcp x)
      {
      }
    }
    Collections.sort(hits, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        // Compares b to a, so the highest score comes first.
        return ((Double) ((Object[]) b)[1]).compareTo((Double) ((Object[]) a)[1]);
      }
    });
    if (hits.size() > max)
    {
      // Cuts the list to the best max hits.
      hits.setSize(max);
    }
    return hits;
  }

  public static Vector submitLocal(String query, Vector servers, int max, Vector accounts, CMScore score,
                                   boolean removeHidden)
  {
    Vector hits = hits(query, max, accounts, score, removeHidden);
    for (int i = 0; i < hits.size(); i++)
    {
      // Replaces each score pair with its ResourceInfo, keeping the order.
      hits.setElementAt(((Object[]) hits.elementAt(i))[0], i);
    }
    return hits;
  }

  public static Vector submitLocal(String query, Vector servers, int max, Vector accounts, CMScore score)
  {
    return submitLocal(query, servers, max, accounts, score, true);
  }

  // one <hit id=".." name=".." score=".."/> a hit
  public static Vector submitLocalXML(String query, Vector servers, int max, Vector accounts, CMScore score,
                                      boolean removeHidden)
  {
    Vector hits = hits(query, max, accounts, score, removeHidden);
    for (int i = 0; i < hits.size(); i++)
    {
      Object[] hit = (Object[]) hits.elementAt(i);
      ResourceInfo info = (ResourceInfo) hit[0];
      // & is escaped first, so the ampersands of the &lt; and &quot; added after it are not
      // escaped again.
      String name = info.getResourceName().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
      hits.setElementAt("<hit id=\"" + info.getResourceId() + "\" name=\"" + name + "\" score=\"" + hit[1] + "\"/>", i);
    }
    return hits;
  }
}
