package com.ralnoro.iquery.metadata.expr;

/**
 * An expression that stands for a fixed value.
 */
public interface ConstantExpressionInterface extends ExpressionInterface {

    /** Returns the value as the text the expression holds. */
    Object getValue();
}
