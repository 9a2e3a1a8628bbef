/*
 * Wraps a server hierarchy and links it to a model Hierarchy set through setOwningHierarchy.
 * getLevels wraps each server level in a new OlapServerLevel and passes that owning hierarchy on,
 * so the owner must be set before getLevels is called if the levels are to carry it.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;

/**
 * A hierarchy as the OLAP server describes it, with the model's hierarchy it stands for when
 * one has been set.
 */
public class OlapServerHierarchy {

    private final HierarchyInterface _hierarchy;
    /**
     * Null until setOwningHierarchy is called; levels built while it is null get a null owner.
     */
    private Hierarchy _owningHierarchy;

    public OlapServerHierarchy(HierarchyInterface hierarchy) {
        _hierarchy = hierarchy;
    }

    /** The hierarchy's levels (OlapServerLevel). */
    public List getLevels() throws MetadataException {
        List out = new ArrayList();
        try {
            LevelInterface[] levels = _hierarchy.getLevels();
            for (int i = 0; levels != null && i < levels.length; i++) {
                OlapServerLevel level = new OlapServerLevel(levels[i]);
                // Copies the current owner, so a later setOwningHierarchy does not reach levels
                // already returned.
                level.setOwningHierarchy(_owningHierarchy);
                out.add(level);
            }
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
        return out;
    }

    public Hierarchy getOwningHierarchy() {
        return _owningHierarchy;
    }

    public void setOwningHierarchy(Hierarchy hierarchy) {
        _owningHierarchy = hierarchy;
    }
}
