/*
 * Holds a data-based OLAP filter as one filtered item, two lists of expressions and a comparison
 * operator, all kept as related objects of the model item. Each setter takes a copy of the
 * incoming list, passes the old and new values to moveListeningTo, stores the new value, then
 * fires a condition-changed event, and each list getter hands out a copy. The reference hooks, the
 * unusable check and the write and consume pair each cover the same three operand slots, so a new
 * slot has to be added to each of them.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An OLAP filter on the members of a category data item (what to filter) by the values of a
 * measure: the left expressions name the measure and qualifying members (a tuple), the operator
 * compares their value with the right expressions.
 */
public class DataBasedFilterExpression extends AbstractConditionalExpression {

    /**
     * Stays null until it is set or read, and a null item makes the filter unusable in a query.
     */
    private ExpressionInterface _whatToFilter;

    private List _leftExpression = new ArrayList();

    /**
     * consumeRelatedObjects turns a missing list into an empty one, so reading a definition never
     * leaves this field null.
     */
    private List _rightExpression = new ArrayList();

    /**
     * The same default applies to a new filter and to a read that yields no known operator.
     */
    private ComparisonOperator _comparisonOperator = ComparisonOperator.COMPARE_EQ;

    public DataBasedFilterExpression() {
    }

    /** The category data item whose members are filtered. */
    public ExpressionInterface getWhatToFilter() {
        return _whatToFilter;
    }

    public void setWhatToFilter(ExpressionInterface whatToFilter) {
        // Runs before the assignment, while the old item is still reachable, so listening can move
        // from the old item to the new one.
        moveListeningTo(_whatToFilter, whatToFilter);
        _whatToFilter = whatToFilter;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** The filtered item, as OLAP filters name it. */
    public ExpressionInterface getWhatToCompare() {
        // Reads the same field as getWhatToFilter, under the name that other OLAP filters use for
        // their compared item.
        return _whatToFilter;
    }

    /** A copy of the left expressions: the measure and qualifying members. */
    public List getLeftExpression() {
        // Returns a copy, so edits by the caller neither reach the filter nor fire a change event;
        // setLeftExpression is the way to change it.
        return new ArrayList(_leftExpression);
    }

    public void setLeftExpression(List expressions) {
        List copy = getDefensiveCopy(expressions);
        // The old list goes first and must be passed before the field is overwritten, or it could
        // no longer be reached.
        moveListeningTo(_leftExpression, copy);
        _leftExpression = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** A copy of the right expressions: the values compared with. */
    public List getRightExpression() {
        return new ArrayList(_rightExpression);
    }

    public void setRightExpression(List expressions) {
        List copy = getDefensiveCopy(expressions);
        moveListeningTo(_rightExpression, copy);
        _rightExpression = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public ComparisonOperator getComparisonOperator() {
        return _comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator operator) {
        // The operator is not an expression, so no listening moves and only the event fires.
        _comparisonOperator = operator;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // The single item is wrapped in an array so that addOperands handles it the same way as
        // the list elements.
        addOperands(intoList, new Object[] { _whatToFilter });
        addOperands(intoList, _leftExpression.toArray());
        addOperands(intoList, _rightExpression.toArray());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _whatToFilter = (ExpressionInterface) replace(_whatToFilter, oldObject, newObject);
        // The lists are passed as they are, not copied, so the replacement acts on the filter's
        // own lists.
        replaceInList(_leftExpression, oldObject, newObject);
        replaceInList(_rightExpression, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Any one gap adds the same single reason: a null item together with an empty right list
        // still adds one Reason, not two.
        if (_whatToFilter == null || _leftExpression.isEmpty() || _rightExpression.isEmpty()
                || _leftExpression.contains(null) || _rightExpression.contains(null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        DataBasedFilterExpression clone = (DataBasedFilterExpression) super.clone();
        // The two lists are replaced with cloned operands so the clone gets its own lists instead
        // of the ones it got from super.clone; _whatToFilter keeps whatever super.clone gave it.
        clone._leftExpression = cloneOperands(_leftExpression);
        clone._rightExpression = cloneOperands(_rightExpression);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "DataBasedFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // These attribute and element names must match the ones read back in consumeAttributes and
        // consumeRelatedObjects.
        setAttr(thisElement, "operator", _comparisonOperator.getPersistentForm());
        writeRelatedObject(_whatToFilter, thisElement, writingContext, "WhatToFilter");
        writeRelatedObjects(_leftExpression, thisElement, writingContext, "LeftExprs");
        writeRelatedObjects(_rightExpression, thisElement, writingContext, "RightExprs");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        ComparisonOperator operator = ComparisonOperator.fromPersistentForm(attrsProvider.consumeAttr("operator"));
        // When fromPersistentForm gives null for an absent or unknown operator, the filter falls
        // back to COMPARE_EQ, the same default a new filter has.
        _comparisonOperator = (operator == null) ? ComparisonOperator.COMPARE_EQ : operator;
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _whatToFilter = (ExpressionInterface) riHolder.consumeObject("WhatToFilter");
        List left = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
        // A missing list becomes empty and a present one is copied, so the filter owns a list it
        // can change that is not shared with the holder.
        _leftExpression = (left == null) ? new ArrayList() : new ArrayList(left);
        List right = riHolder.consumeObjects("RightExprs", ExpressionInterface.class);
        _rightExpression = (right == null) ? new ArrayList() : new ArrayList(right);
    }
}
