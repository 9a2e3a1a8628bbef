/*
 * Keeps, for each table data source, a list of unique keys and a list of foreign keys in two
 * insertion-ordered maps keyed by the same table. addTableAndKeys fills both maps together, so the
 * two key sets match and the table list can be read from the unique-key map alone. Getters return
 * copies. Every key in both maps counts as a downward reference.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.KeyRelationships;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The key relationships of a map: for each table data source, its unique keys and foreign
 * keys.
 */
public class KeyRelationshipsImpl extends AbstractBusinessModelObject implements KeyRelationships {

    /**
     * Tables keep the order in which they were added, so getDataSourceTables returns them in that
     * order.
     */
    private final Map _uniqueKeys = new LinkedHashMap();
    private final Map _foreignKeys = new LinkedHashMap();

    public KeyRelationshipsImpl() {}

    protected String getDefaultIDPrefix() {
        return "KeyRelationships";
    }

    protected String getDefinitionElementName() {
        return "KeyRelationships";
    }

    void addTableAndKeys(DataSourceTable table, List uniqueKeys, List foreignKeys) {
        _uniqueKeys.put(table, new ArrayList(uniqueKeys));
        _foreignKeys.put(table, new ArrayList(foreignKeys));
    }

    public List getDataSourceTables() {
        return new ArrayList(_uniqueKeys.keySet());
    }

    public List getUniqueKeys(DataSourceTable table) {
        List keys = (List)_uniqueKeys.get(table);
        // An unknown table yields a new empty list rather than null.
        return keys == null ? new ArrayList() : new ArrayList(keys);
    }

    public List getForeignKeys(DataSourceTable table) {
        List keys = (List)_foreignKeys.get(table);
        return keys == null ? new ArrayList() : new ArrayList(keys);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        for (java.util.Iterator it = _uniqueKeys.values().iterator(); it.hasNext();) {
            intoList.addAll((List)it.next());
        }
        for (java.util.Iterator it = _foreignKeys.values().iterator(); it.hasNext();) {
            intoList.addAll((List)it.next());
        }
    }
}
