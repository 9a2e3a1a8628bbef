/*
 * Presents a metadata server dimension as a dimension resource and links it to its owning cube and
 * its hierarchies. While resolved, the type, default hierarchy, hierarchies and owning cube are
 * read from the server object. While unresolved, the hierarchies come from
 * addUnresolvedChildResource and the cube from setUnresolvedParentResource instead.
 * getUniqueNameWithHierarchyAllMember combines getDefaultHierarchy and getHierarchies to find the
 * all member of the default hierarchy.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dimension backed by a metadata server dimension. Its type is 0 for a time dimension, 1 for
 * the measure dimension and 2 for any other dimension.
 */
public class OMADimension extends OMAResourceImpl implements Dimension {

    private static final long serialVersionUID = 1L;

    /**
     * The server object used by each remote call here; it stays null after the no-argument
     * constructor.
     */
    private com.ralnoro.metadata.remote.Dimension _omrDimension;

    private Cube _owningCubeWhenUnresolved;
    /**
     * Hierarchies registered while unresolved, without duplicates; getHierarchies returns a copy
     * of them only while this dimension is unresolved.
     */
    private List _hierarchiesWhenUnresolved = new ArrayList();

    public OMADimension() {
    }

    public OMADimension(com.ralnoro.metadata.remote.Dimension omrDimension, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrDimension, session, metadataServer);
        _omrDimension = omrDimension;
    }

    protected String getDefinitionElementName() {
        return "ReposDimension"; //$NON-NLS-1$
    }

    public String getDimensionName() throws MetadataException {
        return getLabel();
    }

    public String getUniqueName() throws MetadataException {
        // Wraps the label in brackets, so a dimension labelled Product gives [Product].
        return "[" + getDimensionName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getCubeName() throws MetadataException {
        Cube cube = getOwningCube();
        return cube == null ? null : cube.getCubeName();
    }

    public Dimension getOwningDimension() throws MetadataException {
        return this;
    }

    public int getDimensionType() throws MetadataException {
        unresolvedCheck();
        // Any server type other than TIME or MEASURE, compared ignoring case, leaves 2. For
        // example, Measure gives 1 and GEOGRAPHY gives 2. If the remote call fails and error
        // returns, the result is also 2.
        int type = 2;
        try {
            String omrType = _omrDimension.getType();
            if ("TIME".equalsIgnoreCase(omrType)) { //$NON-NLS-1$
                type = 0;
            } else if ("MEASURE".equalsIgnoreCase(omrType)) { //$NON-NLS-1$
                type = 1;
            }
        } catch (RemoteException e) {
            error(e);
        }
        return type;
    }

    public boolean isInMeasureDimension() throws MetadataException {
        return getDimensionType() == 1;
    }

    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }

    /** The name of the default hierarchy, or of the first hierarchy when none is set. */
    public String getDefaultHierarchy() throws MetadataException {
        unresolvedCheck();
        String name = null;
        try {
            com.ralnoro.metadata.remote.Hierarchy omrHierarchy = _omrDimension.getDefaultHierarchy();
            if (omrHierarchy != null) {
                name = omrHierarchy.getName();
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        // Falls back to the first hierarchy's name when the server names no default, or when its
        // lookup failed and error returned. With no hierarchies the result stays null.
        if (name == null) {
            List hierarchies = getHierarchies();
            if (!hierarchies.isEmpty()) {
                name = ((Hierarchy)hierarchies.get(0)).getHierarchyName();
            }
        }
        return name;
    }

    public List getHierarchies() throws MetadataException {
        List hierarchies = new ArrayList(_hierarchiesWhenUnresolved);
        if (!isUnresolved()) {
            try {
                hierarchies = getReposObjects(_omrDimension.getHierarchies(), Hierarchy.class);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return hierarchies;
    }

    public Cube getOwningCube() throws MetadataException {
        // Seeds the result with the cube from setUnresolvedParentResource, which is the answer
        // only while unresolved; a resolved dimension asks the server.
        Cube cube = _owningCubeWhenUnresolved;
        if (!isUnresolved()) {
            try {
                cube = (Cube)getReposObject(_omrDimension.getOwningCube());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return cube;
    }

    /** The unique name of the all member of the default hierarchy. */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        String defaultName = getDefaultHierarchy();
        List hierarchies = getHierarchies();
        Hierarchy hierarchy = null;
        // Stops at the first match. With a null default name the first hierarchy is taken;
        // otherwise it is the first whose name equals the default ignoring case, so a default of
        // sales matches the hierarchy Sales.
        for (int i = 0; i < hierarchies.size() && hierarchy == null; i++) {
            Hierarchy h = (Hierarchy)hierarchies.get(i);
            if (defaultName == null || defaultName.equalsIgnoreCase(h.getHierarchyName())) {
                hierarchy = h;
            }
        }
        // With no matching hierarchy, the dimension's own unique name, such as [Product], is
        // returned instead.
        return hierarchy == null ? getUniqueName() : hierarchy.getAllMember();
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        return (OMAResourceImpl)getOwningCube();
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Dimensions"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Dimension.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Dimension;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        if (type == ExternalResourceType.Hierarchy) {
            children = getHierarchies();
        }
        return children;
    }

    /**
     * Only OMAHierarchy children are kept, once each, and each new one is given this dimension as
     * its unresolved parent so the link runs both ways.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource instanceof OMAHierarchy && !_hierarchiesWhenUnresolved.contains(childResource)) {
            _hierarchiesWhenUnresolved.add(childResource);
            childResource.setUnresolvedParentResource(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Parents that are not cubes are ignored, leaving any earlier owning cube in place.
        if (parentResource instanceof Cube) {
            _owningCubeWhenUnresolved = (Cube)parentResource;
        }
    }
}
