package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the physical resources that wrap a metadata server object. A resolved resource answers
 * from its metadata object; one read from a saved map that could not be found (unresolved) has
 * none, and answers from the name and id it was read with.
 */
public abstract class OMAResourceImpl extends AbstractModelRepositoryResource implements OMAResource {

    private static final long serialVersionUID = 1L;

    /**
     * Read once per instance, when it is constructed.
     */
    protected boolean debug = Logger.isDebugEnabled(this);

    private CMetadata _omaObject;
    /**
     * Transient, so null after deserialization and in resources built with the no-arg constructor.
     * The metadata object field above is serialized.
     */
    private transient SessionContextInterface _session;
    private transient MetadataServerInterface _metadataServer;

    /**
     * Answered whenever the resource is unresolved or has no metadata object. Set from a saved
     * map, a source resource or setExternalReferenceName.
     */
    private String _nameWhenUnresolved;
    private String _idWhenUnresolved;
    private String _descriptionWhenUnresolved;

    public OMAResourceImpl() {
    }

    public OMAResourceImpl(CMetadata omaObject, SessionContextInterface session, MetadataServerInterface metadataServer)
        throws MetadataException {
        _omaObject = omaObject;
        _session = session;
        _metadataServer = metadataServer;
    }

    //------------------------------------------
    // The wrapped object
    //------------------------------------------

    public CMetadata getOMAObject() {
        return _omaObject;
    }

    public SessionContextInterface getSession() {
        return _session;
    }

    public MetadataServerInterface getMetadataServer() {
        return _metadataServer;
    }

    /** The wrapper of another metadata object, from the pool of this resource's session. */
    protected Object getReposObject(CMetadata omaObject) throws MetadataException {
        return OMAResourceFactory.getReposObject(omaObject, _session, _metadataServer);
    }

    /** The wrappers of a list of metadata objects; objects with no wrapper class are dropped. */
    protected List getReposObjects(List omaObjects) throws MetadataException {
        return OMAResourceFactory.getReposObjects(omaObjects, _session, _metadataServer);
    }

    /** The wrappers of the given class among the wrappers of a list of metadata objects. */
    protected List getReposObjects(List omaObjects, Class c) throws MetadataException {
        return OMAResourceFactory.getReposObjects(omaObjects, c, _session, _metadataServer);
    }

    /** The metadata server id of the object, or the one it was read with while unresolved. */
    public String getId() {
        // A failed remote call is logged, not thrown, and the id read while unresolved is returned
        // instead. Keeping it from throwing lets toString and getIdentityString call it.
        String id = _idWhenUnresolved;
        if (!isUnresolved() && _omaObject != null) {
            try {
                id = _omaObject.getFQID();
            } catch (RemoteException e) {
                Logger.error(e.getMessage(), this, e);
            }
        }
        return id;
    }

    //------------------------------------------
    // Names
    //------------------------------------------

    public String getLabel() {
        // Same fallback as getId: a failed call logs and answers with the name read while
        // unresolved.
        String label = _nameWhenUnresolved;
        if (!isUnresolved() && _omaObject != null) {
            try {
                label = _omaObject.getName();
            } catch (RemoteException e) {
                Logger.error(e.getMessage(), this, e);
            }
        }
        return label;
    }

    public String getDescription() {
        String desc = _descriptionWhenUnresolved;
        if (!isUnresolved() && _omaObject != null) {
            try {
                desc = _omaObject.getDesc();
            } catch (RemoteException e) {
                Logger.error(e.getMessage(), this, e);
            }
        }
        return desc;
    }

    public String getIdentityString() {
        // For example, a resolved table named Orders gives "<class name>[Orders, <id>]". An
        // unresolved one ends in ", unresolved]", and a missing label or id prints as null.
        return new StringBuffer(getClass().getName()).append("[").append(getLabel()).append(", ")
            .append(getId()).append(isUnresolved() ? ", unresolved]" : "]").toString();
    }

    public String toString() {
        return getIdentityString();
    }

    //------------------------------------------
    // Errors and logging
    //------------------------------------------

    /** Reports a failed metadata server call as a MetadataException. */
    protected void error(RemoteException e) throws MetadataException {
        // Always throws, so code after a call to error never runs. Callers' default return values
        // are never reached on failure.
        Logger.error(e.getMessage(), this, e);
        throw new MetadataException(null, e);
    }

    /** Reports a failed metadata server call as a MetadataException. */
    protected void error(MdException e) throws MetadataException {
        Logger.error(e.getMessage(), this, e);
        throw new MetadataException(null, e);
    }

    protected void debug(String message) {
        Logger.debug(message, this);
    }

