/*
 * Notification rule for one user, resource, condition and server. Two rules are equal exactly when
 * their text forms match, and the hash uses the same text, so RuleSet can find and remove
 * duplicates by value.
 */
package nlk.indexer;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.util.UserInfo;

// tells the user when the condition ("added", "modified", "deleted", "moved") befalls the resource
public class Rule implements Serializable
{
  private ObjectId _serverId;
  /**
   * Package-visible so that RuleSet.applyRules can match on it directly.
   */
  ObjectId _resourceId;
  String _condition;
  UserInfo _user;

  public Rule(ObjectId serverId, ObjectId resourceId, String condition, UserInfo user)
  {
    _serverId = serverId;
    _resourceId = resourceId;
    _condition = condition;
    _user = user;
  }

  public ObjectId getServerId()
  {
    return _serverId;
  }

  public boolean equals(Object o)
  {
    // Equality compares user, condition, resource and server through the toString text.
    return o instanceof Rule && toString().equals(o.toString());
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  public String toString()
  {
    return _user + ": " + _condition + " " + _resourceId + " on " + _serverId;
  }
}
