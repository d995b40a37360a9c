/*
 * Holds one function of a soup request, with its sequence number and a table of named arguments.
 * Each getter reads the argument under its own name and casts it to the expected type. Object
 * getters return null when their argument is absent. The int and boolean getters unbox, so a
 * missing argument throws a NullPointerException, and a value of another type throws a
 * ClassCastException.
 */
package nlk.soup.common;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ExtVector;
import nlk.base.ObjectId;

// one function of a soup request; each getter reads the argument under its own name
public class SoupModification implements Serializable
{
    private String _function;
    private int _sequenceNumber;
    private Hashtable _args;

    public SoupModification(String function, int sequenceNumber, Hashtable args)
    {
        _function = function;
        _sequenceNumber = sequenceNumber;
        _args = args;
    }

    public String getServiceFunction()
    {
        return _function;
    }

    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public String getSoupName() { return (String)_args.get("soupName"); }
    public String getSoupDescription() { return (String)_args.get("soupDescription"); }
    public String getSoupFilter() { return (String)_args.get("soupFilter"); }
    public String getUserid() { return (String)_args.get("userid"); }
    public ObjectId getCmapResId() { return (ObjectId)_args.get("cmapResId"); }
    public SoupProposition getClaim() { return (SoupProposition)_args.get("claim"); }
    public SoupDTInfo getSoupDTInfo() { return (SoupDTInfo)_args.get("soupDTInfo"); }
    public ExtVector getPublishedUserClaims() { return (ExtVector)_args.get("publishedUserClaims"); }
    /**
     * Must be stored as an Integer; unboxing a missing value fails with a NullPointerException.
     */
    public int getDaysUntilSoupExpires() { return ((Integer)_args.get("daysUntilSoupExpires")).intValue(); }
    public int getSoupModificationHistoryIndex() { return ((Integer)_args.get("soupModificationHistoryIndex")).intValue(); }
    /**
     * Must be stored as a Boolean; the same rule applies as for the integer arguments.
     */
    public boolean getPermission() { return ((Boolean)_args.get("permission")).booleanValue(); }
    public boolean getIsPermanentMember() { return ((Boolean)_args.get("isPermanentMember")).booleanValue(); }
}
