/*
 * Wraps a server dimension and exposes its hierarchies as OlapServerHierarchy objects, rethrowing
 * server failures as MetadataException.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;

/**
 * A dimension as the OLAP server describes it.
 */
public class OlapServerDimension {

    private final DimensionInterface _dimension;

    public OlapServerDimension(DimensionInterface dimension) {
        _dimension = dimension;
    }

    /** The dimension's hierarchies (OlapServerHierarchy). */
    public List getHierarchies() throws MetadataException {
        List out = new ArrayList();
        try {
            // A null hierarchy array gives an empty list; each call builds new wrappers, so an
            // owning hierarchy set on one returned wrapper is not seen by the next call's
            // wrappers.
            HierarchyInterface[] hs = _dimension.getHierarchies();
            for (int i = 0; hs != null && i < hs.length; i++) {
                out.add(new OlapServerHierarchy(hs[i]));
            }
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
        return out;
    }
}
