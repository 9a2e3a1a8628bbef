package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A test that an expression matches a LIKE pattern, where % matches any characters and _ one.
 */
public class SimpleConditionalExpression_Like extends AbstractConditionalExpression {

    private ExpressionInterface _whatToCompare;
    private ExpressionInterface _patternExpression;

    public SimpleConditionalExpression_Like() {
    }

    public ExpressionInterface getWhatToCompare() {
        return _whatToCompare;
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        moveListeningTo(_whatToCompare, expression);
        _whatToCompare = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public ExpressionInterface getPatternExpression() {
        return _patternExpression;
    }

    public void setPatternExpression(ExpressionInterface expression) {
        moveListeningTo(_patternExpression, expression);
        _patternExpression = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, new Object[] { _whatToCompare });
        addOperands(intoList, new Object[] { _patternExpression });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
        _patternExpression = (ExpressionInterface) replace(_patternExpression, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_whatToCompare == null || _patternExpression == null) {
            reasons.add(new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        SimpleConditionalExpression_Like clone = (SimpleConditionalExpression_Like) super.clone();
        clone._whatToCompare = cloneOperand(_whatToCompare);
        clone._patternExpression = cloneOperand(_patternExpression);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "LikeExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
        writeRelatedObject(_patternExpression, thisElement, writingContext, "RightExpr");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
        _patternExpression = (ExpressionInterface) riHolder.consumeObject("RightExpr");
    }
}
