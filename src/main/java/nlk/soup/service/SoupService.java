/*
 * Applies batches of edits and queries from clients to shared soups held in a SoupCache.
 * runService creates the cache and starts its save timer. requestToService then unwraps a
 * SoupServiceEvt, loads the target soup through checkSoupStatus, and runs each SoupModification in
 * order through a dispatch on its function name. Every modification gets its own confirmation
 * within one reply, carrying either its result or its exception, so one failure does not stop the
 * rest. After each modification, changed soups are flagged in the cache, and soups changed by
 * their owner are saved at once.
 */
package nlk.soup.service;

import edu.uwf.exception.GenericXcp;
import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.soup.SoupXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ServiceRequest;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;

public class SoupService extends Service
{
    public static final String SOUP_SERVICE_NAME = "Soup";
    /**
     * Gates every request. runService sets it and stopService clears it; restartService leaves it
     * unchanged.
     */
    private boolean _isServiceRunning = false;
    private PrivServer _server;
    private SoupCache _soupCache;

    /**
     * Returns true whenever runService completes, because runService sets the flag
     * unconditionally.
     */
    public boolean initService()
    {
        runService(PrivServer.getPrivServer());
        return _isServiceRunning;
    }

    public void runService(PrivServer ps)
    {
        _server = ps;
        _soupCache = new SoupCache(_server);
        // The timer started here is stopped in stopService; the cache must exist before any
        // request or stop call reaches it.
        _soupCache.startSaveSoupsTimer();
        _isServiceRunning = true;
    }

    /**
     * Does nothing, so after stopService the flag stays false and requests keep getting error 16
     * until runService runs again.
     */
    public void restartService()
    {
    }

    public boolean stopService()
    {
        // Requires runService to have run first, since the cache is only created there.
        _soupCache.stopSaveSoupsTimer();
        _isServiceRunning = false;
        return true;
    }

    public boolean okToStopService()
    {
        return stopService();
    }

    public void handleRequest(CommHelper client,  boolean isLocal) 
    {
    }

