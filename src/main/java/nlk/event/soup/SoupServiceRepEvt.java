/*
 * Reply event whose confirmations vector starts empty and grows through
 * addModificationConfirmation. A second constructor also records a soup exception.
 */
package nlk.event.soup;

import nlk.base.ExtVector;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.soup.SoupXcp;
import nlk.soup.common.SoupModificationConfirmation;

// the reply: the confirmations, in order, are under "confirmations"
public class SoupServiceRepEvt extends ServiceRequestEvt
{
    public SoupServiceRepEvt(Object ownerModule)
    {
        super(null);
        // Created here, so the cast in addModificationConfirmation always finds an ExtVector under
        // this key.
        put("confirmations", new ExtVector());
    }

    public SoupServiceRepEvt(Object ownerModule, SoupXcp exception)
    {
        this(ownerModule);
        // Sets the parent's exception field once the empty confirmations list exists.
        _exception = exception;
    }

    public void addModificationConfirmation(SoupModificationConfirmation confirmation)
    {
        ((ExtVector)get("confirmations")).add(confirmation);
    }
}
