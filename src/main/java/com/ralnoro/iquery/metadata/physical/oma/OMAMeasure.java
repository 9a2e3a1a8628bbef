/*
 * Presents a metadata server measure as a measure resource that reports itself as part of the
 * measure dimension. Its unique name, format and owning cube come from the server while resolved.
 * While unresolved, the owning cube is the one given to setUnresolvedParentResource.
 * getOwningDimension finds the measure dimension by scanning the owning cube's dimensions for type
 * 1.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Measure backed by a metadata server measure. Measures are numeric and sit in the measure
 * dimension ("Measures").
 */
public class OMAMeasure extends OMAResourceImpl implements Measure {

    private static final long serialVersionUID = 1L;

    /**
     * Dimension name returned for every measure and used in the fallback unique name.
     */
    static final String MEASURES_DIMENSION_NAME = "Measures"; //$NON-NLS-1$

    private com.ralnoro.metadata.remote.Measure _omrMeasure;

    /**
     * Owning cube recorded while unresolved; getOwningCube returns it only in that state.
     */
    private Cube _owningCubeWhenUnresolved;

    public OMAMeasure() {
    }

    public OMAMeasure(com.ralnoro.metadata.remote.Measure omrMeasure, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrMeasure, session, metadataServer);
        _omrMeasure = omrMeasure;
    }

    protected String getDefinitionElementName() {
        return "ReposMeasure"; //$NON-NLS-1$
    }

    public String getMeasureCaption() throws MetadataException {
        String caption = getDescription();
        // An empty or missing description falls back to the label.
        if (caption == null || caption.length() == 0) {
            caption = getLabel();
        }
        return caption;
    }

    public String getUniqueName() throws MetadataException {
        String uniqueName = null;
        if (!isUnresolved()) {
            try {
                uniqueName = _omrMeasure.getUniqueName();
            } catch (RemoteException e) {
                error(e);
            }
        }
        // When unresolved, or when the server gives no unique name, the name is built under the
        // Measures dimension, so label Sales gives [Measures].[Sales].
        if (uniqueName == null || uniqueName.length() == 0) {
            uniqueName = "[" + MEASURES_DIMENSION_NAME + "].[" + getLabel() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return uniqueName;
    }

    public String getMeasureUniqueName() throws MetadataException {
        return getUniqueName();
    }

    public String getSasFormat() throws MetadataException {
        unresolvedCheck();
        String format = null;
        try {
            // If the remote call fails and error returns, the format is null.
            format = _omrMeasure.getSASFormat();
        } catch (RemoteException e) {
            error(e);
        }
        return format;
    }

    public Cube getOwningCube() throws MetadataException {
        Cube cube = _owningCubeWhenUnresolved;
        if (!isUnresolved()) {
            try {
                cube = (Cube)getReposObject(_omrMeasure.getOwningCube());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return cube;
    }

    public String getCubeName() throws MetadataException {
        Cube cube = getOwningCube();
        return cube == null ? null : cube.getCubeName();
    }

    public String getDimensionName() throws MetadataException {
        // Returns the fixed name rather than asking the owning dimension, so it holds even while
        // unresolved.
        return MEASURES_DIMENSION_NAME;
    }

    /** The measure dimension of the owning cube, or null when the cube has none. */
    public Dimension getOwningDimension() throws MetadataException {
        Dimension measureDimension = null;
        Cube cube = getOwningCube();
        if (cube != null) {
            // Takes the first dimension whose type is 1, which OMADimension gives for a server
            // type of MEASURE. With no such dimension, or no cube, the result is null.
            for (Iterator it = cube.getDimensions().iterator(); it.hasNext() && measureDimension == null;) {
                Dimension dimension = (Dimension)it.next();
                if (dimension.getDimensionType() == 1) {
                    measureDimension = dimension;
                }
            }
        }
        return measureDimension;
    }

    public boolean isInMeasureDimension() throws MetadataException {
        // True without a lookup, even when getOwningDimension would find no measure dimension.
        return true;
    }

    public int getExpressionType() {
        return 2;
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The owning cube is the container, so an unresolved measure with no recorded cube gets
        // null.
        return (OMAResourceImpl)getOwningCube();
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Measures"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Measure.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Measure;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // Measures have no children of any type; each call returns a new empty list.
        return new ArrayList();
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Parents that are not cubes are ignored.
        if (parentResource instanceof Cube) {
            _owningCubeWhenUnresolved = (Cube)parentResource;
        }
    }
}
