package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A condition made of an expression that is not a condition itself, such as a boolean calculated item; it is true where the expression is.
 */
public class ConditionalExpressionAdapter extends AbstractConditionalExpression {

    public ConditionalExpressionAdapter() {
        // One operand slot, "Expr"; the accessors below address it by that name.
        super(new String[] { "Expr" });
    }

    public ConditionalExpressionAdapter(ExpressionInterface expression) {
        // this() runs first so the "Expr" slot exists before initOperand fills it.
        this();
        initOperand("Expr", expression);
    }

    public ExpressionInterface getExpression() {
        return getOperand("Expr");
    }

    public void setExpression(ExpressionInterface expression) {
        setOperand("Expr", expression);
    }

    protected String getDefinitionElementName() {
        return "ConditionalExprAdapter";
    }
}
