/*
 * Wraps a DataSourceRelationalQuery and forwards each call of the interface to it unchanged, and
 * holds that object as its only state. Its type is what tells a prefiltered subquery source apart
 * from a plain one, and getDecorated gives back the original. Since nothing is stored in the
 * wrapper, a change made through either reference is seen through both.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;
import com.ralnoro.iquery.metadata.*;
import com.ralnoro.iquery.metadata.business.*;
import com.ralnoro.iquery.metadata.physical.*;

/**
 * A relational query data source over a prefiltered subquery: it behaves as the
 * data source it decorates, and marks it so that it is not filtered again.
 */
public class PrefilteredDsrqDecorator implements DataSourceRelationalQuery {

    /**
     * Fixed at construction, and every method reads it, so each answer comes from the decorated
     * source.
     */
    private final DataSourceRelationalQuery _dsrq;

    /**
     * Stored without a null check. A null fails with NullPointerException at the first forwarded
     * call.
     */
    public PrefilteredDsrqDecorator(DataSourceRelationalQuery decorated) {
        _dsrq = decorated;
    }

    /** The decorated object. */
    public DataSourceRelationalQuery getDecorated() {
        // equals and hashCode are not overridden, so the wrapper equals only itself. Use this
        // getter to match it against undecorated sources held in lists or maps.
        return _dsrq;
    }

    public void addListener(PropertyChangeListener listener) {
        _dsrq.addListener(listener);
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        _dsrq.addUnresolvedChildResource(childResource);
    }

    public AccessPathToRelationalData getAccessPath() {
        return _dsrq.getAccessPath();
    }

    public BusinessModel getBusinessModel() {
        return _dsrq.getBusinessModel();
    }

    /**
     * The query returned is the one the decorated source holds, and it is not wrapped by this
     * call.
     */
    public BusinessQuery getBusinessQuery() {
        return _dsrq.getBusinessQuery();
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return _dsrq.getChildResources(type);
    }

    public List getColumns() throws MetadataException {
        return _dsrq.getColumns();
    }

    public String getDbmsName() throws MetadataException {
        return _dsrq.getDbmsName();
    }

    public String getDescription() {
        return _dsrq.getDescription();
    }

    /**
     * An InvalidIDException raised by the decorated source passes through unchanged.
     */
    public String getID() throws InvalidIDException {
        return _dsrq.getID();
    }

    public String getIdentityString() {
        return _dsrq.getIdentityString();
    }

    public String getIntraModelID() {
        return _dsrq.getIntraModelID();
    }

    public List getKeys(Class c) throws MetadataException {
        return _dsrq.getKeys(c);
    }

    public String getLabel() {
        return _dsrq.getLabel();
    }

    public String getLabel(Locale locale) {
        return _dsrq.getLabel(locale);
    }

    public RelationalSchema getOwningSchema() throws MetadataException {
        return _dsrq.getOwningSchema();
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _dsrq.getParentResource();
    }

    public List getReasonsUnusable() {
        return _dsrq.getReasonsUnusable();
    }

    public ExternalResourceType getResourceType() {
        return _dsrq.getResourceType();
    }

    public List getResources(Class resourceClass, int flags) {
        return _dsrq.getResources(resourceClass, flags);
    }

    public String getSasName() throws MetadataException {
        return _dsrq.getSasName();
    }

    public SoftwareServer getServer() {
        return _dsrq.getServer();
    }

    public StructureOfData getStructure() {
        return _dsrq.getStructure();
    }

    public Table getTable() {
        return _dsrq.getTable();
    }

    public String getType() {
        return _dsrq.getType();
    }

    public boolean isContainedInBusinessModel() {
        return _dsrq.isContainedInBusinessModel();
    }

    public boolean isHidden() {
        return _dsrq.isHidden();
    }

    /**
     * The argument is passed as is. If it is itself a decorator, the decorated source compares
     * against the wrapper and not against what that wrapper holds.
     */
    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        return _dsrq.isPhysicallyEquivalent(res);
    }

    public boolean isReadOnly() {
        return _dsrq.isReadOnly();
    }

    public boolean isUnresolved() {
        return _dsrq.isUnresolved();
    }

    public boolean isUsableInQuery() {
        return _dsrq.isUsableInQuery();
    }

    public void removeListener(PropertyChangeListener listener) {
        _dsrq.removeListener(listener);
    }

    /**
     * The replacement is carried out on the decorated source, with the model and recursive flag
     * passed through. The wrapper keeps pointing at the same decorated object afterwards.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
        _dsrq.replaceResource(oldResource, newResource, model, recursive);
    }

    public void setDescription(String description) throws MetadataException {
        _dsrq.setDescription(description);
    }

    public void setIntraModelID(String id) throws InvalidIDException {
        _dsrq.setIntraModelID(id);
    }

    public void setLabel(String label) throws MetadataException {
        _dsrq.setLabel(label);
    }

    /**
     * Like the other setters here, this changes the decorated source in place.
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        _dsrq.setUnresolvedParentResource(parentResource);
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        _dsrq.setUnresolvedProperties(sourceResource);
    }
}
