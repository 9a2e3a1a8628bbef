package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * An expression whose text refers to data items, so that the data items at the leaves of its
 * definition and any aggregation typed by the user can be found.
 */
public interface DataItemContainerExpression {

    /** Returns the data items that the expression refers to, through other data items. */
    List getLeafDataItems();

    /** Whether the expression text itself holds an aggregate function. */
    boolean containsUserTypedAggregation() throws MetadataException;
}
