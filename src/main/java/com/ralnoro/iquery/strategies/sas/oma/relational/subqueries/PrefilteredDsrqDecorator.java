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

    private final DataSourceRelationalQuery _dsrq;

    public PrefilteredDsrqDecorator(DataSourceRelationalQuery decorated) {
        _dsrq = decorated;
    }

    /** The decorated object. */
    public DataSourceRelationalQuery getDecorated() {
        return _dsrq;
    }

    public void addListener(PropertyChangeListener a0) {
        _dsrq.addListener(a0);
    }

    public void addUnresolvedChildResource(PhysicalResource a0) throws MetadataException {
        _dsrq.addUnresolvedChildResource(a0);
    }

    public AccessPathToRelationalData getAccessPath() {
        return _dsrq.getAccessPath();
    }

    public BusinessModel getBusinessModel() {
        return _dsrq.getBusinessModel();
    }

    public BusinessQuery getBusinessQuery() {
        return _dsrq.getBusinessQuery();
    }

    public List getChildResources(ExternalResourceType a0) throws MetadataException {
        return _dsrq.getChildResources(a0);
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

    public String getID() throws InvalidIDException {
        return _dsrq.getID();
    }

    public String getIdentityString() {
        return _dsrq.getIdentityString();
    }

    public String getIntraModelID() {
        return _dsrq.getIntraModelID();
    }

    public List getKeys(Class a0) throws MetadataException {
        return _dsrq.getKeys(a0);
    }

    public String getLabel() {
        return _dsrq.getLabel();
    }

    public String getLabel(Locale a0) {
        return _dsrq.getLabel(a0);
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

    public List getResources(Class a0, int a1) {
        return _dsrq.getResources(a0, a1);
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

    public boolean isPhysicallyEquivalent(PhysicalResource a0) throws MetadataException {
        return _dsrq.isPhysicallyEquivalent(a0);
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

    public void removeListener(PropertyChangeListener a0) {
        _dsrq.removeListener(a0);
    }

    public void replaceResource(BusinessModelResource a0, BusinessModelResource a1, BusinessModel a2, boolean a3) throws MetadataException {
        _dsrq.replaceResource(a0, a1, a2, a3);
    }

    public void setDescription(String a0) throws MetadataException {
        _dsrq.setDescription(a0);
    }

    public void setIntraModelID(String a0) throws InvalidIDException {
        _dsrq.setIntraModelID(a0);
    }

    public void setLabel(String a0) throws MetadataException {
        _dsrq.setLabel(a0);
    }

    public void setUnresolvedParentResource(PhysicalResource a0) throws MetadataException {
        _dsrq.setUnresolvedParentResource(a0);
    }

    public void setUnresolvedProperties(PhysicalResource a0) throws MetadataException {
        _dsrq.setUnresolvedProperties(a0);
    }
}
