package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of data sources that a calculated item's expression can refer to: the physical
 * data sources or the business items of a model (read through its calculated object
 * factory as the tree is opened), or several such trees under one root.
 */
public class DataSourceTreeModel extends DefaultTreeModel implements DataSourceTreeInterface {

    /**
     * A tree over the factory's model.
     * @param usePhysical true for the physical data sources, false for the business items
     */
    public DataSourceTreeModel(String label, String description, CalculatedObjectFactoryInterface factory,
            boolean usePhysical) {
        // The root node reads the factory's model only as the tree is opened.
        super(new DataSourceTreeNode(label, description, factory, usePhysical));
    }

    /** A tree whose root holds the roots of the given trees. */
    public DataSourceTreeModel(DataSourceTreeInterface[] subTrees) {
        // The grouping root has an empty label and description; its children are the roots of the
        // given trees.
        super(new DataSourceTreeNode("", "", rootsOf(subTrees)));
    }

    private static List rootsOf(DataSourceTreeInterface[] subTrees) {
        List roots = new ArrayList();
        // Null entries are skipped and the order of the array is kept; an empty array gives a root
        // with no children.
        for (int i = 0; i < subTrees.length; i++) {
            if (subTrees[i] != null) {
                roots.add(subTrees[i].getRoot());
            }
        }
        return roots;
    }
}
