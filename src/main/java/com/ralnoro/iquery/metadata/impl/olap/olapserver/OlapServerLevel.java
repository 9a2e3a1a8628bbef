/*
 * Wraps a server level, reading its unique name and members from the server and wrapping each
 * member in a new OlapServerMember. The owning model dimension and hierarchy are plain fields
 * filled by callers, and OlapServerHierarchy.getLevels sets only the hierarchy; nothing here
 * derives one from the other. Server failures become MetadataException.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;

/**
 * A level as the OLAP server describes it, with the model's dimension and hierarchy it
 * belongs to.
 */
public class OlapServerLevel {

    private final LevelInterface _level;
    /**
     * Null until setOwningDimension is called; OlapServerHierarchy does not set it.
     */
    private Dimension _owningDimension;
    private Hierarchy _owningHierarchy;

    public OlapServerLevel(LevelInterface level) {
        _level = level;
    }

    public String getLevelUniqueName() throws MetadataException {
        try {
            return _level.getUniqueName();
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
    }

    public void setOwningDimension(Dimension dimension) {
        _owningDimension = dimension;
    }

    public Dimension getOwningDimension() {
        return _owningDimension;
    }

    public void setOwningHierarchy(Hierarchy hierarchy) {
        _owningHierarchy = hierarchy;
    }

    public Hierarchy getOwningHierarchy() {
        return _owningHierarchy;
    }

    /** The level's members (OlapServerMember). */
    public List getMembers() throws MetadataException {
        List out = new ArrayList();
        try {
            // Members are fetched from the server on every call, and a null array yields an empty
            // list; the new wrappers carry no owning dimension or hierarchy.
            MemberInterface[] members = _level.getMembers();
            for (int i = 0; members != null && i < members.length; i++) {
                out.add(new OlapServerMember(members[i]));
            }
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
        return out;
    }
}
