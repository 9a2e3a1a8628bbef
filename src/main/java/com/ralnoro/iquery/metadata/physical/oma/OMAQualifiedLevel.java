/*
 * Presents a level through one hierarchy. A resolved instance shares the level's metadata object,
 * session and server, so its label and id are the level's own. Caption, unique name, number and
 * members are delegated to the level after `unresolvedCheck`. Dimension, cube, measure-dimension
 * and all-member questions go to the hierarchy, which is also the resource container. The
 * unresolved constructor keeps only the hierarchy and the name, and `setUnresolvedParentResource`
 * can later supply the hierarchy.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.List;

/**
 * A level as seen through one hierarchy (a level can belong to several): the level's own answers,
 * with the hierarchy as its owner.
 */
public class OMAQualifiedLevel extends OMAResourceImpl implements Level {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument constructor until a hierarchy parent is set, hence the null
     * checks in the dimension, cube and measure methods.
     */
    private OMAHierarchy _hierarchy;
    /**
     * Null for an unresolved instance, so every method that delegates to the level calls
     * `unresolvedCheck` first.
     */
    private OMALevel _level;

    public OMAQualifiedLevel() {
    }

    public OMAQualifiedLevel(OMAHierarchy hierarchy, OMALevel level) throws MetadataException {
        // Passing the level's own metadata object makes `getLabel`, `getId` and `getDescription`
        // answer exactly as the level does.
        super(level.getOMAObject(), level.getSession(), level.getMetadataServer());
        _hierarchy = hierarchy;
        _level = level;
    }

    /** An unresolved level of the given name in the hierarchy. */
    public OMAQualifiedLevel(OMAHierarchy hierarchy, String levelName) {
        _hierarchy = hierarchy;
        setExternalReferenceName(levelName);
        setUnresolved();
    }

    protected String getDefinitionElementName() {
        return "ReposLevel"; //$NON-NLS-1$
    }

    public OMALevel getLevel() {
        return _level;
    }

    public Hierarchy getOwningHierarchy() {
        return _hierarchy;
    }

    public String getLevelName() throws MetadataException {
        // The label is the metadata object's name when resolved, or the name given to the
        // unresolved constructor.
        return getLabel();
    }

    public String getLevelCaption() throws MetadataException {
        unresolvedCheck();
        return _level.getLevelCaption();
    }

    public String getUniqueName() throws MetadataException {
        unresolvedCheck();
        return _level.getUniqueName();
    }

    public String getLevelUniqueName() throws MetadataException {
        return getUniqueName();
    }

    public int getLevelNumber() throws MetadataException {
        unresolvedCheck();
        return _level.getLevelNumber();
    }

    public List getMembers() throws MetadataException {
        unresolvedCheck();
        return _level.getMembers();
    }

    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        // Unlike the neighbouring methods, this one reads the hierarchy without a null check.
        return _hierarchy.getAllMember();
    }

    public String getSasFormat() throws MetadataException {
        return null;
    }

    public Dimension getOwningDimension() throws MetadataException {
        return _hierarchy == null ? null : _hierarchy.getOwningDimension();
    }

    public String getDimensionName() throws MetadataException {
        return _hierarchy == null ? null : _hierarchy.getDimensionName();
    }

    public String getCubeName() throws MetadataException {
        return _hierarchy == null ? null : _hierarchy.getCubeName();
    }

    public boolean isInMeasureDimension() throws MetadataException {
        return _hierarchy != null && _hierarchy.isInMeasureDimension();
    }

    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // With the hierarchy as container, two qualified levels match in `isPhysicallyEquivalent`
        // only if their labels match ignoring case and their hierarchies match too.
        return _hierarchy;
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Levels"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Level.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Level;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return new ArrayList();
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Only a hierarchy is accepted as parent; anything else leaves the current one.
        if (parentResource instanceof OMAHierarchy) {
            _hierarchy = (OMAHierarchy)parentResource;
        }
    }
}
