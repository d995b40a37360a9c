/*
 * Listens to host resource events and turns each one into a job on the service pool. Deletes
 * remove the entry, moves set the new project, and adds or changes re-read the resource and index
 * it. When a logical operation is attached, its destination takes the place of the event's ids.
 * After each job that applies, the index is marked changed and the rules for that resource and
 * condition are fired.
 */
package nlk.indexer;

import java.util.Hashtable;

import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.CMapServerListener;
import nlk.resio.PrivServer;
import nlk.resio.ResourceTable;

// Turns each resource event of the host into a job on the service's pool that updates the index
// and fires the rules of the resource.
public class IndexChangedListener implements CMapServerListener
{
  private IndexChangeService _ics;

  public IndexChangedListener(IndexChangeService ics)
  {
    _ics = ics;
    // Registers itself in CMIndex, so that getLocalResources can report missing resources through
    // it.
    CMIndex._listener = this;
  }

  public void resourceAdded(ObjectId parentId, ObjectId addedId, ObjectId projectId, Hashtable attrs)
  {
    addJob(addedId, projectId, attrs, "added");
  }

  public void resourceModified(ObjectId parentId, ObjectId cameFromId, ObjectId projectId, Hashtable attrs)
  {
    // The resource that is indexed is cameFromId, or the operation's destination when there is
    // one.
    addJob(cameFromId, projectId, attrs, "modified");
  }

  public void resourceDeleted(ObjectId parentId, ObjectId resourceId, ObjectId projectId, Hashtable attrs)
  {
    addJob(resourceId, projectId, attrs, "deleted");
  }

  public void resourceMoved(ObjectId srcParentId, ObjectId srcProjectId, ObjectId dstProjectId,
                            ObjectId resourceId, Hashtable attrs)
  {
    // Only the destination project is passed on; the source project and parent play no part.
    addJob(resourceId, dstProjectId, attrs, "moved");
  }

  public void reindexingComplete(ResourceTable rootTable)
  {
    // Reloads the saved index file, or rebuilds it when the file is missing or unreadable.
    CMIndex.init(false);
  }

  // the resource is taken from logical.operation.info when present
  private void addJob(ObjectId resourceId, ObjectId projectId, Hashtable attrs, final String condition)
  {
    LogicalOperationInfo op = attrs == null ? null : (LogicalOperationInfo) attrs.get("logical.operation.info");
    // Uses the destination resource and project of the logical operation when it is present.
    final ObjectId rid = op == null ? resourceId : op.getDestination().getResourceId();
    final ObjectId pid = op == null ? projectId : op.getDestination().getProjectId();
    IndexChangeService._pool.addJob(new Runnable()
    {
      public void run()
      {
        if (condition.equals("deleted"))
        {
          CMIndex.remove(rid);
        }
        else if (condition.equals("moved"))
        {
          CMIndex.move(rid, pid);
        }
        else
        {
          ResourceInfo info = PrivServer.getPrivServer().getResourceInfo(rid);
          if (info == null || CMIndex.isProject(info))
          {
            // A resource that is gone or is a project ends the job without marking a change or
            // firing rules.
            return;
          }
          CMIndex.add(info);
        }
        _ics.setIndexChanged();
        // The justification reads like "modified <id>" and ends up in the user's notice.
        _ics.handleCondition(rid, condition, new RuleJustification(condition + " " + rid));
      }
    });
  }
}
