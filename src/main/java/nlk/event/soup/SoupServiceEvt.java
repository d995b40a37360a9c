/*
 * Request event that carries one user's list of soup modifications, with the soup and cmap
 * resource ids they apply to and the module that issued the request. The function name given to
 * the parent is null, and the object only stores and returns these values.
 */
package nlk.event.soup;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.soup.common.SoupUser;

// a user's modifications of one soup, made from one cmap
public class SoupServiceEvt extends ServiceRequestEvt
{
    /**
     * Transient, so this is null in a copy that was serialized and read back.
     */
    private transient Object _ownerModule;
    private ObjectId _soupResId;
    private ObjectId _cmapResId;
    private SoupUser _soupUser;
    private ExtVector _modifications;

    public SoupServiceEvt(Object ownerModule, ObjectId soupResId, ObjectId cmapResId, SoupUser soupUser, ExtVector modifications)
    {
        // Null function name: what to do is carried by each modification in the list.
        super(null);
        _ownerModule = ownerModule;
        _soupResId = soupResId;
        _cmapResId = cmapResId;
        _soupUser = soupUser;
        _modifications = modifications;
    }

    public Object getOwnerModule() { return _ownerModule; }
    public ObjectId getSoupResId() { return _soupResId; }
    public ObjectId getCmapResId() { return _cmapResId; }
    public SoupUser getSoupUser() { return _soupUser; }
    public ExtVector getModifications() { return _modifications; }
}
