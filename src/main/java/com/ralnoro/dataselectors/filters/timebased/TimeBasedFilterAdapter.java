package com.ralnoro.dataselectors.filters.timebased;

/**
 * Base of the time-based filter adapters: holds the data item that the filter applies to.
 */
public abstract class TimeBasedFilterAdapter implements TimeBasedFilterAdapterInterface, Cloneable {

    private Object dataItem;

    protected TimeBasedFilterAdapter() {
    }

    public Object getDataItem() {
        return dataItem;
    }

    public void setDataItem(Object dataItem) {
        this.dataItem = dataItem;
    }

    /**
     * This is a shallow copy, so the clone holds the same data item object.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
