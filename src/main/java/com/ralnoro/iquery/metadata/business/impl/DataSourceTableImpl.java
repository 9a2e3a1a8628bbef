/*
 * Models a table data source as a table reached through an access path (server and schema), plus
 * the qualified columns that the map keeps of that table. Columns the user leaves out go into a
 * column manager, created on first use. When the map is read again, addUnusedColumns uses that
 * manager to tell new table columns from deliberately omitted ones. The table, server, schema,
 * columns and column manager are all written as related objects and read back in
 * consumeRelatedObjects, and that is where the access path is rebuilt. Most physical-resource
 * calls pass straight through to the table.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A table data source: a table reached through a server and schema, with the columns of the
 * table that the map keeps (as qualified columns). Columns left out on purpose are kept in
 * the column manager. Filter sets of the map restrict its rows as one of their members.
 */
public class DataSourceTableImpl extends DataSourceImpl implements DataSourceTable, FilterSetMember {

    /**
     * May be null, for example in the relational query subclass; getServer then returns null.
     */
    private AccessPathToRelationalData _accessPath;
    private Table _table;
    /**
     * The qualified columns kept in the map, in order; callers get only copies through getColumns.
     */
    private List _columns = new ArrayList();
    /**
     * Null until a column is first omitted, or until one is read back with the map.
     */
    private ColumnManagerImpl _columnManager;
    /**
     * Saved together with _specialCharEnabled as the single attribute "isQuoted".
     */
    private boolean _caseEnabled;
    private boolean _specialCharEnabled;

    public DataSourceTableImpl() {}

    /**
     * With a non-null table, this data source listens to the table and starts with a qualified
     * column for each of the table's columns.
     */
    DataSourceTableImpl(AbstractBusinessModel model, AccessPathToRelationalData accessPath, Table table) throws MetadataException {
        super(model);
        _accessPath = accessPath;
        _table = table;
        if (table != null) {
            listenTo(table);
            List physical = table.getColumns();
            for (int i = 0; i < physical.size(); i++) {
                _columns.add(new QualifiedColumnImpl(this, (Column)physical.get(i)));
            }
        }
    }

    protected String getDefaultIDPrefix() {
        return "DataSourceTable";
    }

    protected String getDefinitionElementName() {
        return "DataSourceTable";
    }

    public AccessPathToRelationalData getAccessPath() {
        return _accessPath;
    }

    public Table getTable() {
        return _table;
    }

    /** The qualified columns of the table that the map keeps. */
    public List getColumns() {
        // A copy, so callers cannot change the kept columns except through omitColumn.
        return new ArrayList(_columns);
    }

    public String getSasName() {
        try {
            return _table == null ? null : _table.getSasName();
        }
        catch (MetadataException e) {
            // A failure to read the table's name gives null rather than an exception.
            return null;
        }
    }

    public String getDbmsName() throws MetadataException {
        return _table.getDbmsName();
    }

    public List getKeys(Class c) throws MetadataException {
        return _table.getKeys(c);
    }

    public RelationalSchema getOwningSchema() throws MetadataException {
        // The access path's schema wins; the table's own schema is used only when there is no
        // access path or it has no schema.
        return _accessPath != null && _accessPath.getRelationalSchema() != null ? _accessPath.getRelationalSchema() : _table.getOwningSchema();
    }

    public String getType() {
        return _table == null ? null : _table.getType();
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Table;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // When given another table data source, compares against that source's table, so two data
        // sources on equivalent tables count as equivalent.
        PhysicalResource other = res instanceof DataSourceTableImpl ? ((DataSourceTableImpl)res)._table : res;
        return _table != null && _table.isPhysicallyEquivalent(other);
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return type == ExternalResourceType.Column ? getColumns() : new ArrayList();
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return _table == null ? null : _table.getParentResource();
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        _table.addUnresolvedChildResource(childResource);
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        _table.setUnresolvedParentResource(parentResource);
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        _table.setUnresolvedProperties(sourceResource);
    }

    public SoftwareServer getServer() {
        return _accessPath == null ? null : _accessPath.getServer();
    }

