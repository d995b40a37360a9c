/*
 * A serializable reply for one soup modification request, which holds the sequence number given at
 * construction. Every public setter passes its argument, or null, to the private confirm. Because
 * of that, a null _result does not by itself show whether the request was confirmed; only
 * _confirmed tells. No method here sets _exception, so callers assign the public field directly.
 */
package nlk.soup.common;

import edu.uwf.exception.GenericXcp;

import java.io.Serializable;

import nlk.base.ExtVector;

// each set...Confirmation marks the modification confirmed and keeps its argument as the result
public class SoupModificationConfirmation implements Serializable
{
    public int _sequenceNumber;
    /**
     * Stays false until some setter runs. Calling a second setter keeps it true and overwrites
     * _result, so the last call wins.
     */
    public boolean _confirmed = false;
    public Object _result;
    public GenericXcp _exception;

    /**
     * The sequence number is stored as given and nothing here checks it.
     */
    public SoupModificationConfirmation(int sequenceNumber)
    {
        _sequenceNumber = sequenceNumber;
    }

    /**
     * The one place that changes state, so all the setters below behave the same way apart from
     * the value they store.
     */
    private void confirm(Object result)
    {
        _confirmed = true;
        _result = result;
    }

    public void setRenameSoupConfirmation() { confirm(null); }
    public void setModifySoupDescriptionConfirmation() { confirm(null); }
    public void setChangeSoupFilterTypeConfirmation() { confirm(null); }
    public void setJoinCmapConfirmation(SoupClientInfo info) { confirm(info); }
    public void setJoinCopiedCmapConfirmation() { confirm(null); }
    public void setWithdrawCmapConfirmation(ExtVector freed) { confirm(freed); }
    public void setAdjustPublishedClaimsConfirmation() { confirm(null); }
    public void setPublishClaimConfirmation() { confirm(null); }
    public void setUnpublishClaimConfirmation(SoupDTInfo freed) { confirm(freed); }
    public void setUnpublishCmapsClaimsConfirmation(ExtVector freed) { confirm(freed); }
    public void setSwitchPublishedPropositionConfirmation() { confirm(null); }
    public void setRemoveClaimConfirmation(SoupDTInfo freed) { confirm(freed); }
    public void setDeleteUserClaimConfirmation() { confirm(null); }
    public void setAddDiscussionThreadConfirmation() { confirm(null); }
    public void setRemoveDiscussionThreadConfirmation(SoupDTInfo removed) { confirm(removed); }
    public void setChangeNonMembersJoinPermissionConfirmation() { confirm(null); }
    public void setChangeAnonymousParticipationPermissionConfirmation() { confirm(null); }
    public void setChangeUserUnpublishClaimsPermissionConfirmation() { confirm(null); }
    public void setChangeRetainWithdrawnCmapsClaimsFlagConfirmation() { confirm(null); }
    public void setAddUserConfirmation() { confirm(null); }
    /**
     * The boolean is boxed with Boolean.valueOf so it fits the Object field. A reader must cast
     * _result back to Boolean.
     */
    public void setRemoveUserConfirmation(boolean removed) { confirm(Boolean.valueOf(removed)); }
    public void setChangeUserTypeConfirmation() { confirm(null); }
    /**
     * This overload and the next share a name and differ only in parameter type. The compiler
     * picks one from the argument's static type, so a bare null argument would not compile.
     */
    public void setGetModificationHistoryConfirmation(ExtVector lines) { confirm(lines); }
    public void setGetModificationHistoryConfirmation(SoupClientInfo info) { confirm(info); }
    public void setGetSoupClientInfoConfirmation(SoupClientInfo info) { confirm(info); }
    /**
     * The int is boxed into an Integer, so readers cast _result to Integer to get the day count.
     */
    public void setGetActualDaysUntilSoupExpiresConfirmation(int days) { confirm(new Integer(days)); }
    public void setCheckSoupStatusConfirmation() { confirm(null); }
}
