/*
 * Holds a key of a table data source as state fixed in the constructor: the physical key, the data
 * source, copies of the column and foreign key lists, and the primary flag. Getters hand out fresh
 * copies of the lists, and only the columns are reported as directly referenced items.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.UniqueKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A unique (or primary) key of a table data source: the physical key, the qualified columns
 * that make it, and the foreign keys that refer to it. Built from the tables when asked for.
 */
public class UniqueKeyImpl extends AbstractBusinessModelObject implements UniqueKey {

    private final com.ralnoro.iquery.metadata.physical.UniqueKey _physicalKey;
    private final DataSourceTable _dataSource;
    private final List _columns;
    private final List _foreignKeys;
    private final boolean _primary;

    public UniqueKeyImpl(com.ralnoro.iquery.metadata.physical.UniqueKey physicalKey, DataSourceTable dataSource, List qualifiedColumns,
                         List foreignKeys, boolean isPrimary) {
        // Takes the model from the data source when that is an AbstractModelItem. Otherwise,
        // including for a null data source, null is passed to the base constructor.
        super(dataSource instanceof AbstractModelItem ? (AbstractBusinessModel)((AbstractModelItem)dataSource).getModel() : null);
        _physicalKey = physicalKey;
        _dataSource = dataSource;
        // Copied on entry, so later changes to the caller's lists do not reach this key. A null
        // list throws NullPointerException here.
        _columns = new ArrayList(qualifiedColumns);
        _foreignKeys = new ArrayList(foreignKeys);
        _primary = isPrimary;
    }

    protected String getDefaultIDPrefix() {
        return "UniqueKey";
    }

    protected String getDefinitionElementName() {
        return "UniqueKey";
    }

    public com.ralnoro.iquery.metadata.physical.UniqueKey getPhysicalKey() {
        return _physicalKey;
    }

    public DataSourceTable getDataSource() {
        return _dataSource;
    }

    public List getColumns() {
        return new ArrayList(_columns);
    }

    public List getForeignKeys() {
        return new ArrayList(_foreignKeys);
    }

    public boolean isPrimary() {
        return _primary;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Only the columns are listed. The data source, physical key and foreign keys stay out of
        // the downward walk.
        intoList.addAll(_columns);
    }
}
