package com.ralnoro.dataselectors.filters;

/**
 * Adapts the filters of a model (a query, an information map) to a list of test nodes.
 */
public interface SimpleLogicListAdapterInterface extends FilterLogicListInterface {

    /** The filter items that the test nodes can use. */
    FilterItemListInterface getDataSource();
}
