/*
 * Sorts a data selection's effective filters into WHERE and HAVING groups. examineFilters first
 * breaks each filter expression at its non-negated AND conjunctions into separate new filter
 * items, then classifies each piece with the recursive examineFilterExpression and adds it to the
 * inherited _havingFilters or _whereFilters list. The classifier returns HAVING as soon as any
 * part of an expression carries an aggregate, and WHERE otherwise. Results are compared by
 * reference, so only the two constants declared here may be returned. The examiner writes no SQL
 * itself: prepareSQL is empty and writeSQL returns null.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.AbstractComparisonWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLSASFilterExaminer extends SQLFilterExaminerAbstract {
    /**
     * These constants are compared with == throughout, so a caller must test against these exact
     * instances rather than an equal string built elsewhere.
     */
    public final static String HAVING = "HAVING";
    public final static String WHERE = "WHERE";
    
    /**
     * Splitting must finish before classification, because each conjunct of one filter can land in
     * a different clause. For example, "region = 'East' AND total > 100", where total is a data
     * item with aggregate usage, becomes two items: the first goes to WHERE and the second to
     * HAVING.
     */
    public void examineFilters() throws GenerationException {
        List filters = _dataSelection.getEffectiveFilters();
        List splitFilters = new ArrayList();
        // The original FilterItem objects never reach the where or having lists; only the new
        // items created for each piece do, in left-to-right order.
        for (Iterator filterIterator = filters.iterator();filterIterator.hasNext();) {
            FilterItem filterItem = (FilterItem)filterIterator.next();
            ExpressionInterface expression = filterItem.getExpression();
            splitApartConjunctions(expression, splitFilters);
        }
        for (Iterator iterator = splitFilters.iterator(); iterator.hasNext();) {
            FilterItem filterItem = (FilterItem)iterator.next();
            ExpressionInterface expression = filterItem.getExpression();
            // The data selection itself is passed as the business model that supplies server
            // properties for text expressions.
            String filterType = examineFilterExpression(_dataSelection, expression);
            // The reference comparison holds because examineFilterExpression only ever returns the
            // HAVING or WHERE constant, never a fresh string or null.
            if (filterType == HAVING) {
                _havingFilters.add(filterItem);
            } else {
                _whereFilters.add(filterItem);
            }
        }
    }

    /**
     * Recursively descends through conjunctions and appends one new filter item per leaf to
     * splitFilters, preserving the left-to-right order of the leaves.
     */
    private void splitApartConjunctions(
            ExpressionInterface expression,
            List splitFilters)
            throws GenerationException {
        // Set by every branch that treats the current expression as an indivisible leaf instead of
        // descending into it.
        boolean insertExpression = false;
        
        if (expression instanceof CompoundConditionalExpression) {
            CompoundConditionalExpression exp = (CompoundConditionalExpression)expression;
            // Only a non-negated AND is split, since only a conjunction breaks into independent
            // parts; an OR or a negated AND is kept whole as one leaf.
            if (ConditionalRelationType.AND.equals(exp.getRelationType()) &&
                    !exp.isNegated() ) {
                splitApartConjunctions(exp.getLeftExpression(), splitFilters);
                splitApartConjunctions(exp.getRightExpression(), splitFilters);
            }
            else {
                insertExpression = true;
            }
        }
        else if (expression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression exp = 
                (MultipleConditionalExpression)expression;
            // A one-element multiple conditional that is not negated is always descended into,
            // whatever its relation, since it acts as its single child.
            if (exp.isNegated() ||
                    (exp.getExpressionCount() != 1 &&
                    !ConditionalRelationType.AND.equals(exp.getRelationType()))) {
                insertExpression = true;
            }
            else {
                // A non-negated AND with zero children adds nothing at all, while a zero-child
                // group with any other relation is inserted whole by the branch above.
                for (int i = 0, imax = exp.getExpressionCount(); i < imax; ++i) {
                    splitApartConjunctions(exp.getExpression(i), splitFilters);
                }
            }
        }
        else if (expression instanceof ConditionalExpressionAdapter) {
            ConditionalExpressionAdapter cea = 
                (ConditionalExpressionAdapter)expression;
            ExpressionInterface innerExpr = cea.getExpression();
            // The adapter is unwrapped only when it wraps another conditional container; otherwise
            // the adapter itself, not its inner expression, becomes the leaf, and the classifier
            // unwraps it later.
            if (innerExpr instanceof MultipleConditionalExpression ||
                    innerExpr instanceof CompoundConditionalExpression ||
                    innerExpr instanceof ConditionalExpressionAdapter) {
                splitApartConjunctions(innerExpr, splitFilters);
            }
            else {
                insertExpression = true;
            }
        }
        else {
            insertExpression = true;
        }
        
        if (insertExpression) {
            try {
                // New items are created through the data selection, and any metadata failure
                // aborts the whole split as a GenerationException.
                FilterItem splitFilter = _dataSelection.newFilterItem();
                splitFilter.setExpression(expression);
                splitFilters.add(splitFilter);
            }
            catch (MetadataException e) {
                throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("SQLSASFilterExaminer.splitApartConjunctions.MetadataException.txt"));
            }
        }
    }


    /**
     * Examine the specified filter expression and determine if we are going to
     * have a "where" clause or a "having" clause.  The business model is 
     * necessary to obtain information about the current database in order
     * to set the end result.
     */
    public static String examineFilterExpression(
            BusinessModel model,
            ExpressionInterface expression)
            throws GenerationException {
        // Default return must be where because when examining unknown expressions 
        // we will initially return null if we do not find any info on its type.
        String returnFilterType = WHERE;
        
        // Any child that needs HAVING makes the whole group HAVING, and the loop stops at that
        // first child. This branch returns directly, so the partial-result merge at the end does
        // not apply. An empty group stays WHERE.
        if (expression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression conditional = (MultipleConditionalExpression)expression;
            for (int i = 0; i < conditional.getExpressionCount(); i++) {
                ExpressionInterface expr = conditional.getExpression(i);
                String filterType = examineFilterExpression(model, expr);
                if (filterType != null && filterType == HAVING) {
                    returnFilterType = HAVING;
                    break;
                }
            }
            return returnFilterType;
        }

        // Each partial stays null when its side is not examined by the matching branch; null
        // partials are ignored in the merge at the end.
        String leftFilterType = null;
        String middleFilterType = null;
        String rightFilterType = null;
        // All of these cases derive partial results that are combined
        // into a single result below
        if (expression instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison)expression;
            ExpressionInterface left = comparison.getLeftExpression();
            ExpressionInterface right = comparison.getRightExpression();
            leftFilterType = examineFilterExpression(model, left);
            rightFilterType = examineFilterExpression(model, right);
            
        }
        else if (expression instanceof SimpleConditionalExpression_Between) {
            SimpleConditionalExpression_Between between = (SimpleConditionalExpression_Between)expression;
            ExpressionInterface left = between.getLeftExpression();
            ExpressionInterface right = between.getRightExpression();
            ExpressionInterface middle = between.getWhatToCompare();
            leftFilterType = examineFilterExpression(model, left);
            middleFilterType = examineFilterExpression(model, middle);
            rightFilterType = examineFilterExpression(model, right);
        }
        else if (expression instanceof SimpleConditionalExpression_In) {
            SimpleConditionalExpression_In in = (SimpleConditionalExpression_In)expression;
            ExpressionInterface middle = in.getWhatToCompare();
            middleFilterType = examineFilterExpression(model, middle);
        }
        else if (expression instanceof SimpleConditionalExpression_TestForNull) {
            SimpleConditionalExpression_TestForNull testForNull = (SimpleConditionalExpression_TestForNull)expression;
            ExpressionInterface left = testForNull.getWhatToCompare();
            leftFilterType = examineFilterExpression(model, left);
        }
        else if (expression instanceof ConditionalExpressionAdapter) {
            ConditionalExpressionAdapter cea = 
                (ConditionalExpressionAdapter)expression;
            // The adapter's result is taken whole from its wrapped expression, and since no
            // partial is set, the merge below cannot change it.
            returnFilterType = examineFilterExpression(model, cea.getExpression());
        }
        // general case for constant expressions
        else if (expression instanceof Prompt || 
                expression instanceof ConstantExpression ||
                expression instanceof AbstractTimeValueExpression || 
                expression instanceof AbstractRelativeTimeValueExpression) {
            // NO-OP as these are constants and don't change what type of expression
            // they are in conjunction with (ex. "old_code" = "old_code + 7" still
            // has a having clause from "old_code").  With that in mind, these expressions
            // should be ignored.
        }
        else if (expression instanceof SimpleConditionalExpression_Like) {
            SimpleConditionalExpression_Like like = (SimpleConditionalExpression_Like)expression;
            ExpressionInterface left = like.getWhatToCompare();
            ExpressionInterface right = like.getPatternExpression();
            leftFilterType = examineFilterExpression(model, left);
            rightFilterType = examineFilterExpression(model, right);
        }
        else if (expression instanceof SimpleConditionalExpression_Contains) {
            SimpleConditionalExpression_Contains contains = (SimpleConditionalExpression_Contains)expression;
            ExpressionInterface left = contains.getWhatToCompare();
            ExpressionInterface right = contains.getWhatToContain();
            leftFilterType = examineFilterExpression(model, left);
            rightFilterType = examineFilterExpression(model, right);
        }
        else if (expression instanceof CompoundConditionalExpression) {
            CompoundConditionalExpression conditional = (CompoundConditionalExpression)expression;
            ExpressionInterface left = conditional.getLeftExpression();
            ExpressionInterface right = conditional.getRightExpression();
            leftFilterType = examineFilterExpression(model, left);
            rightFilterType = examineFilterExpression(model, right);
        }
        else if (expression instanceof ResourceAwareStringExpression) {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expression;
            try {
                // Check to see if the resource aware string expression could have been 
                // automatically grouped if we are to get a typed text string expression 
                // (meaning that we don't use the auto-grouping feature).  If so however, 
                // return HAVING.
                if (!rase.containsUserTypedAggregation()) {
                    // Having a reference to a data item, ask it for its having clause status,
                    // but make sure that there are not any typed-text aggregates in the expression.
                    for (Iterator iter = rase.getResources(DataItem.class, 65535)
                        .iterator(); iter.hasNext();) {
                        DataItem item = (DataItem)iter.next();
                        returnFilterType = examineFilterExpression(model, item);
                        if (returnFilterType == HAVING) {
                            break;
                        }
                    }
                }
                else {
                    // any typed text aggregation functions means having clause
                    returnFilterType = HAVING;
                }
            }
            catch (MetadataException e) {
                throw new GenerationException(e,null);
            }
        }
        else if (expression instanceof StringExpression) {
            // an aggregate function in the text means a having clause
            try {
                // The raw text is checked against the server's aggregate function list, so this
                // branch requires a non-null model.
                ServerProperties props = model.getServerProperties();
                
                String text = StringExpressionUtil.getInstance().getText(expression);
                boolean aggInExpression = props.containsAggregateFunction(text);
                if (aggInExpression) {
                    returnFilterType = HAVING;
                }
            }
            catch (MetadataException e) {
                throw new GenerationException(e,null);
            }
        }
        else if (expression instanceof FunctionCall) {
            // any argument needing a having clause makes the call need one too.
            FunctionCall call = (FunctionCall)expression;
            // The loop does not break, but once any argument yields HAVING the result stays
            // HAVING. A call with no arguments is WHERE.
            List args = call.getArguments();
            String argType = null;
            for (int index = 0; index < args.size(); index++) {
                argType = examineFilterExpression(model, (ExpressionInterface)args.get(index));
                if (argType == HAVING)
                    returnFilterType = HAVING;       
            }
        }
        else if (expression instanceof DataItem) {
            DataItem item = (DataItem)expression;
            // An item is HAVING either through aggregate usage or through an aggregation typed
            // into its own expression; the second check is made only when the usage is not
            // aggregate.
            if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                returnFilterType = HAVING;
            }
            else {
        		try {
                	if (item.containsUserTypedAggregation()) {
                		returnFilterType = HAVING;
                	}
                } 
                catch (MetadataException e) {
                    throw new GenerationException(e, null);
                }
            }
        }
        else if (expression instanceof Column) {
            // NO-OP as these are handled by the physical layer and are only allowed
            // where clauses at the moment
        }
        else if (expression instanceof DataItemFormattingExpression) {
            // Data item-> keep checking the data item
            DataItem item = ((DataItemFormattingExpression)expression).getDataItem();
            // A formatting wrapper is classified exactly as the data item it formats.
            returnFilterType = examineFilterExpression(model, item);
        } 
        else if (expression instanceof AbstractComparisonWithQueryResultsExpression) {
        	AbstractComparisonWithQueryResultsExpression comparison = (AbstractComparisonWithQueryResultsExpression)expression;
            ExpressionInterface left = comparison.getWhatToCompare();
            leftFilterType = examineFilterExpression(model, left);
        } 
        else if (expression!= null){
            throw new GenerationException(
                IQDataServicesResourceBundle.getMessageString(
                    "SQLSASFilterExaminer._examineFilterExpressions.UnknownExpression.fmt.txt", 
                    new Object[] {expression.getClass().getName()}));
        }

        // Any partial that is HAVING wins. For example, a comparison whose left side is an
        // aggregate-usage data item and whose right side is a constant gives left HAVING and right
        // WHERE, so the result is HAVING.
        if (leftFilterType != null && leftFilterType == HAVING) {
            returnFilterType = HAVING;
        }
        if (middleFilterType != null && middleFilterType == HAVING) {
            returnFilterType = HAVING;
        }
        if (rightFilterType != null && rightFilterType == HAVING) {
            returnFilterType = HAVING;
        }
        return returnFilterType;
    }

    /**
     * Intentionally empty; this examiner only classifies filters.
     */
    public void prepareSQL() throws GenerationException {
    }

    public String writeSQL() {
        return null;
    }

}
