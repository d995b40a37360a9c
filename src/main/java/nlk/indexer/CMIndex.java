/*
 * Keeps a full-text index of every host resource that is not a project. Each entry holds the
 * resource's info, the words of its name, the words of its description and tag-stripped content,
 * and a hidden flag. init loads the serialized table from disk or rebuilds it from the host's
 * resource table. After that, add, remove and move keep the table up to date and write the whole
 * table back after every change. CMQuery and IndexStatistics read the same Entry objects, and
 * missing resources are handed to the listener to be queued.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.IndexServer.ISClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.PrivServer;
import nlk.util.GeneralUtils;

// The index of every host resource but projects: its info, the words of its name and of its
// description and text content, and whether it is hidden. Kept in _indexFileName.
public class CMIndex
{
  /**
   * Lies under the host's working directory; the field is public and static, so it can be changed
   * before init runs.
   */
  public static String _indexFileName = PrivServer.getWorkingDirectory() + File.separator + "index"
      + File.separator + "cmindex.ser";
  /**
   * Holds the epoch until writeTime sets it.
   */
  public static Date _lastUpdate = new Date(0);
  public static boolean _removeHiddenBeforeSend = true;
  public static IndexServerFeed _isf = null;
  /**
   * Set by the IndexChangedListener constructor; getLocalResources needs it to be set before it is
   * called.
   */
  static IndexChangedListener _listener;

  /**
   * Maps a resource id to its Entry. init replaces the whole table; add, remove and move change it
   * in place.
   */
  private static Hashtable _entries = new Hashtable();

  /**
   * Serializable because the whole table is written as one object, and IndexStatistics reads that
   * file back.
   */
  static class Entry implements Serializable
  {
    ResourceInfo _info;
    Vector _nameWords;
    Vector _textWords;
    boolean _hidden;
  }

  public static String getIndexFileName()
  {
    return _indexFileName;
  }

  // the update-time file beside the index
  public static void writeTime(Date time)
  {
    _lastUpdate = time;
    try
    {
      // Creates the index directory first, so that writing the file beside it cannot fail for a
      // missing folder.
      new File(_indexFileName).getParentFile().mkdirs();
      FileWriter out = new FileWriter(new File(new File(_indexFileName).getParent(), "updatetime"));
      // Written as milliseconds since the epoch in decimal text.
      out.write(Long.toString(time.getTime()));
      out.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  // loads the index file, or rebuilds the index from the host's table
  public static void init(boolean reset)
  {
    String SRMN = "ICS::CMIndex::init:";
    boolean loaded = false;
    // reset set to true skips the file and forces a rebuild.
    if (!reset && new File(_indexFileName).exists())
    {
      try
      {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(_indexFileName));
        _entries = (Hashtable) in.readObject();
        in.close();
        loaded = true;
      }
      catch (Exception e)
      {
        // A bad or unreadable file is not fatal: loaded stays false and the index is rebuilt
        // below.
        GeneralUtils.log("index unreadable, rebuilding: " + e, SRMN);
      }
    }
    if (!loaded)
    {
      // Built in a local table and swapped in only when complete, so readers never see a
      // half-built index.
      Hashtable entries = new Hashtable();
      for (Enumeration e = PrivServer.getPrivServer().getResourceTable().elements(); e.hasMoreElements();)
      {
        ResourceInfo info = (ResourceInfo) e.nextElement();
        if (!isProject(info))
        {
          entries.put(info.getResourceId(), entry(info));
        }
      }
      _entries = entries;
      save();
    }
    GeneralUtils.log(_entries.size() + " resources in the index", SRMN);
    // Tells the service that indexing is done, if the service exists.
    if (IndexChangeService.getIndexChangeService() != null)
    {
      IndexChangeService.getIndexChangeService().indexerFinished();
    }
  }

  static boolean isProject(ResourceInfo info)
  {
    // A resource counts as a project when its MIME major type is exactly "x-nlk-project".
    return info.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project");
  }

  static Vector words(String text)
  {
    Vector words = new Vector();
    // Lower-cases the text and splits it on runs of anything but letters and digits; for example
    // "Solar-Power 2" gives solar, power, 2.
    String[] parts = text.toLowerCase().split("[^\\p{L}\\p{N}]+");
    for (int i = 0; i < parts.length; i++)
    {
      // Drops the empty first part that a leading separator leaves, for example the one in
      // ".notes".
      if (parts[i].length() > 0)
      {
        words.add(parts[i]);
      }
    }
    return words;
  }

  private static Entry entry(ResourceInfo info)
  {
    Entry entry = new Entry();
    entry._info = info;
    // A name starting with a dot marks the resource as hidden.
    entry._hidden = info.getResourceName().startsWith(".");
    entry._nameWords = words(info.getResourceName());
    byte[] content = PrivServer.getPrivServer().getResourceContent(info.getResourceId());
    // Content is decoded with the platform charset, and each tag is replaced by a space so that
    // the words on either side stay apart; for example "a<b>c" gives the words a and c.
    String text = content == null ? "" : new String(content).replaceAll("<[^>]*>", " ");
    String description = info.getResourceDescription();
    // A null description counts as empty, so only the content words remain.
    entry._textWords = words((description == null ? "" : description) + " " + text);
    return entry;
  }

  private static synchronized void save()
  {
    try
    {
      // written aside, then moved in place, so that a reader never meets half an index
      File tmp = new File(_indexFileName + ".tmp");
      tmp.getParentFile().mkdirs();
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
      out.writeObject(_entries);
      out.close();
      // If the move fails, including on a file system that cannot move atomically, the stack trace
      // is printed and the old file stays.
      Files.move(tmp.toPath(), Paths.get(_indexFileName), StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public static void add(ResourceInfo info)
  {
    // Replaces any earlier entry for the same id and rebuilds its words from the current content.
    _entries.put(info.getResourceId(), entry(info));
    save();
  }

  public static void remove(ObjectId resourceId)
  {
    // Writes the file only when an entry was actually removed.
    if (_entries.remove(resourceId) != null)
    {
      save();
    }
  }

  public static void move(ObjectId resourceId, ObjectId dstProjectId)
  {
    Entry entry = (Entry) _entries.get(resourceId);
    if (entry != null)
    {
      // Changes the stored info object itself, which clones from entries() share.
      entry._info.setCachedProjectId(dstProjectId);
      save();
    }
  }

  static boolean contains(ObjectId resourceId)
  {
    return _entries.containsKey(resourceId);
  }

  // a copy of the index for a query
  static Hashtable entries()
  {
    // The clone is shallow: the table is new, but its Entry objects are shared with the index.
    return (Hashtable) _entries.clone();
  }

  // the host's resources of the folder (null: all) that the index lacks, each handed to the listener
  public static Vector getLocalResources(ObjectId folder)
  {
    Vector missing = new Vector();
    for (Enumeration e = PrivServer.getPrivServer().getResourceTable().elements(); e.hasMoreElements();)
    {
      ResourceInfo info = (ResourceInfo) e.nextElement();
      // A null folder matches every folder; projects and resources already indexed are skipped.
      if (!isProject(info) && !contains(info.getResourceId())
          && (folder == null || folder.equals(info.getCachedProjectId())))
      {
        missing.add(info);
        // Reports the resource as added, with its cached project as both parent and project, which
        // queues an indexing job.
        _listener.resourceAdded(info.getCachedProjectId(), info.getResourceId(), info.getCachedProjectId(), null);
      }
    }
    return missing;
  }

  public static void dumpIndex()
  {
    Hashtable index = new Hashtable();
    for (Enumeration e = _entries.elements(); e.hasMoreElements();)
    {
      Entry entry = (Entry) e.nextElement();
      // Name and text words are merged, and each id is listed once per word even when the word
      // occurs in both.
      Vector words = new Vector(entry._nameWords);
      words.addAll(entry._textWords);
      for (int i = 0; i < words.size(); i++)
      {
        Vector ids = (Vector) index.get(words.elementAt(i));
        if (ids == null)
        {
          ids = new Vector();
          index.put(words.elementAt(i), ids);
        }
        if (!ids.contains(entry._info.getResourceId()))
        {
          ids.add(entry._info.getResourceId());
        }
      }
    }
    // Words come out in the hashtable's own order, not sorted.
    for (Enumeration e = index.keys(); e.hasMoreElements();)
    {
      Object word = e.nextElement();
      GeneralUtils.log(word + " -> " + index.get(word), "ICS::CMIndex::dumpIndex:");
    }
  }

  public static void dumpTable()
  {
    for (Enumeration e = _entries.elements(); e.hasMoreElements();)
    {
      Entry entry = (Entry) e.nextElement();
      GeneralUtils.log(entry._info.getResourceId() + " " + entry._info.getResourceName() + " ("
          + entry._info.getResourceMIMETypeRef() + ") project " + entry._info.getCachedProjectId()
          + (entry._hidden ? " hidden" : ""), "ICS::CMIndex::dumpTable:");
    }
  }

  // the index server that discovery found, else the one of setting "indexserver"
  public static ISClient getISForServer()
  {
    String host = FindIndexServers.getInstance().getHost();
    // Falls back to the "indexserver" setting only when discovery has found no host.
    return new ISClient(host != null ? host : PrivServer.getPrivServer().getSetting("indexserver"));
  }
}
