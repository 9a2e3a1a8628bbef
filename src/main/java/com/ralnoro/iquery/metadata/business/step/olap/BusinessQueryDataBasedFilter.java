package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A query-level filter on data values: the cells (rows) whose values of the left expressions
 * compare (with the operator) to the right expressions.
 */
public class BusinessQueryDataBasedFilter extends DataItemDataBasedFilter {

    public BusinessQueryDataBasedFilter() {}

    public BusinessQueryDataBasedFilter(List leftExpression, ComparisonOperator operator, List rightExpression) {
        super(leftExpression, operator, rightExpression);
    }

    /** Compares the left expressions' values with one value, kept as a numeric string expression. */
    public BusinessQueryDataBasedFilter(List leftExpression, ComparisonOperator operator, String value) {
        // A null value gives an empty right side, which the base class reports as unusable.
        super(leftExpression, operator, rightOf(value));
    }

    /**
     * Static because it runs inside the super(...) argument, before this object exists.
     */
    private static List rightOf(String value) {
        List out = new ArrayList();
        if (value != null) {
            // The value is kept as text and is not parsed here, so non-numeric text is not
            // rejected.
            out.add(new com.ralnoro.iquery.metadata.expr.StringExpression(value, NUMERIC_TYPE));
        }
        return out;
    }

    /** The expression type of numbers. */
    private static final int NUMERIC_TYPE = 2;

    protected String getDefinitionElementName() {
        return "BusinessQueryDataBasedFilter";
    }
}
