/*
 * Index reply event; the caller fills the public _hits field after construction.
 */
package nlk.indexer;

import java.util.Vector;

import nlk.event.serviceRequest.ServiceRequestEvt;

public class IndexServiceReqRepEvt extends ServiceRequestEvt
{
  public Vector _hits;

  public IndexServiceReqRepEvt()
  {
    super(null);
  }

  public IndexServiceReqRepEvt(String function)
  {
    super(function);
  }
}
