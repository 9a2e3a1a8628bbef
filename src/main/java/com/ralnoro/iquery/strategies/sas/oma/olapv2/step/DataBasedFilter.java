/*
 * Builds the comparison used by data-based filter steps: a tuple of criteria, an MDX comparison
 * operator and the first right-hand value. The tuple builder is also used by the bottom-rank
 * filter and the axis sort in MDXGeneration, so changing how an element is written changes all of
 * them.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.Iterator;
import java.util.List;

/**
 * The condition of a data-based filter step ("(tuple) op value"), appended to the
 * FILTER({set}, opening that the step manager has written.
 */
public class DataBasedFilter {

    protected DataBasedFilter() {
    }

    public static String getMDXExpression(DataSelection dataSelection, String filterExpression,
            DataItemDataBasedFilter step, OLAPValues olapValues) throws GenerationException {
        // Nothing is prepended: filterExpression must already hold the opening FILTER({set}, and
        // this method adds no closing parenthesis.
        return filterExpression + buildCondition(dataSelection, step.getLeftExpression(), step.getOperator(),
                step.getRightExpression(), olapValues);
    }

    /** "(m1, m2, [Measures].[x]) > 100": the tuple of the criteria, the operator and the value. */
    static String buildCondition(DataSelection dataSelection, List criteria, ComparisonOperator operator,
            List values, OLAPValues olapValues) throws GenerationException {
        // Example: criteria m and [Measures].[Sales], operator COMPARE_GT and value 100 give (m,
        // [Measures].[Sales]) > 100.
        return buildTuple(criteria, olapValues) + " " + buildOperator(operator) + " "
                + buildValue(dataSelection, values);
    }

    /** The value compared with: the first of the right-hand expressions. */
    static String buildValue(DataSelection dataSelection, List values) throws GenerationException {
        // Null or empty values give an empty value, so the condition ends with the operator and a
        // space.
        if (values == null || values.isEmpty()) {
            return "";
        }
        // Only the first value is used; any further values are ignored.
        Object value = values.get(0);
        return (value instanceof ExpressionInterface)
                ? MDXGenerationUtil.getExpressionValue((ExpressionInterface) value, dataSelection)
                : String.valueOf(value);
    }

    /** The tuple of criteria: members as their names, measures as their unique names. */
    public static String buildTuple(List criteria, OLAPValues olapValues) throws GenerationException {
        // An empty criteria list gives ().
        StringBuffer tuple = new StringBuffer("(");
        for (Iterator it = criteria.iterator(); it.hasNext();) {
            tuple.append(buildTupleElement(it.next(), olapValues));
            if (it.hasNext()) {
                tuple.append(", ");
            }
        }
        return tuple.append(")").toString();
    }

    static String buildTupleElement(Object element, OLAPValues olapValues) throws GenerationException {
        // StringExpression is tested first, so its text goes out exactly as written.
        if (element instanceof StringExpression) {
            try {
                return ((StringExpression) element).getText();
            }
            catch (MetadataException e) {
                throw new GenerationException(e, null);
            }
        }
        // Other expressions need the OLAP values; when none are given they fall through to the
        // checks below.
        if (element instanceof ExpressionInterface && olapValues != null) {
            return MDXGenerationUtil.buildCoreExpression((ExpressionInterface) element, olapValues);
        }
        // A data item backed by a physical measure is written in the measure's MDX form.
        if (element instanceof DataItem && ((DataItem) element).getExpression() instanceof Measure) {
            return MDXGenerationUtil.getMeasureExpression((Measure) ((DataItem) element).getExpression());
        }
        // Anything else is written in its string form; null becomes the text null.
        return String.valueOf(element);
    }

    static String buildOperator(ComparisonOperator operator) {
        // COMPARE_EQ, any operator not listed and null all fall back to =, since equals on a
        // constant never matches null.
        if (ComparisonOperator.COMPARE_NEQ.equals(operator)) return "<>";
        if (ComparisonOperator.COMPARE_LT.equals(operator)) return "<";
        if (ComparisonOperator.COMPARE_GT.equals(operator)) return ">";
        if (ComparisonOperator.COMPARE_LE.equals(operator)) return "<=";
        if (ComparisonOperator.COMPARE_GE.equals(operator)) return ">=";
        return "=";
    }
}
