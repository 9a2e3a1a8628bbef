package com.ralnoro.swing.visuals.tableview;

import javax.swing.table.TableModel;

/**
 * Helpers of the table view.
 */
public class TableViewUtil {

    /**
     * @return the name by which the model knows the column: its unique id where the model
     * has one, else its column name
     */
    public static String getColumnName(TableModel model, int column) {
        if (model instanceof TableColumnUniqueIDInterface) {
            Object id = ((TableColumnUniqueIDInterface) model).getColumnUniqueID(column);
            // If the model has no id for this column, the column name is used, as it is for models
            // without ids.
            if (id != null) {
                return id.toString();
            }
        }
        return model.getColumnName(column);
    }
}
