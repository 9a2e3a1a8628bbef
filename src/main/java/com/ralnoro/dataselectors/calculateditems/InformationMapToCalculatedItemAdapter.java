package com.ralnoro.dataselectors.calculateditems;

/**
 * A calculated item over a calculated data item of an information map; its factory reads
 * and writes the data item.
 */
public class InformationMapToCalculatedItemAdapter extends BaseCalculatedItemAdapter {

    /** @param businessObject the data item, or null for a new item */
    public InformationMapToCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, Object businessObject) {
        // The factory passed here does all reading and writing of the data item.
        super(factory, businessObject);
    }
}
