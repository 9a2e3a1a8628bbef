/*
 * Exposes a backing list as filter values, both as a List and in pages. getFirstValues and
 * getNextValues share one cursor into that list. A List passed in is used without copying, any
 * other collection is copied, and null gives an empty list. The list label falls back to a
 * resource string on its first request.
 */
package com.ralnoro.dataselectors.filters;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter values over a list. The list is only read when the values are asked for, so a list
 * that retrieves its values on first use (data service or lookup values) is not read before.
 */
public class DefaultFilterValueList extends AbstractList implements FilterValuesInterface {

    public static final String RB_KEY = "DefaultFilterValueList.";

    private final List values;
    private String listLabel;
    private int next;

    public DefaultFilterValueList() {
        this(null);
    }

    public DefaultFilterValueList(Collection values) {
        // A List is wrapped as it is, so changes made to it elsewhere show through this object.
        this.values = values instanceof List ? (List) values : new ArrayList(values == null ? new ArrayList() : values);
    }

    public Object get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    public Object set(int index, Object element) {
        return values.set(index, element);
    }

    public void add(int index, Object element) {
        values.add(index, element);
        // modCount is raised on add and remove so that iterators of this list fail fast on a
        // change of size; set leaves the size alone and does not raise it.
        modCount++;
    }

    public Object remove(int index) {
        modCount++;
        return values.remove(index);
    }

    public List getFirstValues(long threshold) {
        next = 0;
        return getNextValues(threshold);
    }

    public List getNextValues(long threshold) {
        int size = values.size();
        // A threshold of zero or less takes all remaining values; otherwise the page ends at next
        // plus threshold, capped at the size. E.g. size 10, next 8 and threshold 5 give end 10 and
        // return the values at 8 and 9. Math.min keeps the start no greater than the end if the
        // list has shrunk below the cursor.
        int end = threshold <= 0 ? size : (int) Math.min(size, next + threshold);
        List result = new ArrayList(values.subList(Math.min(next, end), end));
        next = end;
        return result;
    }

    public boolean hasMoreValues() {
        return next < values.size();
    }

    public String getListLabel() {
        if (listLabel == null) {
            listLabel = RB.getStringResource(RB_KEY, "ListLabel.txt");
        }
        return listLabel;
    }

    public void setListLabel(String label) {
        listLabel = label;
    }
}
