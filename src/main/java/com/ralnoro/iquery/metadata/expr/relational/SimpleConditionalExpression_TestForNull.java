/*
 * Tests whether one expression is null. The superclass holds it as the single operand
 * "WhatToCompare", the getter and setter reach it by that name, and the test is written as a
 * "NullTest" element.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A test that an expression is null (missing); negated, that it is not.
 */
public class SimpleConditionalExpression_TestForNull extends AbstractConditionalExpression {

    public SimpleConditionalExpression_TestForNull() {
        super(new String[] { "WhatToCompare" });
    }

    public ExpressionInterface getWhatToCompare() {
        return getOperand("WhatToCompare");
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setOperand("WhatToCompare", expression);
    }

    protected String getDefinitionElementName() {
        return "NullTest";
    }
}