    public StructureOfData getStructure() {
        // Always relational and not OLAP; isCompatibleWith in DataSourceImpl relies on this
        // structure.
        return new StructureOfData(true, false);
    }

    /** Whether the table's column names are case sensitive (and must be quoted). */
    public boolean isCaseEnabled() throws MetadataException {
        return _caseEnabled;
    }

    /** Whether the table's column names may hold special characters (and must be quoted). */
    public boolean isSpecialCharEnabled() throws MetadataException {
        return _specialCharEnabled;
    }

    public void setCaseEnabled(boolean enabled) throws MetadataException {
        // changeableCheck runs before the field changes, so a refused change leaves the flag as it
        // was.
        changeableCheck();
        _caseEnabled = enabled;
    }

    public void setSpecialCharEnabled(boolean enabled) throws MetadataException {
        changeableCheck();
        _specialCharEnabled = enabled;
    }

    /** Adds a qualified column on the column (a column of a query's result). */
    void addColumn(Column column) {
        // Used by the relational query subclass, whose columns come from result items rather than
        // from a table.
        _columns.add(new QualifiedColumnImpl(this, column));
    }

    /** The column manager's names of left-out columns become the omitted columns again. */
    void resolveColumnManagerOmittedColumns() {
        if (_columnManager != null) {
            _columnManager.resolveOmittedColumns(this);
        }
    }

    /**
     * Adds a qualified column for each column of the table that the map neither keeps nor
     * left out on purpose (columns added to the table since the map was saved), and drops the
     * qualified columns whose column no longer exists.
     */
    ReadModification addUnusedColumns() throws MetadataException {
        // Example: the table has A, B and C; the map keeps A and D, and D is resolved but no
        // longer in the table; C is omitted. Then kept becomes [A] and D is removed. B is added,
        // while A (kept) and C (omitted) are skipped, which leaves A and B with added [B] and
        // removed [D].
        ReadModification mod = new ReadModification(this);
        // With no table, or an unresolved one, nothing is changed and an empty modification is
        // returned.
        if (_table == null || _table.isUnresolved()) {
            return mod;
        }
        List physical = _table.getColumns();
        List kept = new ArrayList();
        for (int i = 0; i < _columns.size(); i++) {
            QualifiedColumnImpl qc = (QualifiedColumnImpl)_columns.get(i);
            // Columns are matched by identity, not by equals.
            if (firstIndexOfUsingEqualsEquals(physical, qc.getColumn()) >= 0) {
                kept.add(qc.getColumn());
            }
            else if (qc.getColumn() == null || !qc.getColumn().isUnresolved()) {
                mod._removed.add(qc);
            }
        }
        // Removal happens before the add loop, so removed columns are never matched again.
        _columns.removeAll(mod._removed);
        for (int i = 0; i < physical.size(); i++) {
            Column c = (Column)physical.get(i);
            // The omitted check keeps columns left out on purpose from coming back on every read.
            boolean omitted = _columnManager != null && _columnManager.isOmitted(c);
            if (firstIndexOfUsingEqualsEquals(kept, c) < 0 && !omitted) {
                QualifiedColumnImpl qc = new QualifiedColumnImpl(this, c);
                _columns.add(qc);
                mod._added.add(qc);
            }
        }
        // Logged only when something changed and debug logging is on for this object.
        if (mod.hasModsToTellAPIUser() && Logger.isDebugEnabled(this)) {
            Logger.debug(getIdentityString() + ": added " + mod._added.size() + ", removed " + mod._removed.size() + " columns", this);
        }
        return mod;
    }

    /** Leaves the column out of the map (it stays out when the table is read again). */
    public void omitColumn(QualifiedColumn column) throws MetadataException {
        changeableCheck();
        // A column that is not in the map is ignored: no manager is created and no event is fired.
        if (_columns.remove(column)) {
            if (_columnManager == null) {
                // The manager is created on the first omission.
                _columnManager = new ColumnManagerImpl(getModel());
            }
            // The underlying column is recorded, not the qualified column, so the omission still
            // holds after the qualified columns are rebuilt.
            _columnManager.addOmitted(((QualifiedColumnImpl)column).getColumn());
            fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_table);
        if (_accessPath != null) {
            intoList.add(_accessPath.getServer());
            intoList.add(_accessPath.getRelationalSchema());
        }
        intoList.addAll(_columns);
        intoList.add(_columnManager);
    }