    public Serializable requestToService(Serializable serviceRequest,  boolean isLocal)
    {
        if (serviceRequest == null) throw new NullPointerException("serviceRequest");

        // Service-level problems are returned inside a reply event rather than thrown; code 16 is
        // used while the service is not running.
        if (!_isServiceRunning) return new SoupServiceRepEvt(null, new SoupXcp(16));

        if (serviceRequest instanceof ServiceRequest)
        {
            // A null parameter is not a SoupServiceEvt either, so it also gets error 17.
            ServiceRequestEvt requestEvt = (ServiceRequestEvt)((ServiceRequest)serviceRequest).getServiceParam();
            if (!(requestEvt instanceof SoupServiceEvt))
            {
                return new SoupServiceRepEvt(null, new SoupXcp(17));
            }
            SoupServiceEvt soupRequestEvt = (SoupServiceEvt)requestEvt;

            // The reply is tagged with the requesting module so it can be routed back.
            SoupServiceRepEvt soupRepEvt = new SoupServiceRepEvt(soupRequestEvt.getOwnerModule());

            ObjectId soupResId = soupRequestEvt.getSoupResId();
            SoupUser soupUser = soupRequestEvt.getSoupUser();
            Soup soup;
            try
            {
                // If the soup cannot be used, the exception is set on the reply itself and no
                // modification is processed.
                soup = checkSoupStatus(soupResId, soupUser);
            }
            catch (SoupXcp e)
            {
                soupRepEvt._exception = e;
                return soupRepEvt;
            }

            // Default map for the map-related functions; unpublish_claim and
            // unpublish_cmaps_claims prefer a map id carried by the modification itself.
            ObjectId cmapResId = soupRequestEvt.getCmapResId();

            ExtVector soupModificationVector = soupRequestEvt.getModifications();
            // Modifications run strictly in list order, so each one sees the effects of the
            // earlier ones in the same batch.
            for (int i = 0; i < soupModificationVector.size(); i++)
            {
                SoupModification modification = (SoupModification)soupModificationVector.elementAt(i);
                String serviceFunction = modification.getServiceFunction();

                // The confirmation is added before the function runs, so the client gets one per
                // sequence number even when the function throws.
                SoupModificationConfirmation confirmation = new SoupModificationConfirmation(modification.getSequenceNumber());
                soupRepEvt.addModificationConfirmation(confirmation);
 
                System.out.println("SoupService::requestToService: received " + serviceFunction + " request");
                try
                {
                    // String.matches must match the whole name. This covers rename_soup,
                    // modify_soup_description, add_user, remove_user, change_user_type and any
                    // name of the form change_..._permission or change_..._flag, such as
                    // change_retain_withdrawn_cmaps_claims_flag. change_filter_type and
                    // change_days_until_soup_expires do not match and are open to any user.
                    // Non-owners get error 22.
                    if (serviceFunction.matches("rename_soup|modify_soup_description|change_.*_(permission|flag)|(add|remove)_user|change_user_type")
                        && !soupUser.equals(soup.getSoupOwnerUser()))
                    {
                        throw new SoupXcp(22, serviceFunction);
                    }
                    if (serviceFunction.equals("rename_soup"))
                    {
                        renameSoup(soup, modification.getSoupName());
                        confirmation.setRenameSoupConfirmation();
                    }
                    else if (serviceFunction.equals("change_days_until_soup_expires"))
                    {
                        // Expiry is counted from the current time; this function sets no
                        // confirmation value.
                        soup.setSoupExpirationInfo(modification.getDaysUntilSoupExpires(), System.currentTimeMillis());
                    }
                    else if (serviceFunction.equals("modify_soup_description"))
                    {
                        modifySoupDescription(soup, modification.getSoupDescription());
                        confirmation.setModifySoupDescriptionConfirmation();
                    }
                    else if (serviceFunction.equals("change_filter_type"))
                    {
                        soup.changeSoupFilter(modification.getSoupFilter());
                        confirmation.setChangeSoupFilterTypeConfirmation();
                    }
                    else if (serviceFunction.equals("join_cmap"))
                    {
                        confirmation.setJoinCmapConfirmation(soup.joinCmap(soupUser, cmapResId));
                    }
                    else if (serviceFunction.equals("join_copied_cmap"))
                    {
                        soup.joinCopiedCmap(soupUser, cmapResId, modification.getPublishedUserClaims());
                        confirmation.setJoinCopiedCmapConfirmation();
                    }
                    else if (serviceFunction.equals("withdraw_cmap"))
                    {
                        confirmation.setWithdrawCmapConfirmation(soup.withdrawCmap(soupUser, cmapResId));
                    }
                    else if (serviceFunction.equals("adjust_published_soup_claims"))
                    {
                        soup.adjustPublishedClaims(soupUser, cmapResId, modification.getPublishedUserClaims());
                        confirmation.setAdjustPublishedClaimsConfirmation();
                    }
                    else if (serviceFunction.equals("publish_claim"))
                    {
                        soup.publishClaim(modification.getClaim(), soupUser, cmapResId);
                        confirmation.setPublishClaimConfirmation();
                    }
                    else if (serviceFunction.equals("unpublish_claim"))
                    {
                        SoupProposition claim = modification.getClaim();
                        SoupDTInfo confInfo;
                        ObjectId unpublishCmapId = modification.getCmapResId();
                        // A map id on the modification takes precedence over the request's map id.
                        if (unpublishCmapId != null)
                        {
                            confInfo = soup.unpublishClaim(claim, soupUser, unpublishCmapId);
                        }
                        else
                        {
                            confInfo = soup.unpublishClaim(claim, soupUser, cmapResId);
                        }
                        confirmation.setUnpublishClaimConfirmation(confInfo);
                    }
                    else if (serviceFunction.equals("unpublish_cmaps_claims"))
                    {
                        ObjectId unpublishCmapId = modification.getCmapResId();
                        ExtVector modifiedDTInfo;
                        // Same precedence as for unpublish_claim: the modification's map id wins
                        // when present.
                        if (unpublishCmapId != null)
                        {
                            modifiedDTInfo = soup.unpublishCmapsClaims(unpublishCmapId);
                        }
                        else
                        {
                            modifiedDTInfo = soup.unpublishCmapsClaims(cmapResId);
                        }
                        confirmation.setUnpublishCmapsClaimsConfirmation(modifiedDTInfo);
                    }
                    else if (serviceFunction.equals("switch_published_proposition"))
                    {
                        soup.switchPublishedProposition(modification.getClaim(), soupUser, cmapResId);
                        confirmation.setSwitchPublishedPropositionConfirmation();
                    }
                    else if (serviceFunction.equals("remove_claim"))
                    {
                        confirmation.setRemoveClaimConfirmation(soup.removeClaim(modification.getClaim(), soupUser));
                    }
                    else if (serviceFunction.equals("delete_user_claim"))
                    {
                        soup.deleteUserClaim(modification.getClaim(), soupUser, cmapResId);
                        confirmation.setDeleteUserClaimConfirmation();
                    }
                    else if (serviceFunction.equals("add_discussion_thread"))
                    {

                        soup.addDiscussionThread(
                                                 modification.getSoupDTInfo(),
                                                 modification.getClaim(),
                                                 soupUser);
                        confirmation.setAddDiscussionThreadConfirmation();
                    }
                    else if (serviceFunction.equals("remove_discussion_thread"))
                    {
                        confirmation.setRemoveDiscussionThreadConfirmation(soup.removeDiscussionThread(modification.getClaim(), soupUser));
                    }
                    else if (serviceFunction.equals("change_non_members_join_permission"))
                    {
                        soup.changeNonMemberJoinPermission(modification.getPermission());
                        confirmation.setChangeNonMembersJoinPermissionConfirmation();
                    }
                    else if (serviceFunction.equals("change_anonymous_participation_permission"))
                    {
                        soup.changeAnonymousParticipationPermission(modification.getPermission());
                        confirmation.setChangeAnonymousParticipationPermissionConfirmation();
                    }
                    else if (serviceFunction.equals("change_user_unpublish_claims_permission"))
                    {
                        soup.changeUserUnpublishClaimsPermission(modification.getPermission());
                        confirmation.setChangeUserUnpublishClaimsPermissionConfirmation();
                    }
                    else if (serviceFunction.equals("change_retain_withdrawn_cmaps_claims_flag"))
                    {
                        soup.changeRetainWithdrawnCmapsClaimsPermission(modification.getPermission());
                        confirmation.setChangeRetainWithdrawnCmapsClaimsFlagConfirmation();
                    }
                    else if (serviceFunction.equals("add_user"))
                    {
                        soup.addUser(modification.getUserid(), modification.getIsPermanentMember());
                        confirmation.setAddUserConfirmation();
                    }
                    else if (serviceFunction.equals("remove_user"))
                    {
                        confirmation.setRemoveUserConfirmation(soup.removeUser(modification.getUserid(), modification.getIsPermanentMember()));
                    }
                    else if (serviceFunction.equals("change_user_type"))
                    {
                        soup.changeUserType(modification.getUserid(), modification.getIsPermanentMember());
                        confirmation.setChangeUserTypeConfirmation();
                    }
                    else if (serviceFunction.equals("get_soup_modification_history"))
                    {
                        // The result can be a list or a SoupClientInfo; any other type leaves the
                        // confirmation without a history value.
                        Object obj = soup.getSoupModificationHistory(modification.getSoupModificationHistoryIndex(), soupUser);
                        if (obj instanceof ExtVector)
                        {
                            confirmation.setGetModificationHistoryConfirmation((ExtVector)obj);
                        }
                        else if (obj instanceof SoupClientInfo)
                        {
                            confirmation.setGetModificationHistoryConfirmation((SoupClientInfo)obj);
                        }
                    }
                    else if (serviceFunction.equals("get_soup_client_info"))
                    {
                        confirmation.setGetSoupClientInfoConfirmation(soup.getSoupClientInfo(soupUser));
                    }
                    else if (serviceFunction.equals("get_actual_days_until_soup_expires"))
                    {
                        confirmation.setGetActualDaysUntilSoupExpiresConfirmation(soup.getActualDaysUntilSoupExpires());
                    }
                    else if (serviceFunction.equals("check_soup_status"))
                    {
                        // Reaching this point means checkSoupStatus already passed, and that is
                        // the whole check.
                        confirmation.setCheckSoupStatusConfirmation();
                    }
                    else
                    {
                        // Unknown function names fail with code 18 and are recorded on their
                        // confirmation like any other error.
                        throw new SoupXcp(18, serviceFunction);
                    }

                    // Rename and description changes are not marked here, because they are written
                    // through the server and ProjectManager. Neither are the three read-only
                    // queries. Every other successful function is marked, including
                    // check_soup_status. A failed function throws before this point and never
                    // marks the soup.
                    if (!(serviceFunction.equals("rename_soup") ||
                          serviceFunction.equals("modify_soup_description") ||
                          serviceFunction.equals("get_soup_modification_history") ||
                          serviceFunction.equals("get_soup_client_info") ||
                          serviceFunction.equals("get_actual_days_until_soup_expires")))
                    {
                        _soupCache.setSoupModified(soupResId);
                    }

                    System.out.println("SoupService::requestToService: successfully handled " + serviceFunction + " request");
                }
                catch (Throwable t)
                {
                    // Runtime errors such as NullPointerException are wrapped in a SoupXcp, so
                    // every failed confirmation carries a GenericXcp.
                    GenericXcp soupXcp;
                    if (t instanceof GenericXcp)
                    {
                        soupXcp = (GenericXcp)t;
                    }
                    else
                    {
                        soupXcp = new SoupXcp(t);
                    }
                    System.out.println("SoupService::requestToService: exception occurred while handling " + serviceFunction + " request");
                    confirmation._exception = soupXcp;
                    soupXcp.printStackTrace();
                }

                // Runs after every modification, successful or not, whenever the requester owns
                // the soup; changes by other users are only flagged in the cache.
                if (soupUser.equals(soup.getSoupOwnerUser())) 
                {
                    _soupCache.saveSoup(soupResId);
                }
            }

            return soupRepEvt;
        }

        // Requests of any other type get no reply object.
        return null;
    }

