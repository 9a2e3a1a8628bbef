package com.ralnoro.dataselectors.filters.timebased;

/**
 * The model of a time-based filter selector: the data item (a time dimension or a date item)
 * that the filter applies to.
 */
public interface TimeBasedFilterAdapterInterface {

    /**
     * The item is typed as Object so that it can hold either a time dimension or a date item.
     */
    Object getDataItem();

    void setDataItem(Object dataItem);
}
