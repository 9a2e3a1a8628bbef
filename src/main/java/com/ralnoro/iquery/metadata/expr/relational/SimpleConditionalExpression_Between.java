/*
 * Tests that one expression lies between two others, with both bounds included. The superclass
 * holds all three operands under the names given in the constructor, and each getter and setter
 * reaches its operand by passing that name. The test is written as a "Between" element.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A test that an expression lies between a lower (left) and an upper (right) bound, both included.
 */
public class SimpleConditionalExpression_Between extends AbstractConditionalExpression {

    public SimpleConditionalExpression_Between() {
        // The lower bound is "LeftExpr" and the upper bound is "RightExpr". These names must stay
        // the same as the ones the accessors pass to getOperand and setOperand.
        super(new String[] { "WhatToCompare", "LeftExpr", "RightExpr" });
    }

    public ExpressionInterface getWhatToCompare() {
        return getOperand("WhatToCompare");
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setOperand("WhatToCompare", expression);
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

    protected String getDefinitionElementName() {
        return "Between";
    }
}
