package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import java.util.List;

/**
 * A filter of a business model or query: a condition on its data items.
 */
public interface FilterItem extends BusinessItem, CascadableFilter, FilterCascadeContainer {

    /**
     * Sets the condition from which getDataItems and getPrompts take their results.
     */
    void setExpression(ExpressionInterface expression) throws MetadataException;

    /** The data items that the condition uses. */
    List getDataItems(int flags);

    /** The prompts that the condition uses. */
    List getPrompts(int flags);
}
