/*
 * Declares the factory that links a model's filters with the selectors' test nodes. It makes new
 * filter items and compound filters, removes filters, and builds test nodes from a filter item,
 * from one kind of expression or from separate parts. It writes an edited test node back into a
 * filter item or a filter step, reporting a boolean result. The locale and the maximum count of
 * output observations are settable properties of the factory.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;

import java.util.List;
import java.util.Locale;

/**
 * Makes the objects of a filter selector from the filters of a model and writes the edited
 * test nodes back: test nodes from filters and expressions, new filters, compound filters.
 */
public interface FilterObjectFactoryInterface {

    FilterItem newFilterItem();

    CompoundFilter newCompoundFilter();

    void removeFilterItem(Object filterItem);

    FilterLogicTestNodeInterface newTestNode(FilterItem filter, FilterItemListInterface filterItemList);

    FilterLogicTestNodeInterface newTestNode(String name, String desc, FunctionCall fCall, FilterItemListInterface filterItemList);

    FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_Comparison compExpr, FilterItemListInterface filterItemList);

    FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_In inExpr, FilterItemListInterface filterItemList);

    FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_TestForNull nullExpr, FilterItemListInterface filterItemList);

    /**
     * Builds a node from its parts given one by one: a native item, a condition object with its
     * negation flag, and the values.
     */
    FilterLogicTestNodeInterface newTestNode(String name, String desc, Object item, Object conditionObject, boolean isNegated, List values, FilterItemListInterface filterItemList);

    boolean updateSimpleFilterFromTestNode(FilterItem filterItem, FilterLogicTestNodeInterface testNode);

    boolean updateSimpleFilterFromTestNode(StepInterface filterStep, FilterLogicTestNodeInterface testNode);

    void setLocale(Locale locale);

    Locale getLocale();

    int getMaxOutputObservations();

    void setMaxOutputObservations(int max);
}
