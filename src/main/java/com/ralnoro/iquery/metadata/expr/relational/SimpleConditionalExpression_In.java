package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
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

    private ExpressionInterface _whatToCompare;
    private List _comparisonList = new ArrayList();

    public SimpleConditionalExpression_In() {
    }

    public ExpressionInterface getWhatToCompare() {
        return _whatToCompare;
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        moveListeningTo(_whatToCompare, expression);
        _whatToCompare = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** A copy of the list. */
    public List getComparisonList() {
        return new ArrayList(_comparisonList);
    }

    public void setComparisonList(List values) {
        List copy = getDefensiveCopy(values);
        moveListeningTo(_comparisonList, copy);
        _comparisonList = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, new Object[] { _whatToCompare });
        addOperands(intoList, _comparisonList.toArray());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
        replaceInList(_comparisonList, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_whatToCompare == null || _comparisonList.isEmpty() || _comparisonList.contains(null)) {
            reasons.add(new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        SimpleConditionalExpression_In clone = (SimpleConditionalExpression_In) super.clone();
        clone._whatToCompare = cloneOperand(_whatToCompare);
        clone._comparisonList = cloneOperands(_comparisonList);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "In";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
        writeRelatedObjects(_comparisonList, thisElement, writingContext, "ComparisonList");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
        List ComparisonListRead = riHolder.consumeObjects("ComparisonList", ExpressionInterface.class);
        _comparisonList = (ComparisonListRead == null) ? new ArrayList() : new ArrayList(ComparisonListRead);
    }
}
