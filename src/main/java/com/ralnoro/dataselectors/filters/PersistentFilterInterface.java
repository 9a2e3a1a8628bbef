package com.ralnoro.dataselectors.filters;

/**
 * A filter saved in a business model that a filter model can import.
 */
public interface PersistentFilterInterface {

    /**
     * The native filter object of the business model that gets imported.
     */
    Object getFilterObject();

    String getLabel();

    String getDescription();
}
