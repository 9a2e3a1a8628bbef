/*
 * Describes one foreign key. The physical key, the data source and copies of the two column lists
 * are fixed when it is built, and only the unique key can be set later. setUniqueKey has no
 * changeability check and fires no event. The getters hand out copies of the lists, so callers
 * cannot alter the key's columns.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ForeignKey;
import com.ralnoro.iquery.metadata.business.UniqueKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a table data source: the physical key, its qualified columns, the pairs of
 * (unique key column, foreign key column), and the unique key it refers to.
 */
public class ForeignKeyImpl extends AbstractBusinessModelObject implements ForeignKey {

    private final com.ralnoro.iquery.metadata.physical.ForeignKey _physicalKey;
    private final DataSourceTable _dataSource;
    private final List _columns;
    private final List _columnPairs;
    private UniqueKey _uniqueKey;

    public ForeignKeyImpl(com.ralnoro.iquery.metadata.physical.ForeignKey physicalKey, DataSourceTable dataSource, List qualifiedColumns,
                          List columnPairs) {
        // The model is taken from the data source only when that source is an AbstractModelItem;
        // otherwise the superclass gets a null model.
        super(dataSource instanceof AbstractModelItem ? (AbstractBusinessModel)((AbstractModelItem)dataSource).getModel() : null);
        _physicalKey = physicalKey;
        _dataSource = dataSource;
        // Copies the lists, so later changes to the caller's lists do not reach this key; a null
        // list throws NullPointerException.
        _columns = new ArrayList(qualifiedColumns);
        _columnPairs = new ArrayList(columnPairs);
    }

    protected String getDefaultIDPrefix() {
        return "ForeignKey";
    }

    protected String getDefinitionElementName() {
        return "ForeignKey";
    }

    public com.ralnoro.iquery.metadata.physical.ForeignKey getPhysicalKey() {
        return _physicalKey;
    }

    public DataSourceTable getDataSource() {
        return _dataSource;
    }

    public List getColumns() {
        return new ArrayList(_columns);
    }

    public List getColumnPairs() {
        return new ArrayList(_columnPairs);
    }

    public UniqueKey getUniqueKey() {
        return _uniqueKey;
    }

    public void setUniqueKey(UniqueKey uniqueKey) {
        _uniqueKey = uniqueKey;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Only the qualified columns are reported as direct references; the column pairs, data
        // source and unique key are not.
        intoList.addAll(_columns);
    }
}
