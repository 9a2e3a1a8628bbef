/*
 * A closed set of typed constants on AbstractEnumerationObject, used for a business query's action
 * types and sort directions. The private constructor means that the constants declared here are
 * the only instances. Each one passes its name, together with a resource key derived from that
 * name, to the base class. The static methods pass this class to the base class's generic lookups,
 * so each lookup sees only these constants, and they cast the result back to this type.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;

/**
 * The actions that a business query may support or disable, and the sort directions of its OLAP axes.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class BusinessQueryActionType extends AbstractEnumerationObject {

    /**
     * The first five constants are sort directions, the values that BusinessQuery's
     * getSortDirection and setSortDirection use.
     */
    public static final BusinessQueryActionType SORT_NONE = new BusinessQueryActionType("SORT_NONE");
    public static final BusinessQueryActionType SORT_ASCENDING = new BusinessQueryActionType("SORT_ASCENDING");
    public static final BusinessQueryActionType SORT_DESCENDING = new BusinessQueryActionType("SORT_DESCENDING");
    public static final BusinessQueryActionType SORT_HIERARCHICAL_ASCENDING = new BusinessQueryActionType("SORT_HIERARCHICAL_ASCENDING");
    public static final BusinessQueryActionType SORT_HIERARCHICAL_DESCENDING = new BusinessQueryActionType("SORT_HIERARCHICAL_DESCENDING");
    public static final BusinessQueryActionType SORT_CRITERIA = new BusinessQueryActionType("SORT_CRITERIA");
    public static final BusinessQueryActionType SORT_ORDER_PRECEDENCE = new BusinessQueryActionType("SORT_ORDER_PRECEDENCE");
    /**
     * Renaming any of these strings changes its persistent form, so a model saved under the old
     * name would no longer read back as this constant.
     */
    public static final BusinessQueryActionType RESULT_ITEM = new BusinessQueryActionType("RESULT_ITEM");
    public static final BusinessQueryActionType FILTER_ITEM = new BusinessQueryActionType("FILTER_ITEM");
    public static final BusinessQueryActionType TOTAL = new BusinessQueryActionType("TOTAL");
    public static final BusinessQueryActionType FORMAT_EMPTY = new BusinessQueryActionType("FORMAT_EMPTY");
    public static final BusinessQueryActionType EXPLICIT_JOIN_PATH = new BusinessQueryActionType("EXPLICIT_JOIN_PATH");
    /**
     * The PROPERTY_ constants name query properties, where the entries above name sorts, items,
     * totals and join paths.
     */
    public static final BusinessQueryActionType PROPERTY_RETURN_DISTINCT_VALUES = new BusinessQueryActionType("PROPERTY_RETURN_DISTINCT_VALUES");
    public static final BusinessQueryActionType PROPERTY_RETURN_UNFORMATTED_DATA = new BusinessQueryActionType("PROPERTY_RETURN_UNFORMATTED_DATA");
    public static final BusinessQueryActionType PROPERTY_EXCLUDE_EMPTY_DATA = new BusinessQueryActionType("PROPERTY_EXCLUDE_EMPTY_DATA");
    public static final BusinessQueryActionType PROPERTY_INLINE_SETOPERATIONDATASELECTION = new BusinessQueryActionType("PROPERTY_INLINE_SETOPERATIONDATASELECTION");
    public static final BusinessQueryActionType PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS = new BusinessQueryActionType("PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS");
    public static final BusinessQueryActionType PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED = new BusinessQueryActionType("PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED");
    public static final BusinessQueryActionType PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE = new BusinessQueryActionType("PROPERTY_BUSINESS_QUERY_OLAP_SORT_PRECEDENCE");

    private BusinessQueryActionType(String type) {
        // The resource key adds the class name as a prefix and ".txt" as a suffix: SORT_ASCENDING
        // gives "BusinessQueryActionType.SORT_ASCENDING.txt". The name itself is passed as both of
        // the remaining arguments.
        super("BusinessQueryActionType." + type + ".txt", type, type);
    }

    public static Enumeration enumeration() {
        // Passing the class limits the enumeration to the constants of this type.
        return enumeration(BusinessQueryActionType.class);
    }

    public static BusinessQueryActionType fromPersistentForm(String persistentForm) {
        // Maps a persistent form back to its constant through the base class lookup for this
        // class. The cast is valid because only constants of this class are registered under it.
        return (BusinessQueryActionType) fromPersistentForm(BusinessQueryActionType.class, persistentForm);
    }

    public static BusinessQueryActionType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryActionType defaultValue) {
        // Reads the named attribute from the provider and hands the default value to the base
        // class along with it.
        return (BusinessQueryActionType) consumeValue(BusinessQueryActionType.class, attrsProvider, attrName, defaultValue);
    }
}
