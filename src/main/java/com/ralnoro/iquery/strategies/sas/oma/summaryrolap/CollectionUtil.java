package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers of the axis building step.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /** The last element, or null for an empty list. */
    public static Object lastElement(List list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** A new list of all the elements but the last. */
    public static List exceptLast(List list) {
        // The sublist is copied, so changing the result leaves the argument untouched. An empty
        // list gives a new empty list instead of calling subList(0, -1).
        return list.isEmpty() ? new ArrayList() : new ArrayList(list.subList(0, list.size() - 1));
    }
}
