package com.ralnoro.storage.jdbc;

import java.sql.ResultSet;
import java.text.MessageFormat;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The rows of a {@link java.sql.ResultSet} as a Swing {@link ListModel}. An element is the
 * value of the first column, or, when a template text is set, the row's values put into it
 * as a {@link MessageFormat} pattern ({0} for the first column).
 */
public class JDBCToListModelAdapter extends JDBCAdapter implements ListModel {

    /**
     * Null while the JDBCAdapter constructor reads the first rows, because this initializer runs
     * only after that constructor returns.
     */
    protected EventListenerList listenerList = new EventListenerList();

    protected String templateText;

    public JDBCToListModelAdapter(ResultSet resultSet) {
        super(resultSet);
    }

    public int getSize() {
        return getResultRowCount();
    }

    public Object getElementAt(int index) {
        if (templateText == null) {
            // Without a template, an element is the value of the first column. A row past the end
            // of the result gives null.
            return getResultValueAt(index, 0);
        }
        int columns = getResultColumnCount();
        Object[] values = new Object[columns];
        for (int i = 0; i < columns; i++) {
            values[i] = getResultValueAt(index, i);
        }
        // The template is a MessageFormat pattern, so single quotes in it quote text and are not
        // shown.
        return MessageFormat.format(templateText, values);
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
        // Every element may change with the template. With no rows the range is 0 to -1.
        fireListChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1));
    }

    public void addListDataListener(ListDataListener l) {
        listenerList.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        listenerList.remove(ListDataListener.class, l);
    }

    /**
     * Tells the listeners of rows read ahead from a forward-only result set.
     */
    protected void rowsAdded(int firstRow, int lastRow) {
        fireListChanged(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, firstRow, lastRow));
    }

    /**
     * Any event type other than an interval added or removed is passed on as a change of contents.
     */
    protected void fireListChanged(ListDataEvent event) {
        // Rows read while the adapter is being made come before any listener.
        if (listenerList == null) {
            return;
        }
        Object[] listeners = listenerList.getListeners(ListDataListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ListDataListener listener = (ListDataListener) listeners[i];
            if (event.getType() == ListDataEvent.INTERVAL_ADDED) {
                listener.intervalAdded(event);
            } else if (event.getType() == ListDataEvent.INTERVAL_REMOVED) {
                listener.intervalRemoved(event);
            } else {
                listener.contentsChanged(event);
            }
        }
    }
}
