package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;

/**
 * Checks on model objects.
 */
public class ObjectUtilities {

    private ObjectUtilities() {}

    /**
     * True when the data item aggregates through its expression: its usage is aggregate and
     * it names no aggregate function of its own, so the aggregation must be in the expression.
     */
    public static boolean isAggregationDefinedInExpression(DataItem item) {
        // A null aggregation type means the item has no function of its own; any non-aggregate
        // usage gives false whatever the type.
        return item.getUsage() == DataItemActionType.USAGE_AGGREGATE && item.getAggregationType() == null;
    }
}
