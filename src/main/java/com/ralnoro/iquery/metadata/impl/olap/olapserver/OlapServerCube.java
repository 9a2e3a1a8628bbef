/*
 * Wraps one cube from an OLAP server's metadata, which the constructor finds by matching the given
 * name against each cube's name or unique name. The metadata object is kept so getDimensions can
 * later ask it for the dimensions selected by the cube's filter, wrapping each one in an
 * OlapServerDimension. Every server-side OLAPException is rethrown as MetadataException, and a
 * cube that cannot be found makes construction fail.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * A cube as the OLAP server describes it, found by name in the server's metadata.
 */
public class OlapServerCube {

    private final MetadataInterface _metadata;
    private final CubeInterface _cube;

    public OlapServerCube(MetadataInterface metadata, String cubeName) throws MetadataException {
        _metadata = metadata;
        CubeInterface found = null;
        try {
            CubeInterface[] cubes = metadata.getCubes(null);
            // Stops at the first cube, in server order, whose name or unique name equals cubeName;
            // a null cubeName or a null cube array matches nothing and leads to the not-found
            // error below.
            for (int i = 0; cubes != null && i < cubes.length && found == null; i++) {
                if (cubeName != null && (cubeName.equals(cubes[i].getName()) || cubeName.equals(cubes[i].getUniqueName()))) {
                    found = cubes[i];
                }
            }
        }
        catch (OLAPException e) {
            throw new MetadataException(e, cubeName);
        }
        if (found == null) {
            throw new MetadataException(com.ralnoro.iquery.metadata.impl.IQModelImplUtilities.getMessageFormatter(
                "OlapServerCube.CubeNotFound.fmt.txt", new Object[]{cubeName}));
        }
        _cube = found;
    }

    public String getCubeName() throws MetadataException {
        try {
            return _cube.getName();
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
    }

    public String getLabel() throws MetadataException {
        try {
            return _cube.getLabel();
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
    }

    /** The cube's dimensions (OlapServerDimension). */
    public List getDimensions() throws MetadataException {
        List out = new ArrayList();
        try {
            // Dimensions are asked of the shared metadata with the cube's filter, not of the cube
            // itself; a null array yields an empty list.
            DimensionInterface[] dims = _metadata.getDimensions(_cube.getFilter());
            for (int i = 0; dims != null && i < dims.length; i++) {
                out.add(new OlapServerDimension(dims[i]));
            }
        }
        catch (OLAPException e) {
            throw new MetadataException(e, (String)null);
        }
        return out;
    }
}
