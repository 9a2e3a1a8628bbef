/*
 * Models an OLAP cube backed by a metadata server cube and lists its dimensions, measures and
 * owning schema. While resolved, each answer is read from the server. While unresolved, answers
 * come from the child and parent resources attached through addUnresolvedChildResource and
 * setUnresolvedParentResource. The generic child-resource query dispatches to the dimension or
 * measure list.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cube backed by a metadata server cube: its dimensions and measures.
 */
public class OMACube extends OMAResourceImpl implements Cube {

    private static final long serialVersionUID = 1L;

    /**
     * Remote cube read whenever the resource is resolved.
     */
    private com.ralnoro.metadata.remote.Cube _omrCube;

    /**
     * Owning schema to report while unresolved.
     */
    private OlapSchema _owningSchemaWhenUnresolved;
    /**
     * Dimensions and measures attached while unresolved; the getters filter them by type.
     */
    private List _childrenWhenUnresolved = new ArrayList();

    public OMACube() {
    }

    public OMACube(com.ralnoro.metadata.remote.Cube omrCube, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrCube, session, metadataServer);
        _omrCube = omrCube;
    }

    protected String getDefinitionElementName() {
        return "ReposCube"; //$NON-NLS-1$
    }

    public String getCubeName() throws MetadataException {
        return getLabel();
    }

    public List getDimensions() throws MetadataException {
        // The unresolved children are the starting answer; when resolved, the server's list
        // replaces them.
        List dimensions = filter(_childrenWhenUnresolved, Dimension.class);
        if (!isUnresolved()) {
            try {
                dimensions = getReposObjects(_omrCube.getDimensions(), Dimension.class);
            } catch (MdException e) {
                // If error returns instead of throwing, the list from the unresolved children is
                // returned.
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return dimensions;
    }

    public List getMeasures() throws MetadataException {
        List measures = filter(_childrenWhenUnresolved, Measure.class);
        if (!isUnresolved()) {
            try {
                measures = getReposObjects(_omrCube.getMeasures(), Measure.class);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return measures;
    }

    /**
     * Keeps the items that are instances of c, in their order; c must be non-null.
     */
    private static List filter(List items, Class c) {
        List out = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if (c.isInstance(items.get(i))) {
                out.add(items.get(i));
            }
        }
        return out;
    }

    public OlapSchema getOwningOlapSchema() throws MetadataException {
        OlapSchema schema = _owningSchemaWhenUnresolved;
        if (!isUnresolved()) {
            try {
                // The server's owning schema is mapped to a repository object and cast to
                // OlapSchema.
                schema = (OlapSchema)getReposObject(_omrCube.getOwningSchema());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return schema;
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The owning schema, which must be an OMAResourceImpl or null for this cast to succeed.
        return (OMAResourceImpl)getOwningOlapSchema();
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Cubes"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Cube.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Cube;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // Types other than Dimension and Measure get an empty list.
        List children = new ArrayList();
        if (type == ExternalResourceType.Dimension) {
            children = getDimensions();
        } else if (type == ExternalResourceType.Measure) {
            children = getMeasures();
        }
        return children;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only OMA dimensions and measures are kept; one already in the list is skipped.
        if ((childResource instanceof OMADimension || childResource instanceof OMAMeasure)
            && !_childrenWhenUnresolved.contains(childResource)) {
            _childrenWhenUnresolved.add(childResource);
            // Sets the child's back-reference, so the child reports this cube as its parent while
            // unresolved.
            childResource.setUnresolvedParentResource(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // A parent that is not an OlapSchema is ignored.
        if (parentResource instanceof OlapSchema) {
            _owningSchemaWhenUnresolved = (OlapSchema)parentResource;
        }
    }
}
