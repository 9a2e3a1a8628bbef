/*
 * Presents a metadata server hierarchy as a hierarchy resource and gives its levels as
 * OMAQualifiedLevel objects qualified by it. getLevels builds that list once and caches it, and on
 * request adds the all level at the front while resolved; getEquivalentLevel and getChildResources
 * read the list without the all level. While unresolved, the level list holds only levels
 * registered through addUnresolvedChildResource or created by getEquivalentLevel, and the owning
 * dimension is the one given to setUnresolvedParentResource. The cached level list is changed only
 * under this object's lock.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hierarchy backed by a metadata server hierarchy. Its levels are qualified by it, and headed by
 * the all level.
 */
public class OMAHierarchy extends OMAResourceImpl implements Hierarchy {

    private static final long serialVersionUID = 1L;

    private com.ralnoro.metadata.remote.Hierarchy _omrHierarchy;

    /**
     * The owning dimension recorded while unresolved; getOwningDimension returns it only in that
     * state.
     */
    private Dimension _owningDimensionWhenUnresolved;
    /**
     * Cached level list without the all level. It is null until getLevels or
     * addUnresolvedChildResource first creates it, and it is changed only under this object's
     * lock.
     */
    private List _levels;
    /**
     * The all level, created on first request while resolved and reused, so every list returned
     * holds the same object.
     */
    private AllLevel _allLevel;

    public OMAHierarchy() {
    }

    public OMAHierarchy(com.ralnoro.metadata.remote.Hierarchy omrHierarchy, SessionContextInterface session,
        MetadataServerInterface metadataServer) throws MetadataException {
        super(omrHierarchy, session, metadataServer);
        _omrHierarchy = omrHierarchy;
    }

    protected String getDefinitionElementName() {
        return "ReposHierarchy"; //$NON-NLS-1$
    }

    public String getHierarchyName() throws MetadataException {
        return getLabel();
    }

