package com.ralnoro.swing.visuals.tableview;

/**
 * A table model whose columns have ids that stay the same when their names change.
 */
public interface TableColumnUniqueIDInterface {

    /** @return the unique id of the column, or null if it has none */
    public Object getColumnUniqueID(int columnIndex);
}
