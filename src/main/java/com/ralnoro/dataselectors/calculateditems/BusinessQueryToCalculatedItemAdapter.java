package com.ralnoro.dataselectors.calculateditems;

/**
 * A calculated item over a calculated data item of a query; its factory reads the data
 * item and places new ones in the query.
 */
public class BusinessQueryToCalculatedItemAdapter extends BaseCalculatedItemAdapter {

    /** @param businessObject the data item, or null for a new item */
    public BusinessQueryToCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, Object businessObject) {
        // The factory passed here reads the data item and places new items in the query.
        super(factory, businessObject);
    }
}
