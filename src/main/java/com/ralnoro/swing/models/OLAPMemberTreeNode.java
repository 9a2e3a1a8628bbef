package com.ralnoro.swing.models;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node over a part of an OLAP result set. A node over an axis is shown with the
 * axis's name (rows for axis 1, columns for axis 0) and keeps the axis as its user object.
 */
public class OLAPMemberTreeNode extends DefaultMutableTreeNode {

    /**
     * The prefix of this class's keys in this package's bundle.
     */
    static final String RB_KEY = "OLAPMemberTreeNode.";

    private String label;

    public OLAPMemberTreeNode(Object userObject) {
        super(userObject);
    }

    public OLAPMemberTreeNode(Object userObject, String label) {
        super(userObject);
        this.label = label;
    }

    /** A node over an axis of a result set. */
    public OLAPMemberTreeNode(AxisInterface axis) {
        super(axis);
        this.label = axisLabel(axis);
    }

    /** @return the shown name of an axis: rows for axis 1, columns for axis 0, else its number */
    static String axisLabel(AxisInterface axis) {
        // If the number cannot be read, -1 stays, and the axis is shown through the axis.txt text
        // as -1.
        int number = -1;
        try {
            number = axis.getAxisNumber();
        } catch (OLAPException e) {
            // an axis that cannot tell its number is shown by its number -1
        }
        if (number == 1) {
            return RB.getStringResource(RB_KEY, "rows.txt");
        } else if (number == 0) {
            return RB.getStringResource(RB_KEY, "columns.txt");
        }
        // Any axis other than 0 or 1 is named by the axis.txt pattern, with its number as argument
        // {0}.
        return java.text.MessageFormat.format(RB.getStringResource(RB_KEY, "axis.txt"),
            new Object[] {String.valueOf(number)});
    }

    /** @return the shown name of the node */
    public String getLabel() {
        // With no label set, the user object's text is shown, and "null" if there is no user
        // object.
        return label != null ? label : String.valueOf(getUserObject());
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String toString() {
        return getLabel();
    }
}