    /**
     * Checks in order: cache accessibility (33), then a soup present (19), then expiry (13). The
     * owner can still reach an expired soup; everyone else gets error 13.
     */
    private Soup checkSoupStatus(ObjectId soupResId, SoupUser user) throws SoupXcp
    {
        if (_soupCache.isSoupAccessible(soupResId))
        {
            Soup soup = _soupCache.getSoup(soupResId);
            if (soup == null)
            {
               throw new SoupXcp(19);
            }
            if (!user.equals(soup.getSoupOwnerUser()) && soup.isSoupExpired())
            {
                throw new SoupXcp(13);
            }
            return soup;
        }
        else
        {
            throw new SoupXcp(33);
        }
    }

    /**
     * The null checks throw NullPointerException before the try, so requestToService wraps them in
     * a generic SoupXcp rather than code 24.
     */
    private void renameSoup(Soup soup, String newSoupName) throws SoupXcp
    {
        if (soup == null)
        {
            throw new NullPointerException("soup");
        }
        if (newSoupName == null)
        {
            throw new NullPointerException("soupName");
        }
        try
        {
            // The new name is set on the result of clone() and written through the server with
            // setResourceInfo; the history entry is added only after that call returns.
            ResourceInfo newSoupInfo = (ResourceInfo)soup.getResourceInfoRef().clone();
            newSoupInfo.setResourceName(newSoupName);
            _server.setResourceInfo(null, newSoupInfo.getResourceId(), newSoupInfo);
            soup.addSoupRenameToHistory(newSoupName);
        }
        catch (Exception e)
        {
            // Any failure while writing the new name is reported as code 24, with the cause
            // attached.
            throw new SoupXcp(24, e);
        }
    }

    /**
     * Changes the soup's own ResourceInfo in place, then syncs it through ProjectManager. There
     * are no checks or wrapping here, so errors reach the catch in requestToService.
     */
    private void modifySoupDescription(Soup soup, String newSoupDescription)
    {
        soup.getResourceInfoRef().setResourceDescription(newSoupDescription);
        ProjectManager.syncResourceInfo(soup.getResourceInfoRef());
    }


    public String getServiceType() {
      return null;
    }

    public String getServiceName()
    {
        return SOUP_SERVICE_NAME;
    }

    public Hashtable getAttributes() {
        return null;
    }
}
