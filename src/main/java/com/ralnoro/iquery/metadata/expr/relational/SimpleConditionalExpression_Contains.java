/*
 * Tests that a character expression contains a given text. The superclass holds both operands, the
 * tested expression under "WhatToCompare" and the text under "RightExpr". The getters and setters
 * reach each one by that name, and the test is written as a "ContainsExpr" element.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A test that a character expression contains a given text.
 */
public class SimpleConditionalExpression_Contains extends AbstractConditionalExpression {

    public SimpleConditionalExpression_Contains() {
        super(new String[] { "WhatToCompare", "RightExpr" });
    }

    /** A contains test for the business model whose server runs it. */
    public SimpleConditionalExpression_Contains(BusinessModel businessModel) throws MetadataException {
        // Builds the same test with two operand slots as the no-argument constructor.
        this();
    }

    public ExpressionInterface getWhatToCompare() {
        return getOperand("WhatToCompare");
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setOperand("WhatToCompare", expression);
    }

    public ExpressionInterface getWhatToContain() {
        // The text to find is kept under "RightExpr", so this getter and its setter must both use
        // that name.
        return getOperand("RightExpr");
    }

    public void setWhatToContain(ExpressionInterface expression) {
        setOperand("RightExpr", expression);
    }

    protected String getDefinitionElementName() {
        return "ContainsExpr";
    }
}
