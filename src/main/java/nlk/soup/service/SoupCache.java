/*
 * getSoup deserializes a soup from the PrivServer content the first time it is asked for and keeps
 * the object in a Hashtable keyed by resource id. Callers record changes with setSoupModified.
 * saveSoup serializes the cached object back through saveResource and takes the id off the
 * modified list only when the save succeeds, so a failed soup is tried again on the next timer
 * run. All shared state is guarded by the cache's own monitor. stopSaveSoupsTimer needs a prior
 * startSaveSoupsTimer, because _timer is null until then.
 */
package nlk.soup.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.resio.PrivServer;

// The soups read from the host; the modified ones are written back by saveSoup or the timer.
public class SoupCache
{
    /**
     * 5 * 60 * 1000 = 300000 ms. It is both the delay before the first save and the gap between
     * later saves.
     */
    private static final long SAVE_PERIOD = 5 * 60 * 1000;

    private PrivServer _server;
    private Hashtable _soups = new Hashtable();
    private Vector _modified = new Vector();
    private Timer _timer;

    public SoupCache(PrivServer server)
    {
        _server = server;
    }

    public boolean isSoupAccessible(ObjectId soupResId)
    {
        return _server.getResourceInfo(soupResId) != null;
    }

    // null when the host's content is no soup
    public synchronized Soup getSoup(ObjectId soupResId)
    {
        Soup soup = (Soup)_soups.get(soupResId);
        // A failed read caches nothing, so every later call for the same id reads the host again
        // and prints again.
        if (soup == null)
        {
            try
            {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(_server.getResourceContent(soupResId)));
                soup = (Soup)in.readObject();
                _soups.put(soupResId, soup);
            }
            catch (Exception e)
            {
                System.out.println("SoupCache: soup " + soupResId + " unreadable: " + e);
            }
        }
        return soup;
    }

    public synchronized void setSoupModified(ObjectId soupResId)
    {
        if (!_modified.contains(soupResId))
        {
            _modified.add(soupResId);
        }
    }

    public synchronized void saveSoup(ObjectId soupResId)
    {
        Soup soup = (Soup)_soups.get(soupResId);
        ResourceInfo info = _server.getResourceInfo(soupResId);
        // A soup marked modified but never loaded, or whose resource info is gone, returns here
        // without saving and so stays in _modified.
        if (soup == null || info == null)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(soup);
            out.close();
            _server.saveResource(info.getCachedProjectId(), info, bytes.toByteArray());
            _modified.remove(soupResId);
        }
        catch (Exception e)
        {
            System.out.println("SoupCache: saving soup " + soupResId + " failed: " + e);
        }
    }

    public synchronized void startSaveSoupsTimer()
    {
        // true makes the timer thread a daemon, so the pending saves do not keep the JVM alive at
        // exit.
        _timer = new Timer(true);
        _timer.schedule(new TimerTask()
        {
            public void run()
            {
                saveModifiedSoups();
            }
        }, SAVE_PERIOD, SAVE_PERIOD);
    }

    public synchronized void stopSaveSoupsTimer()
    {
        _timer.cancel();
    }

    synchronized void saveModifiedSoups()
    {
        // Iterates over a copy because saveSoup removes ids from _modified during the loop. The
        // nested synchronized call is allowed because the monitor is reentrant.
        Vector modified = new Vector(_modified);
        for (int i = 0; i < modified.size(); i++)
        {
            saveSoup((ObjectId)modified.elementAt(i));
        }
    }
}
