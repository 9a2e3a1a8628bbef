package com.ralnoro.iquery.metadata.business.impl.security.ses;

import java.io.Serializable;

/**
 * A column of a table-info response: a column that the user may read.
 */
public class ColumnTO implements Serializable {

    /**
     * The only state; it is set once at construction and never changes.
     */
    private final String _name;

    public ColumnTO(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
