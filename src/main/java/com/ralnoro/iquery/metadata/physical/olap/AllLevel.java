/*
 * Models the top "All" level of an OLAP hierarchy, built from that hierarchy and sharing its
 * metadata object, session and metadata server. Names, dimension, cube and measure-dimension
 * answers are all delegated to the owning hierarchy. Members are read from the OLAP server through
 * the OLAPServerUtilities set by setOLAPServerUtilities. Without one, a fresh instance is made and
 * pointed at the owning dimension.
 */
package com.ralnoro.iquery.metadata.physical.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The top level of a hierarchy, that holds only the hierarchy's all member. Its members are read
 * from the OLAP server through the OLAPServerUtilities that the query generation hands it, or a
 * new one connected through the hierarchy's cube.
 */
public class AllLevel extends OMAResourceImpl implements Level {

    private static final long serialVersionUID = 1L;

    /**
     * Name, caption and label of every such level.
     */
    public static final String ALL_LEVEL_NAME = "All"; //$NON-NLS-1$

    /**
     * Owning hierarchy; nearly every query here delegates to it, so it must be set before use.
     */
    private OMAHierarchy _hierarchy;
    /**
     * Not serialized, so after deserialization getMembers falls back to a new utilities instance.
     */
    private transient OLAPServerUtilities _serverUtilities;

    public AllLevel() {
    }

    public AllLevel(OMAHierarchy hierarchy) throws MetadataException {
        // The hierarchy must be non-null, as it is dereferenced before being stored.
        super(hierarchy.getOMAObject(), hierarchy.getSession(), hierarchy.getMetadataServer());
        _hierarchy = hierarchy;
    }

    protected String getDefinitionElementName() {
        return "AllLevel"; //$NON-NLS-1$
    }

    public void setOLAPServerUtilities(OLAPServerUtilities serverUtilities) {
        _serverUtilities = serverUtilities;
    }

    public Hierarchy getOwningHierarchy() {
        return _hierarchy;
    }

    public String getLabel() {
        return ALL_LEVEL_NAME;
    }

    public String getLevelName() throws MetadataException {
        return ALL_LEVEL_NAME;
    }

    public String getLevelCaption() throws MetadataException {
        return ALL_LEVEL_NAME;
    }

    public String getUniqueName() throws MetadataException {
        // For a hierarchy named "[Time]" this gives "[Time].[All]".
        return _hierarchy.getUniqueName() + ".[" + ALL_LEVEL_NAME + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getLevelUniqueName() throws MetadataException {
        return getUniqueName();
    }

    public int getLevelNumber() throws MetadataException {
        // The top level of the hierarchy.
        return 0;
    }

    public List getMembers() throws MetadataException {
        OLAPServerUtilities serverUtilities = _serverUtilities;
        Dimension dimension = getOwningDimension();
        if (serverUtilities == null) {
            // With no utilities supplied, a new instance is created and its OLAP metadata set to
            // the owning dimension before members are requested.
            serverUtilities = OLAPServerUtilities.getInstance();
            serverUtilities.setOlapMetadata(dimension);
        }
        // Members are asked for by cube name, dimension, hierarchy and the level name "All".
        return serverUtilities.getMembers(serverUtilities.getOlapMetadata(), getCubeName(), dimension, _hierarchy,
            getLevelName());
    }

    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        // Returns the hierarchy's all-member string.
        return _hierarchy.getAllMember();
    }

    public String getSasFormat() throws MetadataException {
        return null;
    }

    public Dimension getOwningDimension() throws MetadataException {
        return _hierarchy.getOwningDimension();
    }

    public String getDimensionName() throws MetadataException {
        return _hierarchy.getDimensionName();
    }

    public String getCubeName() throws MetadataException {
        return _hierarchy.getCubeName();
    }

    public boolean isInMeasureDimension() throws MetadataException {
        return _hierarchy.isInMeasureDimension();
    }

    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // The hierarchy is the container of this level.
        return _hierarchy;
    }

    public String getType() {
        return getMessage("Type.Level.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Level;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // A level has no child resources of any type.
        return new ArrayList();
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Only an OMAHierarchy becomes the owner; any other parent is ignored.
        if (parentResource instanceof OMAHierarchy) {
            _hierarchy = (OMAHierarchy)parentResource;
        }
    }
}
