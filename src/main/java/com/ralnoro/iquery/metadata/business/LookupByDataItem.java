package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.beans.PropertyChangeEvent;

/**
 * A lookup that offers the distinct values of the data item itself.
 * It holds no state: the shared VALUE serves every data item.
 */
public class LookupByDataItem extends AbstractModelItem implements Lookup {

    /**
     * Shared instance. With no state, any instance behaves the same.
     */
    public static final LookupByDataItem VALUE = new LookupByDataItem();

    public LookupByDataItem() {
    }

    /**
     * A plain shallow copy is enough, as there are no fields to copy.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getIdentityString() {
        return "LookupByDataItem";
    }

    protected String getDefinitionElementName() {
        return "LookupByDataItem";
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
