package com.ralnoro.swing.event;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A table model event with more kinds than the standard ones: the kind is an event type
 * of the table view (for example 17 for a column label change, 44 for a column move), with
 * the old and new values (labels) or the column's new index.
 */
public class SwingTableModelEvent extends TableModelEvent {

    private final int eventType;
    private final Object oldValue;
    private final Object newValue;
    private final int newIndex;

    /** An event that carries the old and new value of the column. */
    public SwingTableModelEvent(TableModel source, int firstRow, int lastRow, int column, int eventType,
            Object oldValue, Object newValue) {
        // The standard type is always UPDATE; listeners that know this class read the real kind
        // from getEventType instead.
        super(source, firstRow, lastRow, column, UPDATE);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
        // An event with old and new values never carries an index, so -1 marks it as having none.
        this.newIndex = -1;
    }

    /** An event that carries the new index of the column. */
    public SwingTableModelEvent(TableModel source, int firstRow, int lastRow, int column, int eventType,
            int newIndex) {
        super(source, firstRow, lastRow, column, UPDATE);
        this.eventType = eventType;
        this.oldValue = null;
        // An index event carries no values, so getOldValue and getNewValue return null for it.
        this.newValue = null;
        this.newIndex = newIndex;
    }

    /** @return the table view's event type */
    public int getEventType() {
        return eventType;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** @return the column's new index, or -1 */
    public int getNewIndex() {
        return newIndex;
    }
}
