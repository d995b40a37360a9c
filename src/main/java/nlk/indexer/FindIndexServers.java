/*
 * Singleton that records each host reported by server discovery, of any type and without repeats.
 * CMIndex.getISForServer asks it for the first host and falls back to a setting when the list is
 * empty.
 */
package nlk.indexer;

import java.util.Vector;

import nlk.serverManager.ServerListener;
import nlk.util.GeneralUtils;

// keeps the index server hosts that server discovery finds
public class FindIndexServers implements ServerListener
{
  private static FindIndexServers _instance = new FindIndexServers();
  private Vector _hosts = new Vector();

  public static FindIndexServers getInstance()
  {
    return _instance;
  }

  public void serverFound(String type, String host)
  {
    GeneralUtils.log(type + " server found: " + host, "ICS::FindIndexServers::serverFound:");
    // A host reported again, even under another type, is kept only once, at its first position.
    if (!_hosts.contains(host))
    {
      _hosts.add(host);
    }
  }

  // the first host found, or null
  public String getHost()
  {
    return _hosts.isEmpty() ? null : (String) _hosts.firstElement();
  }
}
