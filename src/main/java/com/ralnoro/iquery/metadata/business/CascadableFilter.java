package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A filter that a prompt can cascade to: its condition limits the values of another prompt.
 */
public interface CascadableFilter {

    /**
     * The condition that limits the other prompt's values.
     */
    ExpressionInterface getExpression();
}
