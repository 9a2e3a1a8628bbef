/*
 * Defines the fixed set of boolean settings that a business query can carry, as shared instances
 * of an enumeration-object class rather than a Java enum. The private constructor keeps the
 * instances to the ten constants below. Each constant's string is its persistent name and also the
 * root of its ".txt" key. enumeration() hands this class to the inherited helper to list them.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;

/**
 * The boolean properties of a business query.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class BusinessQueryProperty extends AbstractEnumerationObject {

    /**
     * Saved XML holds the string passed in, so renaming it stops saved models from reading the
     * property back; RETURN_DISTINCT_VALUES, for example, gets the key
     * "BusinessQueryProperty.RETURN_DISTINCT_VALUES.txt".
     */
    public static final BusinessQueryProperty RETURN_DISTINCT_VALUES = new BusinessQueryProperty("RETURN_DISTINCT_VALUES");
    public static final BusinessQueryProperty RETURN_UNFORMATTED_DATA = new BusinessQueryProperty("RETURN_UNFORMATTED_DATA");
    public static final BusinessQueryProperty EXCLUDE_EMPTY_DATA = new BusinessQueryProperty("EXCLUDE_EMPTY_DATA");
    public static final BusinessQueryProperty INLINE_SETOPERATIONDATASELECTION = new BusinessQueryProperty("INLINE_SETOPERATIONDATASELECTION");
    public static final BusinessQueryProperty EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS = new BusinessQueryProperty("EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS");
    public static final BusinessQueryProperty JOIN_PATH_OPTIMIZATIONS_DISABLED = new BusinessQueryProperty("JOIN_PATH_OPTIMIZATIONS_DISABLED");
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_SORT_PRECEDENCE = new BusinessQueryProperty("BUSINESS_QUERY_OLAP_SORT_PRECEDENCE");
    public static final BusinessQueryProperty OLAP_SELECTED_PARENTS_ONLY = new BusinessQueryProperty("OLAP_SELECTED_PARENTS_ONLY");
    public static final BusinessQueryProperty BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED = new BusinessQueryProperty("BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED");
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES = new BusinessQueryProperty("BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES");

    private BusinessQueryProperty(String type) {
        super("BusinessQueryProperty." + type + ".txt", type, type);
    }

    public static Enumeration enumeration() {
        return enumeration(BusinessQueryProperty.class);
    }
}
