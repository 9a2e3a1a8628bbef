/*
 * Tests that an expression equals one of a list of values. The tested expression is an operand
 * held by the superclass, while the list is this class's own field. The list is copied on the way
 * in and on the way out. It joins the direct references used for reference walks and replacement,
 * and it makes the condition incomplete when it is empty or holds null. It is written and read as
 * the related objects "ComparisonList".
 */
package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A test that an expression equals one of a list of values.
 */
public class SimpleConditionalExpression_In extends AbstractConditionalExpression {

    /**
     * Starts empty. setComparisonList and consumeRelatedObjects replace it only with new lists,
     * which are empty for null input.
     */
    private List _comparisonList = new ArrayList();

    public SimpleConditionalExpression_In() {
        super(new String[] { "WhatToCompare" });
    }

    public ExpressionInterface getWhatToCompare() {
        return getOperand("WhatToCompare");
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setOperand("WhatToCompare", expression);
    }

    /** A copy of the list. */
    public List getComparisonList() {
        // Changes to the returned list do not reach the condition; setComparisonList is the way to
        // change it.
        return new ArrayList(_comparisonList);
    }

    public void setComparisonList(List values) {
        // The copy keeps later changes to the caller's list from reaching this condition. A null
        // argument becomes an empty list, which isMissingAnOperand then reports.
        List copy = getDefensiveCopy(values);
        // moveListeningTo gets the old list while the field still holds it.
        moveListeningTo(_comparisonList, copy);
        _comparisonList = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Each value in the list joins the references after the superclass's operands.
        addOperands(intoList, _comparisonList.toArray());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The replacement also runs over the values in the list.
        replaceInList(_comparisonList, oldObject, newObject);
    }

    protected boolean isMissingAnOperand() {
        // For example, [] or [a, null] makes the condition incomplete even when WhatToCompare is
        // set.
        return super.isMissingAnOperand() || _comparisonList.isEmpty() || _comparisonList.contains(null);
    }

    public Object clone() throws CloneNotSupportedException {
        SimpleConditionalExpression_In clone = (SimpleConditionalExpression_In) super.clone();
        // Puts the list from cloneOperands in place of the one the clone got from super.clone.
        clone._comparisonList = cloneOperands(_comparisonList);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "In";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObjects(_comparisonList, thisElement, writingContext, "ComparisonList");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List ComparisonListRead = riHolder.consumeObjects("ComparisonList", ExpressionInterface.class);
        // A missing "ComparisonList" (null) reads as an empty list, and a list that was read is
        // copied into a new ArrayList.
        _comparisonList = (ComparisonListRead == null) ? new ArrayList() : new ArrayList(ComparisonListRead);
    }
}
