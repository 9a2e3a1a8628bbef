package com.ralnoro.dataselectors.filters;

import java.util.Collection;

/**
 * A filter item list filled by its user.
 */
public class DefaultFilterItemList extends AbstractFilterItemListBase {

    /**
     * Used when the list is built empty and filled later with add or addAll.
     */
    public DefaultFilterItemList() {
    }

    public DefaultFilterItemList(Collection items) {
        // A null collection gives an empty list.
        if (items != null) {
            addAll(items);
        }
    }
}
