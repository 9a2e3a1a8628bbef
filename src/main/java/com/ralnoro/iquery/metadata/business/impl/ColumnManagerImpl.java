package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Keeps the columns of a table data source that were left out of the map on purpose, so that
 * reading the map again does not add them back. Columns are kept by their server names.
 */
public class ColumnManagerImpl extends AbstractModelItem {

    /**
     * Server names, without duplicates, in the order added. Not final because consumeAttributes
     * replaces the whole list.
     */
    private List _omittedNames = new ArrayList();

    public ColumnManagerImpl() {}

    ColumnManagerImpl(AbstractModel model) {
        super(model);
    }

    protected String getDefinitionElementName() {
        return "ColumnMgr";
    }

    void addOmitted(Column column) throws MetadataException {
        // A null column, or one without a server name, is ignored.
        String name = column == null ? null : column.getSasName();
        if (name != null && !_omittedNames.contains(name)) {
            _omittedNames.add(name);
        }
    }

    boolean isOmitted(Column column) throws MetadataException {
        return column != null && _omittedNames.contains(column.getSasName());
    }

    /** Drops the names of columns that the table no longer has. */
    void resolveOmittedColumns(DataSourceTableImpl dataSource) {
        try {
            // Only a resolved table has a column list to compare with. Otherwise the names are
            // kept, so a table not yet found loses none of them.
            if (dataSource.getTable() != null && !dataSource.getTable().isUnresolved()) {
                List names = new ArrayList();
                List columns = dataSource.getTable().getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    names.add(((Column)columns.get(i)).getSasName());
                }
                // For example, omitted [A, B] with table columns [B, C] leaves [B].
                _omittedNames.retainAll(names);
            }
        }
        catch (MetadataException e) {
            // the names are kept as read
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        setCommaSeparatedStringAttr(thisElement, "omittedColumns", _omittedNames);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        // Replaces the list outright. An absent attribute gives an empty list; duplicates in the
        // attribute are kept.
        _omittedNames = attrsProvider.consumeCommaSeparatedStringAsList("omittedColumns");
    }
}
