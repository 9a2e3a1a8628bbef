/*
 * Holds the operator for comparing an expression with the single value that another query returns.
 * The superclass keeps everything else about the comparison, and this class adds only the
 * operator. Setting the operator fires EVENT_CONDITION_CHANGED. The operator is written as the
 * "operator" attribute and read back with equality as the fallback.
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A comparison, with an operator, of an expression with the single value that another query
 * returns for its data item.
 */
public class CompareWithQueryResultsExpression extends AbstractComparisonWithQueryResultsExpression {

    /**
     * Starts as equality, so a new comparison means "=" until an operator is set or read.
     */
    private ComparisonOperator _comparisonOperator = ComparisonOperator.COMPARE_EQ;

    public CompareWithQueryResultsExpression() {
    }

    public ComparisonOperator getComparisonOperator() {
        return _comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator operator) {
        _comparisonOperator = operator;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected String getDefinitionElementName() {
        return "CompareWithQueryResults";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The superclass writes its part of the element first, then this adds the operator's
        // persistent form, which consumeAttributes passes back through fromPersistentForm.
        setAttr(thisElement, "operator", _comparisonOperator.getPersistentForm());
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        ComparisonOperator operator = ComparisonOperator.fromPersistentForm(attrsProvider.consumeAttr("operator"));
        // When fromPersistentForm gives null for the attribute's value, equality is kept, the same
        // as the field's starting value.
        _comparisonOperator = (operator == null) ? ComparisonOperator.COMPARE_EQ : operator;
    }
}
