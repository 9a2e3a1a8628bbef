package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A test that a character expression contains a given text.
 */
public class SimpleConditionalExpression_Contains extends AbstractConditionalExpression {

    private ExpressionInterface _whatToCompare;
    private ExpressionInterface _whatToContain;

    public SimpleConditionalExpression_Contains() {
    }

    /** A contains test for the business model whose server runs it. */
    public SimpleConditionalExpression_Contains(BusinessModel businessModel) throws MetadataException {
    }

    public ExpressionInterface getWhatToCompare() {
        return _whatToCompare;
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        moveListeningTo(_whatToCompare, expression);
        _whatToCompare = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public ExpressionInterface getWhatToContain() {
        return _whatToContain;
    }

    public void setWhatToContain(ExpressionInterface expression) {
        moveListeningTo(_whatToContain, expression);
        _whatToContain = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, new Object[] { _whatToCompare });
        addOperands(intoList, new Object[] { _whatToContain });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
        _whatToContain = (ExpressionInterface) replace(_whatToContain, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_whatToCompare == null || _whatToContain == null) {
            reasons.add(new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        SimpleConditionalExpression_Contains clone = (SimpleConditionalExpression_Contains) super.clone();
        clone._whatToCompare = cloneOperand(_whatToCompare);
        clone._whatToContain = cloneOperand(_whatToContain);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "ContainsExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
        writeRelatedObject(_whatToContain, thisElement, writingContext, "RightExpr");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
        _whatToContain = (ExpressionInterface) riHolder.consumeObject("RightExpr");
    }
}
