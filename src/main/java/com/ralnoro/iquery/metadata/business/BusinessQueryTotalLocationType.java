package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

/**
 * Where the totals of an OLAP query are placed.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class BusinessQueryTotalLocationType extends AbstractEnumerationObject {

    /**
     * Renaming a string changes the persistent form, and saved models that hold the old name stop
     * matching.
     */
    public static final BusinessQueryTotalLocationType TOTAL_ROW_BOTTOM_COLUMN_RIGHT = new BusinessQueryTotalLocationType("TOTAL_ROW_BOTTOM_COLUMN_RIGHT");
    public static final BusinessQueryTotalLocationType TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT = new BusinessQueryTotalLocationType("TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT");
    public static final BusinessQueryTotalLocationType TOTAL_PARENT_PLACEHOLDER = new BusinessQueryTotalLocationType("TOTAL_PARENT_PLACEHOLDER");

    private BusinessQueryTotalLocationType(String type) {
        // Builds keys such as "BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER.txt" from
        // the name.
        super("BusinessQueryTotalLocationType." + type + ".txt", type, type);
    }

    /**
     * Typed form of the base method, which is given this class; defaultValue is passed on
     * unchanged.
     */
    public static BusinessQueryTotalLocationType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryTotalLocationType defaultValue) {
        return (BusinessQueryTotalLocationType) consumeValue(BusinessQueryTotalLocationType.class, attrsProvider, attrName, defaultValue);
    }
}
