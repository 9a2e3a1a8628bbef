/*
 * Compares a left and a right expression with an operator. The superclass holds the two operands
 * under "LeftExpr" and "RightExpr". The operator is this class's own field, written as the
 * "operator" attribute of a "Compare" element and read back with equality as the fallback.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A comparison of two expressions with an operator: left = right, left &lt; right, and so on.
 */
public class SimpleConditionalExpression_Comparison extends AbstractConditionalExpression {

    /**
     * Equality until an operator is set or read, so a new comparison means left = right.
     */
    private ComparisonOperator _comparisonOperator = ComparisonOperator.COMPARE_EQ;

    public SimpleConditionalExpression_Comparison() {
        super(new String[] { "LeftExpr", "RightExpr" });
    }

    public ComparisonOperator getComparisonOperator() {
        return _comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator operator) {
        _comparisonOperator = operator;
        // Fired after the field changes, so listeners see the new operator.
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        ComparisonOperator operator = ComparisonOperator.fromPersistentForm(attrsProvider.consumeAttr("operator"));
        // When fromPersistentForm gives null for the attribute's value, equality is kept. For
        // example, a saved element with no "operator" reads back as left = right.
        _comparisonOperator = (operator == null) ? ComparisonOperator.COMPARE_EQ : operator;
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
        return "Compare";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The operator's persistent form is the same text that consumeAttributes passes to
        // fromPersistentForm.
        setAttr(thisElement, "operator", _comparisonOperator.getPersistentForm());
    }
}
