package com.ralnoro.iquery.metadata.expr.relational;

/**
 * A test that an expression equals one of the values that another query returns for its data
 * item.
 */
public class InQueryResultsExpression extends AbstractComparisonWithQueryResultsExpression {

    public InQueryResultsExpression() {
    }

    /**
     * Operands, writing and reading all come from the base class; only the element name differs.
     */
    protected String getDefinitionElementName() {
        return "InQueryResults";
    }
}
