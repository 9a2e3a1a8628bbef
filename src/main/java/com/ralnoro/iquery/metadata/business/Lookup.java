package com.ralnoro.iquery.metadata.business;

/**
 * How the values of a data item are looked up for prompts and filters.
 */
public interface Lookup extends Base, Cloneable {

    /**
     * Public so that any lookup can be copied, since Object's clone is protected.
     */
    Object clone() throws CloneNotSupportedException;
}