    //------------------------------------------
    // Physical resource tree
    //------------------------------------------

    /**
     * The resource that contains this one. By default an OLAP item is contained in its owning
     * dimension; the other resources name their container themselves.
     */
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        OMAResourceImpl container = null;
        // A dimension gets null here even when it is an OlapItem. Subclasses without an owning
        // dimension override this.
        if (this instanceof OlapItem && !(this instanceof Dimension)) {
            container = (OMAResourceImpl)((OlapItem)this).getOwningDimension();
        }
        return container;
    }

    /** Name of the association from the container to resources of this kind. */
    public String getRelationshipNameFromKnownConstrainer() {
        return null;
    }

    /**
     * Search condition that selects the children of the given type that this resource holds:
     * the child's association to this resource, with this resource's id.
     */
    public String getUsedBySearchString(ExternalResourceType childType) throws MetadataException {
        // Only the id is used. An id of abc gives *[@Id='abc'].
        return new StringBuffer("*[@Id='").append(getId()).append("']").toString();
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // Equivalent means the same object, or the same concrete class with names equal ignoring
        // case. When this resource has a container, the containers must be equivalent too,
        // recursively up the tree.
        boolean same = (this == res);
        if (!same && res != null && res.getClass() == getClass()) {
            OMAResourceImpl other = (OMAResourceImpl)res;
            same = sameIgnoreCase(getLabel(), other.getLabel());
            // With no container on this side the names alone decide.
            if (same && getResourceContainer() != null) {
                same = getResourceContainer().isPhysicallyEquivalent(other.getResourceContainer());
            }
        }
        return same;
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return getResourceContainer();
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return new ArrayList();
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
    }

    /** Copies the name, id and description of the source, for an unresolved copy of it. */
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        // Sources of other classes are ignored. The getters are used, so a resolved source passes
        // its current server values.
        if (sourceResource instanceof OMAResourceImpl) {
            OMAResourceImpl source = (OMAResourceImpl)sourceResource;
            _nameWhenUnresolved = source.getLabel();
            _idWhenUnresolved = source.getId();
            _descriptionWhenUnresolved = source.getDescription();
        }
    }

    /** Sets the name this resource answers with while unresolved. */
    public void setExternalReferenceName(String name) {
        _nameWhenUnresolved = name;
    }

    //------------------------------------------
    // Import & export
    //------------------------------------------

    public void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // An unresolved resource writes back the name and id it was read with, so saving keeps the
        // reference intact.
        setAttr(thisElement, "name", getLabel());
        setAttr(thisElement, "id", getId());
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        // The superclass consumes its attributes first.
        super.consumeExternalReferenceAttributes(attrsProvider);
        _nameWhenUnresolved = attrsProvider.consumeAttr("name");
        _idWhenUnresolved = attrsProvider.consumeAttr("id");
        // Tables and columns are written with their server name (and columns with their server type).
        String sasName = attrsProvider.consumeAttr("sasName");
        String sasType = attrsProvider.consumeAttr("sasType");
        // Both attributes are consumed for every resource. For a column the server name goes to
        // the column, with the flag true only when sasType is exactly "N". Elsewhere the server
        // name only fills in a missing name.
        if (this instanceof OMAColumn && sasName != null) {
            ((OMAColumn)this).setExternalReferenceInfo(sasName, "N".equals(sasType));
        } else if (_nameWhenUnresolved == null) {
            _nameWhenUnresolved = sasName;
        }
    }

    protected void readExternalReferenceV1(Element element, ReadingContext readingContext) throws MetadataException {
        // A resource read this way always starts unresolved. Only name and id are read; the
        // description is left as it was.
        setUnresolved();
        _nameWhenUnresolved = getAttr(element, "name");
        _idWhenUnresolved = getAttr(element, "id");
    }

    protected void readDefinitionV1(Element parentElement, ReadingContext readingContext) throws MetadataException {
        // A definition is read the same way as a reference.
        readExternalReferenceV1(parentElement, readingContext);
    }

    /** An unresolved resource cannot be used: its metadata object was not found. */
    public List getReasonsUnusable() {
        List reasons = new ArrayList();
        if (isUnresolved()) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, "BusinessModelUnresolvedCheck.txt", null)); //$NON-NLS-1$
        }
        return reasons;
    }

    /** As an expression, the resource refers to itself only. */
    public List getResources(Class resourceClass, int flags) {
        List resources = new ArrayList();
        // A null class matches any resource.
        if (resourceClass == null || resourceClass.isInstance(this)) {
            resources.add(this);
        }
        return resources;
    }
}
