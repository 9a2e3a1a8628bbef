package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A comparison of an expression with the results of another query.
 */
public abstract class AbstractComparisonWithQueryResultsExpression extends AbstractConditionalExpression {

    /**
     * The right expression is a data item of another query; the condition compares the left
     * expression (what to compare) with the values that query returns for it.
     */
    protected AbstractComparisonWithQueryResultsExpression() {
        // The getters and setters below look operands up by these exact names.
        super(new String[] { "LeftExpr", "RightExpr" });
    }

    /** The left expression: what is compared with the query results. */
    public ExpressionInterface getWhatToCompare() {
        // Reads the same "LeftExpr" operand as getLeftExpression, so both name pairs change one
        // value.
        return getLeftExpression();
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setLeftExpression(expression);
    }

    public ExpressionInterface getLeftExpression() {
        return getOperand("LeftExpr");
    }

    public void setLeftExpression(ExpressionInterface expression) {
        setOperand("LeftExpr", expression);
    }

    public ExpressionInterface getRightExpression() {
        return getOperand("RightExpr");
    }

    public void setRightExpression(ExpressionInterface expression) {
        setOperand("RightExpr", expression);
    }
}
