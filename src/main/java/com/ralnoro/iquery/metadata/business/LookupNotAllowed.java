package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.beans.PropertyChangeEvent;

/**
 * The lookup of a data item whose values may not be looked up.
 * It holds no state: the shared VALUE serves every data item.
 */
public class LookupNotAllowed extends AbstractModelItem implements Lookup {

    /**
     * Shared instance. With no state, any instance behaves the same.
     */
    public static final LookupNotAllowed VALUE = new LookupNotAllowed();

    public LookupNotAllowed() {
    }

    public Object clone() throws CloneNotSupportedException {
        // A plain shallow copy is enough, as there are no fields to copy.
        return super.clone();
    }

    public String getIdentityString() {
        return "LookupNotAllowed";
    }

    protected String getDefinitionElementName() {
        return "LookupNotAllowed";
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
