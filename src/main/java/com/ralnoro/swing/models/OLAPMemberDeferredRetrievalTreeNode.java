package com.ralnoro.swing.models;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.swing.visuals.dataselectors.sort.SortedItem;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The root of a tree over the tuples of some axes of an OLAP result set. Its children (a
 * node for each axis, in the order given, with a leaf for each tuple of that axis) are read
 * from the result set only when the tree first asks for them. With sortedItems set, a
 * tuple's leaf holds a {@link SortedItem} whose id is the list of the tuple's member names
 * and whose role is 2 for the row axis and 1 for the column axis, as a cell value sort
 * takes them; else it holds the tuple.
 */
public class OLAPMemberDeferredRetrievalTreeNode extends DefaultMutableTreeNode {

    private final OLAPDataSetInterface dataSet;
    private final int[] axisNumbers;
    private final boolean sortedItems;
    private boolean retrieved;

    public OLAPMemberDeferredRetrievalTreeNode(OLAPDataSetInterface dataSet, int[] axisNumbers, boolean sortedItems) {
        super(dataSet, true);
        this.dataSet = dataSet;
        this.axisNumbers = axisNumbers;
        this.sortedItems = sortedItems;
    }

    /** Reads the axes and tuples the first time the children are asked for. */
    private void retrieve() {
        if (retrieved) {
            return;
        }
        // Set before reading, so an OLAPException part way through is not retried on each later
        // call; the tree keeps only the axes read up to the failure.
        retrieved = true;
        try {
            for (int i = 0; i < axisNumbers.length; i++) {
                AxisInterface axis = dataSet.getResultSetMetadata().getAxis(axisNumbers[i]);
                if (axis == null) {
                    // A missing axis gets no node, so a child's index need not match its position
                    // in axisNumbers.
                    continue;
                }
                OLAPMemberTreeNode axisNode = new OLAPMemberTreeNode(axis);
                // Axis 1 (rows) gets role 2; any other axis gets role 1.
                int role = axis.getAxisNumber() == 1 ? 2 : 1;
                int count = axis.getTupleCount();
                for (int t = 0; t < count; t++) {
                    TupleInterface tuple = axis.getTuple(t);
                    TupleElementInterface[] elements = tuple.getElements(0, -1);
                    List names = new ArrayList();
                    StringBuffer label = new StringBuffer();
                    // A tuple with null elements gets an empty name list and an empty label.
                    for (int e = 0; elements != null && e < elements.length; e++) {
                        names.add(elements[e].getName());
                        if (e > 0) {
                            // Member labels are joined with dots, so a tuple of "2004" and "Q1" is
                            // labelled "2004.Q1".
                            label.append('.');
                        }
                        label.append(elements[e].getLabel());
                    }
                    Object leaf = sortedItems ? (Object) new SortedItem(label.toString(), 0, names, role) : tuple;
                    axisNode.add(new OLAPMemberTreeNode(leaf, label.toString()));
                }
                // Goes through the superclass count, so adding does not go back through the
                // overriding getChildCount.
                super.insert(axisNode, super.getChildCount());
            }
        } catch (OLAPException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
        }
    }

    public int getChildCount() {
        retrieve();
        return super.getChildCount();
    }

    public TreeNode getChildAt(int index) {
        retrieve();
        return super.getChildAt(index);
    }

    public boolean isLeaf() {
        // Always a branch, so the tree can show the root as expandable without first reading the
        // result set.
        return false;
    }

    public String toString() {
        // The root is shown with no text rather than with its user object, the data set.
        return "";
    }
}
