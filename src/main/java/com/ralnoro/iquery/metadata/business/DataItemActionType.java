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
     * Must be declared before the constants: static initializers run in textual order.
     */
    private static AbstractEnumerationObject[] ALL_DEFINED = new AbstractEnumerationObject[0];

    public static final DataItemActionType USAGE_DETAIL = new DataItemActionType("USAGE_DETAIL");
    public static final DataItemActionType USAGE_CATEGORY = new DataItemActionType("USAGE_CATEGORY");
    public static final DataItemActionType USAGE_AGGREGATE = new DataItemActionType("USAGE_AGGREGATE");
    public static final DataItemActionType SORT_NONE = new DataItemActionType("SORT_NONE");
    public static final DataItemActionType SORT_ASCENDING = new DataItemActionType("SORT_ASCENDING");
    public static final DataItemActionType SORT_DESCENDING = new DataItemActionType("SORT_DESCENDING");
    public static final DataItemActionType SORT_HIERARCHICAL_ASCENDING = new DataItemActionType("SORT_HIERARCHICAL_ASCENDING");
    public static final DataItemActionType SORT_HIERARCHICAL_DESCENDING = new DataItemActionType("SORT_HIERARCHICAL_DESCENDING");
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

    private DataItemActionType(String type) {
        super("DataItemActionType." + type + ".txt", type, type);
    }

    protected void registerInstance() {
        AbstractEnumerationObject[] t = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, t, 0, ALL_DEFINED.length);
        t[ALL_DEFINED.length] = this;
        ALL_DEFINED = t;
    }

    public static Enumeration enumeration() {
        return new AEOEnumerator(ALL_DEFINED);
    }

    public Enumeration enumerateSiblings() {
        return enumeration();
    }

    /**
     * The constant whose persistent form this is, or null for null or an unknown form.
     */
    public static DataItemActionType fromPersistentForm(String persistentForm) {
        if (persistentForm == null) {
            return null;
        }
        for (int i = 0; i < ALL_DEFINED.length; i++) {
            if (persistentForm.equals(ALL_DEFINED[i].getPersistentForm())) {
                return (DataItemActionType) ALL_DEFINED[i];
            }
        }
        return null;
    }

    /**
     * Reads the attribute of that name as a persistent form; the default when it is absent.
     */
    public static DataItemActionType consumeValue(AttributesProvider attrsProvider, String attrName, DataItemActionType defaultValue) {
        DataItemActionType value = fromPersistentForm(attrsProvider.consumeAttr(attrName));
        return value == null ? defaultValue : value;
    }

    /** The usages, in order. */
    public static final List ALL_USAGE_ACTIONS = Collections.unmodifiableList(Arrays.asList(
        new DataItemActionType[] { USAGE_DETAIL, USAGE_CATEGORY, USAGE_AGGREGATE }));

    /** The sort directions, in order. */
    public static final List ALL_SORT_TYPE_ACTIONS = Collections.unmodifiableList(Arrays.asList(
        new DataItemActionType[] { SORT_NONE, SORT_ASCENDING, SORT_DESCENDING,
                                   SORT_HIERARCHICAL_ASCENDING, SORT_HIERARCHICAL_DESCENDING }));
}