    /**
     * The data source is unusable when its table, server or schema is; a missing column only
     * makes the items on it unusable.
     */
    public List getReasonsUnusable() {
        List reasons = new ArrayList();
        accumulateReasonsItemItselfIsUnusable(reasons);
        // Only the table, server and schema are checked; column problems are not added here.
        PhysicalResource[] resources = { _table, getServer(), _accessPath == null ? null : _accessPath.getRelationalSchema() };
        for (int i = 0; i < resources.length; i++) {
            if (resources[i] != null) {
                reasons.addAll(resources[i].getReasonsUnusable());
            }
        }
        return reasons;
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _table = (Table)replace(_table, oldObject, newObject);
        // AccessPathToRelationalData is rebuilt rather than changed, and only when its server or
        // schema is the object being replaced.
        if (_accessPath != null && (_accessPath.getServer() == oldObject || _accessPath.getRelationalSchema() == oldObject)) {
            _accessPath = new AccessPathToRelationalData((RelationalServer)replace(_accessPath.getServer(), oldObject, newObject),
                (RelationalSchema)replace(_accessPath.getRelationalSchema(), oldObject, newObject));
        }
        replaceInList(_columns, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The two flags are stored as one attribute, true if either is set.
        setBooleanAttr(thisElement, "isQuoted", _caseEnabled || _specialCharEnabled, false);
        writeRelatedObject(_table, thisElement, writingContext, "Table");
        if (_accessPath != null) {
            writeRelatedObject(_accessPath.getServer(), thisElement, writingContext, "Server");
            writeRelatedObject(_accessPath.getRelationalSchema(), thisElement, writingContext, "Schema");
        }
        writeRelatedObjects(_columns, thisElement, writingContext, "Columns");
        writeRelatedObject(_columnManager, thisElement, writingContext, "ColumnManagementInfo");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // On reading, both flags take the value of the single "isQuoted" attribute, so setting
        // only one of them comes back as both.
        _caseEnabled = attrsProvider.consumeBooleanAttr("isQuoted", false);
        _specialCharEnabled = _caseEnabled;
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _table = (Table)riHolder.consumeObject("Table");
        Object server = riHolder.consumeObject("Server");
        Object schema = riHolder.consumeObject("Schema");
        // The access path is rebuilt when either the server or the schema was saved; with neither,
        // it stays as it was.
        if (server != null || schema != null) {
            _accessPath = new AccessPathToRelationalData((RelationalServer)server, (RelationalSchema)schema);
        }
        _columns = riHolder.consumeObjects("Columns", QualifiedColumn.class);
        _columnManager = (ColumnManagerImpl)riHolder.consumeObject("ColumnManagementInfo");
    }

    public Object clone() throws CloneNotSupportedException {
        DataSourceTableImpl clone = (DataSourceTableImpl)super.clone();
        // The column list is copied so the clone and the original can add or omit columns apart,
        // though they share the same qualified column objects.
        clone._columns = new ArrayList(_columns);
        return clone;
    }

    /** What reading a map changed in a table data source: columns added and removed. */
    public static class ReadModification {
        private final DataSourceTableImpl _dataSource;
        private final List _added = new ArrayList();
        private final List _removed = new ArrayList();

        ReadModification(DataSourceTableImpl dataSource) {
            _dataSource = dataSource;
        }

        public DataSourceTableImpl getDataSource() {
            return _dataSource;
        }

        public List getAddedColumns() {
            // Returns the live list, not a copy.
            return _added;
        }

        public List getRemovedColumns() {
            return _removed;
        }

        public boolean hasModsToTellAPIUser() {
            return !_added.isEmpty() || !_removed.isEmpty();
        }
    }
}
