/*
 * Pairs the resource id of a discussion thread with its name.
 */
package nlk.soup.common;

import java.io.Serializable;

import nlk.base.ObjectId;

// the discussion thread on a claim
public class SoupDTInfo implements Serializable
{
    public ObjectId _dtResourceId;
    public String _name;

    public SoupDTInfo(ObjectId dtResourceId, String name)
    {
        _dtResourceId = dtResourceId;
        _name = name;
    }
}
