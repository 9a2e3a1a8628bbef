package com.ralnoro.dataselectors.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter values held in a list, all read at once.
 */
public class DefaultFilterValueList extends ArrayList implements FilterValuesInterface {

    public static final String RB_KEY = "DefaultFilterValueList.";

    private String listLabel;
    private int next;

    public DefaultFilterValueList() {
    }

    public DefaultFilterValueList(Collection values) {
        if (values != null) {
            addAll(values);
        }
    }

    public List getFirstValues(long threshold) {
        next = 0;
        return getNextValues(threshold);
    }

    public List getNextValues(long threshold) {
        int end = threshold <= 0 ? size() : (int) Math.min(size(), next + threshold);
        List values = new ArrayList(subList(Math.min(next, end), end));
        next = end;
        return values;
    }

    public boolean hasMoreValues() {
        return next < size();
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
