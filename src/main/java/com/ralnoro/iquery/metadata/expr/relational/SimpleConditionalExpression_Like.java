/*
 * Tests that an expression matches a LIKE pattern. The superclass holds both operands, the tested
 * expression under "WhatToCompare" and the pattern under "RightExpr", and the accessors reach them
 * by those names. The test is written as a "LikeExpr" element.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A test that an expression matches a LIKE pattern, where % matches any characters and _ one.
 */
public class SimpleConditionalExpression_Like extends AbstractConditionalExpression {

    public SimpleConditionalExpression_Like() {
        super(new String[] { "WhatToCompare", "RightExpr" });
    }

    public ExpressionInterface getWhatToCompare() {
        return getOperand("WhatToCompare");
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setOperand("WhatToCompare", expression);
    }

    public ExpressionInterface getPatternExpression() {
        // The pattern is kept under "RightExpr", so this getter and its setter must both use that
        // name.
        return getOperand("RightExpr");
    }

    public void setPatternExpression(ExpressionInterface expression) {
        setOperand("RightExpr", expression);
    }

    protected String getDefinitionElementName() {
        return "LikeExpr";
    }
}
