package com.ralnoro.iquery.metadata.expr;

/**
 * An expression that yields true or false: a comparison, a test, or a combination of conditions.
 */
public interface ConditionalExpression extends ExpressionInterface {

    /** Whether the condition is negated. */
    boolean isNegated();

    void setIsNegated(boolean negated);
}
