/*
 * Pairs a physical column with the table data source it is read through, and answers most column
 * questions by delegating to that column. The name and format getters, getType and
 * getExpressionType tolerate a missing column and return null or 0, and the name and format
 * getters also turn a MetadataException into null. The remaining type, length and key methods and
 * the unresolved-resource setters pass straight to the column along with its exceptions. In the
 * resource tree the data source is both the owning table and the parent, and the column has no
 * children.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A column of a table data source: the physical column, qualified by the data source that
 * reads it (the same table may stand in a map under several data sources).
 */
public class QualifiedColumnImpl extends AbstractBusinessModelObject implements QualifiedColumn {

    /**
     * Counted as a non-downward reference, while the column counts as a downward one.
     */
    private DataSourceTable _dataSource;
    private Column _column;

    public QualifiedColumnImpl() {}

    QualifiedColumnImpl(DataSourceTableImpl dataSource, Column column) {
        // The column joins the data source's model, which must be an AbstractBusinessModel.
        super((AbstractBusinessModel)dataSource.getModel());
        _dataSource = dataSource;
        _column = column;
    }

    protected String getDefaultIDPrefix() {
        return "DSColumn";
    }

    protected String getDefinitionElementName() {
        return "DSColumn";
    }

    public Column getColumn() {
        return _column;
    }

    public DataSourceTable getDataSource() {
        return _dataSource;
    }

    public String getSasName() {
        try {
            // A MetadataException from the column yields null, so getLabel sees no exception from
            // this fallback.
            return _column == null ? null : _column.getSasName();
        }
        catch (MetadataException e) {
            return null;
        }
    }

    public String getDbmsName() {
        try {
            return _column == null ? null : _column.getDbmsName();
        }
        catch (MetadataException e) {
            return null;
        }
    }

    public String getSasFormat() {
        try {
            return _column == null ? null : _column.getSasFormat();
        }
        catch (MetadataException e) {
            return null;
        }
    }

    /** The data source table: within a map the column belongs to the data source. */
    public Table getOwningTable() {
        return _dataSource;
    }

    public int getExpressionType() {
        return _column == null ? 0 : _column.getExpressionType();
    }

    /**
     * Unlike the getters above, this method and the delegating methods after it need a non-null
     * column.
     */
    public int getDbmsType() throws MetadataException {
        return _column.getDbmsType();
    }

    public int getDbmsLength() throws MetadataException {
        return _column.getDbmsLength();
    }

    public String getSasType() throws MetadataException {
        return _column.getSasType();
    }

    public int getSasLength() throws MetadataException {
        return _column.getSasLength();
    }

    public List getKeys() throws MetadataException {
        return _column.getKeys();
    }

    public List getKeys(Class c) throws MetadataException {
        return _column.getKeys(c);
    }

    public boolean isUniqueKey() throws MetadataException {
        return _column.isUniqueKey();
    }

    public boolean isPrimaryKey() throws MetadataException {
        return _column.isPrimaryKey();
    }

    public boolean isForeignKey() throws MetadataException {
        return _column.isForeignKey();
    }

    public boolean isIndex() throws MetadataException {
        return _column.isIndex();
    }

    public String getType() {
        return _column == null ? null : _column.getType();
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Column;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // Unwraps another qualified column to its physical column, so two qualified columns over
        // the same column under different data sources are compared by the column's own
        // equivalence test.
        PhysicalResource other = res instanceof QualifiedColumnImpl ? ((QualifiedColumnImpl)res)._column : res;
        return _column != null && _column.isPhysicallyEquivalent(other);
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        // A column has no child resources of any type.
        return new ArrayList();
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _dataSource;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        _column.addUnresolvedChildResource(childResource);
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        _column.setUnresolvedParentResource(parentResource);
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        _column.setUnresolvedProperties(sourceResource);
    }

    public String getLabel() {
        String label = super.getLabel();
        // Falls back to the column's SAS name when no label is set, and that name may also be
        // null.
        return label != null ? label : getSasName();
    }

    /** A column is orphaned with its data source. */
    protected boolean isOrphaned() {
        // False when the data source is not an AbstractBusinessModelObject; otherwise the data
        // source's own answer.
        return _dataSource instanceof AbstractBusinessModelObject && ((AbstractBusinessModelObject)_dataSource).isOrphaned();
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_column);
    }

    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList) {
        intoList.add(_dataSource);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Both references are checked, so one call can swap the column, the data source, or
        // neither.
        _column = (Column)replace(_column, oldObject, newObject);
        _dataSource = (DataSourceTable)replace(_dataSource, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The element names Column and Table must match the names consumed in
        // consumeRelatedObjects.
        writeRelatedObject(_column, thisElement, writingContext, "Column");
        writeRelatedObject(_dataSource, thisElement, writingContext, "Table");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _column = (Column)riHolder.consumeObject("Column");
        _dataSource = (DataSourceTable)riHolder.consumeObject("Table");
    }
}
