/*
 * Walks a resource table and reports each non-project resource that the index lacks to the
 * listener, which queues it for indexing. Runtime failures during the walk come back as the
 * checked DataAccessException.
 */
package nlk.indexer;

import java.util.Enumeration;

import nlk.base.ResourceInfo;
import nlk.resio.ResourceTable;

// hands each resource of the table that the index lacks to the listener
public class CheckConsistency
{
  private IndexChangedListener _icl;
  private ResourceTable _table;

  public CheckConsistency(IndexChangedListener icl, ResourceTable table, boolean remote)
  {
    _icl = icl;
    _table = table;
  }

  public void checkResourceTable() throws DataAccessException
  {
    try
    {
      for (Enumeration e = _table.elements(); e.hasMoreElements();)
      {
        ResourceInfo info = (ResourceInfo) e.nextElement();
        if (!CMIndex.isProject(info) && !CMIndex.contains(info.getResourceId()))
        {
          // Uses the cached project as both parent and project, the same form as
          // CMIndex.getLocalResources.
          _icl.resourceAdded(info.getCachedProjectId(), info.getResourceId(), info.getCachedProjectId(), null);
        }
      }
    }
    catch (RuntimeException e)
    {
      throw new DataAccessException(e);
    }
  }
}
