/*
 * Builds the reply to a DTServiceRequestEvt under the same function name and lets the service
 * attach a failure to it.
 */
package nlk.dtservice.event;

import edu.uwf.exception.GenericXcp;

import nlk.event.serviceRequest.ServiceRequestEvt;

// the reply: the result is under "result"
public class DTServiceRequestRepEvt extends ServiceRequestEvt {

    public DTServiceRequestRepEvt(DTServiceRequestEvt request) {
        super(request.getServiceFunction());
    }

    public void setException(GenericXcp exception) {
        _exception = exception;
    }
}
