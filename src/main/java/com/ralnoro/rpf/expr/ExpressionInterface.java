package com.ralnoro.rpf.expr;

/**
 * An operator over a left and a right operand. The operators are == != &gt; &gt;= &lt; &lt;= &amp;&amp; ||
 * and "(" for a parenthesized expression, whose content is its left operand.
 */
public interface ExpressionInterface extends ExpressionElementInterface {

    /**
     * One of the factory's operator constants, which it compares by identity when writing.
     */
    String getOperator();

    ExpressionElementInterface getLeftExpression();

    /** The right operand; null for "(". */
    ExpressionElementInterface getRightExpression();
}
