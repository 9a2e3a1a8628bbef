package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

/**
 * A resource of the physical model (a server, library, table, column, cube, dimension, ...)
 * that business models are built on. While unresolved it has no metadata object behind it and
 * answers from the properties it was read or copied with. Its parent and child resources make
 * it replaceable in a map.
 */
public interface PhysicalResource extends BusinessModelResource, ResourceRelationshipInterface {

    String getLabel();

    /**
     * When true, the getters answer from the stored properties, not from a metadata object.
     */
    boolean isUnresolved();

    /** Localized name of the kind of resource, for messages. */
    String getType();

    ExternalResourceType getResourceType();

    boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException;

    /** Children of the given type, or null when the resource takes no children. */
    List getChildResources(ExternalResourceType type) throws MetadataException;

    PhysicalResource getParentResource() throws MetadataException;

    /**
     * This and the next two methods fill in an unresolved resource: its children, its parent, and
     * properties copied from sourceResource.
     */
    void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException;

    void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException;

    void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException;
}
