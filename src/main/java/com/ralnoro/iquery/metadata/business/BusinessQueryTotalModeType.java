package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

/**
 * How the totals of an OLAP query are computed: from the visible values, or as the cube holds them.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class BusinessQueryTotalModeType extends AbstractEnumerationObject {

    public static final BusinessQueryTotalModeType VISUAL_VALUES = new BusinessQueryTotalModeType("VISUAL_VALUES");
    /**
     * Renaming either string changes what saved models must hold to match this constant.
     */
    public static final BusinessQueryTotalModeType CUBE_VALUES = new BusinessQueryTotalModeType("CUBE_VALUES");

    private BusinessQueryTotalModeType(String type) {
        // Builds keys such as "BusinessQueryTotalModeType.CUBE_VALUES.txt" from the name.
        super("BusinessQueryTotalModeType." + type + ".txt", type, type);
    }

    public static BusinessQueryTotalModeType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryTotalModeType defaultValue) {
        return (BusinessQueryTotalModeType) consumeValue(BusinessQueryTotalModeType.class, attrsProvider, attrName, defaultValue);
    }
}
