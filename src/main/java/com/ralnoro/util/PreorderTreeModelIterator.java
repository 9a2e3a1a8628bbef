/*
 * Walks a Swing tree model depth-first using an explicit stack seeded with the root; each next
 * call pops one node and pushes its children.
 */
package com.ralnoro.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeModel;

/**
 * Iterates over the nodes of a tree model in preorder: the root, then each child's subtree in
 * turn.
 */
public class PreorderTreeModelIterator implements Iterator {

    private final TreeModel model;
    private final List stack = new ArrayList();

    public PreorderTreeModelIterator(TreeModel model) {
        this.model = model;
        if (model != null && model.getRoot() != null) {
            stack.add(model.getRoot());
        }
    }

    public boolean hasNext() {
        return !stack.isEmpty();
    }

    public Object next() {
        if (stack.isEmpty()) {
            throw new NoSuchElementException();
        }
        Object node = stack.remove(stack.size() - 1);
        // Pushing children last to first leaves the first child on top, so a root with children A,
        // B yields root, A, A's subtree, then B.
        for (int i = model.getChildCount(node) - 1; i >= 0; i--) {
            stack.add(model.getChild(node, i));
        }
        return node;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
