/*
 * Defines every action a data item can have as shared instances of an enumeration-object class,
 * grouped by name prefix into usages, sort orders, OLAP steps and other actions. The private
 * constructor keeps the instances to the eighteen constants below, each keyed by its own name. The
 * static helpers pass this class to the inherited lookups and cast the result back. Two
 * unmodifiable lists give the usage and sort groups in a fixed order; adding to them throws
 * UnsupportedOperationException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The actions of a data item: its usages, its sort directions, the OLAP steps and the other actions that it may support or disable.
 * The persistent form of each constant is its name, as written to and read back from the XML
 * of a saved model.
 */
public class DataItemActionType extends AbstractEnumerationObject {

    /**
     * Keep every constant above ALL_USAGE_ACTIONS and ALL_SORT_TYPE_ACTIONS at the end of the
     * class. Static fields initialize in textual order, so a list built before its constants would
     * hold nulls.
     */
    public static final DataItemActionType USAGE_DETAIL = new DataItemActionType("USAGE_DETAIL");
    public static final DataItemActionType USAGE_CATEGORY = new DataItemActionType("USAGE_CATEGORY");
    public static final DataItemActionType USAGE_AGGREGATE = new DataItemActionType("USAGE_AGGREGATE");
    public static final DataItemActionType SORT_NONE = new DataItemActionType("SORT_NONE");
    public static final DataItemActionType SORT_ASCENDING = new DataItemActionType("SORT_ASCENDING");
    public static final DataItemActionType SORT_DESCENDING = new DataItemActionType("SORT_DESCENDING");
    public static final DataItemActionType SORT_HIERARCHICAL_ASCENDING = new DataItemActionType("SORT_HIERARCHICAL_ASCENDING");
    public static final DataItemActionType SORT_HIERARCHICAL_DESCENDING = new DataItemActionType("SORT_HIERARCHICAL_DESCENDING");
    /**
     * SORT_CRITERIA is not in ALL_SORT_TYPE_ACTIONS, which holds only the five direction
     * constants.
     */
    public static final DataItemActionType SORT_CRITERIA = new DataItemActionType("SORT_CRITERIA");
    public static final DataItemActionType STEP_NAVIGATE = new DataItemActionType("STEP_NAVIGATE");
    public static final DataItemActionType STEP_RANK = new DataItemActionType("STEP_RANK");
    public static final DataItemActionType STEP_MEMBER_FILTER = new DataItemActionType("STEP_MEMBER_FILTER");
    public static final DataItemActionType STEP_DATABASED_FILTER = new DataItemActionType("STEP_DATABASED_FILTER");
    public static final DataItemActionType STEP_MEMBER_PROPERTY_FILTER = new DataItemActionType("STEP_MEMBER_PROPERTY_FILTER");
    public static final DataItemActionType STEP_DATE_FILTER = new DataItemActionType("STEP_DATE_FILTER");
    public static final DataItemActionType OTHER_FORMAT = new DataItemActionType("OTHER_FORMAT");
    public static final DataItemActionType OTHER_LOOKUP = new DataItemActionType("OTHER_LOOKUP");
    public static final DataItemActionType OTHER_CALCULATED_MEMBER = new DataItemActionType("OTHER_CALCULATED_MEMBER");

    /**
     * For SORT_ASCENDING this builds the key "DataItemActionType.SORT_ASCENDING.txt" and passes
     * "SORT_ASCENDING" as both of the other arguments, the persistent form among them.
     */
    private DataItemActionType(String type) {
        super("DataItemActionType." + type + ".txt", type, type);
    }

    public static Enumeration enumeration() {
        return enumeration(DataItemActionType.class);
    }

    public static DataItemActionType fromPersistentForm(String persistentForm) {
        return (DataItemActionType) fromPersistentForm(DataItemActionType.class, persistentForm);
    }

    /**
     * The cast holds only because this class is the one handed to the inherited helper; copying
     * this method into another enumeration means changing that class argument too.
     */
    public static DataItemActionType consumeValue(AttributesProvider attrsProvider, String attrName, DataItemActionType defaultValue) {
        return (DataItemActionType) consumeValue(DataItemActionType.class, attrsProvider, attrName, defaultValue);
    }

    /** The usages, in order. */
    public static final List ALL_USAGE_ACTIONS = Collections.unmodifiableList(Arrays.asList(
        new DataItemActionType[] { USAGE_DETAIL, USAGE_CATEGORY, USAGE_AGGREGATE }));

    /** The sort directions, in order. */
    public static final List ALL_SORT_TYPE_ACTIONS = Collections.unmodifiableList(Arrays.asList(
        new DataItemActionType[] { SORT_NONE, SORT_ASCENDING, SORT_DESCENDING,
                                   SORT_HIERARCHICAL_ASCENDING, SORT_HIERARCHICAL_DESCENDING }));
}
