package com.ralnoro.expressions.visuals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list of operations; a null element separates two groups.
 */
public class OperationList extends AbstractListModel implements OperationListInterface {

    private static final long serialVersionUID = 1L;

    private final List _operations = new ArrayList();

    public OperationList() {
    }

    /** Adds an operation at the end, or a group separator for null. */
    public void add(Operation operation) {
        // Null is kept as a group separator.
        _operations.add(operation);
        // Listeners hear of one new row at the last index: a fifth element is reported as 4 to 4.
        fireIntervalAdded(this, _operations.size() - 1, _operations.size() - 1);
    }

    public int getSize() {
        return _operations.size();
    }

    public Object getElementAt(int index) {
        return _operations.get(index);
    }
}
