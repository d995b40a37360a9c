/*
 * Keeps the notification rules and the notices waiting for each user, and stores both in one file
 * as two serialized objects, rules first. applyRules appends a notice for every matching rule, and
 * getNotifications hands a user's notices over and removes them. Changes reach the file only
 * through writeRules, which addRule, removeRule and getNotifications call.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.util.GeneralUtils;
import nlk.util.UserInfo;

// The notification rules and the notices they gave, kept in a file.
public class RuleSet
{
  private String _file;
  private String _serverName;
  private Vector _rules = new Vector();
  private Hashtable _notifications = new Hashtable();

  public RuleSet(String file)
  {
    _file = file;
    if (new File(file).exists())
    {
      try
      {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        // Read in the same order that writeRules writes; if reading fails partway, whatever was
        // already read stays and the rest keeps its empty default.
        _rules = (Vector) in.readObject();
        _notifications = (Hashtable) in.readObject();
        in.close();
      }
      catch (Exception e)
      {
        GeneralUtils.log("rules unreadable: " + e, "ICS::RuleSet::<init>:");
      }
    }
  }

  public void setServerName(String serverName)
  {
    _serverName = serverName;
  }

  public synchronized void addRule(Rule r)
  {
    // Duplicates are found by Rule.equals, so a rule with the same text is not added twice.
    if (!_rules.contains(r))
    {
      _rules.add(r);
      writeRules();
    }
  }

  public synchronized void removeRule(Rule r)
  {
    if (_rules.remove(r))
    {
      writeRules();
    }
  }

  public synchronized void clearRules()
  {
    // Clears only memory; the file keeps the old rules until the next write.
    _rules.clear();
  }

  // true when a rule of that resource and condition fired: its user gets a notice
  public synchronized boolean applyRules(ObjectId rid, String condition, RuleJustification rj)
  {
    boolean fired = false;
    for (int i = 0; i < _rules.size(); i++)
    {
      Rule r = (Rule) _rules.elementAt(i);
      // Every rule for this resource and condition fires, so several users, or the same user
      // twice, can each get a notice.
      if (r._resourceId.equals(rid) && r._condition.equals(condition))
      {
        Vector notices = (Vector) _notifications.get(r._user);
        if (notices == null)
        {
          notices = new Vector();
          _notifications.put(r._user, notices);
        }
        // For example "modified X on S: modified X"; the server part is left out when no server
        // name is set.
        notices.add(condition + " " + rid + (_serverName == null ? "" : " on " + _serverName) + ": " + rj);
        fired = true;
      }
    }
    // Notices added here reach the file only at the next write.
    return fired;
  }

  // the user's notices, which are then cleared
  public synchronized Vector getNotifications(UserInfo user)
  {
    Vector notices = (Vector) _notifications.remove(user);
    if (notices == null)
    {
      return new Vector();
    }
    // Writes only when there were notices; otherwise a new empty vector is returned and nothing is
    // stored.
    writeRules();
    return notices;
  }

  public synchronized void writeRules()
  {
    try
    {
      // Overwrites the file in place; a failure is only printed.
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
      out.writeObject(_rules);
      out.writeObject(_notifications);
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public synchronized String toString()
  {
    // Gives "N rules" followed by one line for each rule.
    StringBuffer buf = new StringBuffer(_rules.size() + " rules");
    for (int i = 0; i < _rules.size(); i++)
    {
      buf.append("\n").append(_rules.elementAt(i));
    }
    return buf.toString();
  }
}
