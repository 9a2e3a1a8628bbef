package com.ralnoro.storage.flattened.sasmdx;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a detail (drill-through) result set as a Swing table model: the rows are read
 * once when the adapter is made, and the column names are the result's column labels.
 */
public class FlattenResultSetToTableModelAdapter extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final String[] columnNames;
    private final Class[] columnClasses;
    private final List rows = new ArrayList();

    /**
     * @param resultSet the detail rows
     * @param closeResultSet true to close the result set once its rows are read
     */
    public FlattenResultSetToTableModelAdapter(ResultSet resultSet, boolean closeResultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        columnNames = new String[count];
        columnClasses = new Class[count];
        for (int i = 0; i < count; i++) {
            String label = metaData.getColumnLabel(i + 1);
            // Some drivers give no label, so the column name is used instead.
            columnNames[i] = label != null ? label : metaData.getColumnName(i + 1);
            int type = metaData.getColumnType(i + 1);
            // Only these four floating and decimal types report Double. All others, integer types
            // included, report Object.
            columnClasses[i] = type == java.sql.Types.DOUBLE || type == java.sql.Types.NUMERIC
                || type == java.sql.Types.DECIMAL || type == java.sql.Types.FLOAT ? Double.class : Object.class;
        }
        // Rows already consumed before this call are read too. On a forward-only result set, JDBC
        // makes beforeFirst throw SQLException.
        resultSet.beforeFirst();
        while (resultSet.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                // JDBC columns count from 1 and the row array from 0.
                row[i] = resultSet.getObject(i + 1);
            }
            rows.add(row);
        }
        // The values are copied into rows first, so the model stays readable after the close.
        if (closeResultSet) {
            resultSet.close();
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public Object getValueAt(int row, int column) {
        return ((Object[]) rows.get(row))[column];
    }
}
