package com.ralnoro.expressions.visuals;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * A node of a data source tree: a data source, a column, a data item or a folder that a user can
 * pick to insert its name into a calculation.
 */
public interface DataSourceNodeInterface extends TreeNode {

    String getName();

    String getDisplayName();

    String getDescription();

    String getToolTip();

    /**
     * The flag picks the icon of the open or the closed node; getImageName takes the same flag.
     */
    Icon getImageIcon(boolean expanded);

    String getImageName(boolean expanded);

    /** The text that inserts the node into a calculation. */
    String getInsertName();

    /** The distinct values of the node, or null when it has none to show. */
    DistinctValuesInterface getDistinctValuesInterface();

    DataValuesInterface getDataValuesInterface();

    FormattedValuesInterface getFormattedValuesInterface();
}