    public String getHierarchyCaption() throws MetadataException {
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
                uniqueName = _omrHierarchy.getUniqueName();
            } catch (RemoteException e) {
                error(e);
            }
        }
        // When unresolved, or when the server has no unique name, the name is built from the
        // hierarchy name, so Time gives [Time].
        if (uniqueName == null || uniqueName.length() == 0) {
            uniqueName = "[" + getHierarchyName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return uniqueName;
    }

    public String getHierarchyUniqueName() throws MetadataException {
        return getUniqueName();
    }

    /**
     * The all member of the hierarchy; without one, [hierarchy].[caption] from the hierarchy's
     * AllMemberCaption property.
     */
    public String getAllMember() throws MetadataException {
        unresolvedCheck();
        String allMember = null;
        try {
            allMember = _omrHierarchy.getAllMember();
            // With no all member on the server, the first AllMemberCaption property, matched
            // ignoring case, supplies the caption. For example, hierarchy Time with caption All
            // Years gives [Time].[All Years].
            if (allMember == null || allMember.length() == 0) {
                String caption = null;
                for (Iterator it = _omrHierarchy.getProperties().iterator(); it.hasNext() && caption == null;) {
                    Property property = (Property)it.next();
                    if ("AllMemberCaption".equalsIgnoreCase(property.getPropertyName())) { //$NON-NLS-1$
                        caption = property.getDefaultValue();
                    }
                }
                allMember = new StringBuffer("[").append(getHierarchyName()).append("].[").append(caption).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return allMember;
    }

    /** The levels, headed by the all level. */
    public List getLevels() throws MetadataException {
        return getLevels(true);
    }

    /** The levels from the top down, qualified by this hierarchy; the all level first if asked. */
    public synchronized List getLevels(boolean includeAllLevel) throws MetadataException {
        // The server is asked only on the first call; later calls, and calls after
        // addUnresolvedChildResource has created the list, reuse the cache. An unresolved
        // hierarchy caches an empty list here.
        if (_levels == null) {
            List levels = new ArrayList();
            if (!isUnresolved()) {
                try {
                    List omaLevels = getReposObjects(_omrHierarchy.getLevels(), OMALevel.class);
                    for (Iterator it = omaLevels.iterator(); it.hasNext();) {
                        levels.add(new OMAQualifiedLevel(this, (OMALevel)it.next()));
                    }
                } catch (MdException e) {
                    error(e);
                } catch (RemoteException e) {
                    error(e);
                }
            }
            _levels = levels;
        }
        // Copies the cache, so adding the all level or a caller's later changes leave the cache
        // unchanged.
        List out = new ArrayList(_levels);
        // The all level is added only while resolved; an unresolved hierarchy never shows one.
        if (includeAllLevel && !isUnresolved()) {
            if (_allLevel == null) {
                _allLevel = new AllLevel(this);
            }
            out.add(0, _allLevel);
        }
        return out;
    }

    /**
     * The level of this hierarchy with the name of the given qualified level's level; when there is
     * none, an unresolved level of that name, kept among the levels only while this hierarchy is
     * unresolved.
     */
    public OMAQualifiedLevel getEquivalentLevel(QualifiedLevel qualifiedLevel) throws MetadataException {
        Level level = qualifiedLevel.getLevel();
        String name = level == null ? null : level.getLabel();
        OMAQualifiedLevel equivalent = null;
        // Calling getLevels first also makes sure the cache exists before the add below. Labels
        // are compared with sameIgnoreCase, and the first match wins.
        for (Iterator it = getLevels(false).iterator(); it.hasNext() && equivalent == null;) {
            OMAQualifiedLevel candidate = (OMAQualifiedLevel)it.next();
            if (sameIgnoreCase(candidate.getLabel(), name)) {
                equivalent = candidate;
            }
        }
        // No match yields a new level of that name, or with a null name when the given level has
        // none. The new level joins the cache only while unresolved, so a resolved hierarchy gets
        // a fresh object on each call.
        if (equivalent == null) {
            equivalent = new OMAQualifiedLevel(this, name);
            if (isUnresolved()) {
                synchronized (this) {
                    _levels.add(equivalent);
                }
            }
        }
        return equivalent;
    }

    public Dimension getOwningDimension() throws MetadataException {
        Dimension dimension = _owningDimensionWhenUnresolved;
        if (!isUnresolved()) {
            try {
                dimension = (Dimension)getReposObject(_omrHierarchy.getOwningDimension());
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return dimension;
    }

    public String getDimensionName() throws MetadataException {
        Dimension dimension = getOwningDimension();
        return dimension == null ? null : dimension.getDimensionName();
    }

    public String getCubeName() throws MetadataException {
        Dimension dimension = getOwningDimension();
        // A missing dimension or cube gives a null cube name.
        Cube cube = dimension == null ? null : dimension.getOwningCube();
        return cube == null ? null : cube.getCubeName();
    }

    public boolean isInMeasureDimension() throws MetadataException {
        Dimension dimension = getOwningDimension();
        // True only when there is an owning dimension whose type is 1, the type OMADimension gives
        // a measure dimension.
        return dimension != null && dimension.getDimensionType() == 1;
    }

    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }

    public String getRelationshipNameFromKnownConstrainer() {
        return "Hierarchies"; //$NON-NLS-1$
    }

    public String getType() {
        return getMessage("Type.Hierarchy.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Hierarchy;
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List children = new ArrayList();
        if (type == ExternalResourceType.Level) {
            // Child levels exclude the all level.
            children = getLevels(false);
        }
        return children;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only OMAQualifiedLevel children are kept, once each, and the cache is created if needed.
        // The child is pointed back at this hierarchy even when it was already listed.
        if (childResource instanceof OMAQualifiedLevel) {
            synchronized (this) {
                if (_levels == null) {
                    _levels = new ArrayList();
                }
                if (!_levels.contains(childResource)) {
                    _levels.add(childResource);
                }
            }
            childResource.setUnresolvedParentResource(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        if (parentResource instanceof Dimension) {
            _owningDimensionWhenUnresolved = (Dimension)parentResource;
        }
    }
}
