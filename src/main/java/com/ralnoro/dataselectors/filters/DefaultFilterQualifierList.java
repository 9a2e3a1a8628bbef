/*
 * An ArrayList of the qualifiers a filter item offers, filled from an optional collection at
 * construction. A null collection gives an empty list.
 */
package com.ralnoro.dataselectors.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The qualifiers that a filter item offers.
 */
public class DefaultFilterQualifierList extends ArrayList implements FilterQualifierListInterface {

    public DefaultFilterQualifierList() {
    }

    public DefaultFilterQualifierList(Collection qualifiers) {
        if (qualifiers != null) {
            addAll(qualifiers);
        }
    }

    /**
     * Returns this list itself, so changes made through it change this object.
     */
    public List getFilterQualifierList() {
        return this;
    }
}
