/*
 * Index request event that carries a function name, a query string and optional score weights.
 */
package nlk.indexer;

import nlk.event.serviceRequest.ServiceRequestEvt;

public class IndexServiceReqEvt extends ServiceRequestEvt
{
  private String _query;
  private CMScore _cms;

  public IndexServiceReqEvt(String function, String query, CMScore cms)
  {
    super(function);
    _query = query;
    _cms = cms;
  }

  public String getQueryStr()
  {
    return _query;
  }

  public CMScore getCms()
  {
    return _cms;
  }
}
