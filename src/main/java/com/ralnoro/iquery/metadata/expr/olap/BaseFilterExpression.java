package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.AbstractConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An OLAP filter on the members of a data item (what to compare). When a hierarchy or dimension
 * that the item uses is replaced, the filter may need to look back at the replaced reference to
 * rewrite the member names it holds as text.
 */
public abstract class BaseFilterExpression extends AbstractConditionalExpression {

    /** The types that the member lists of filters accept: any expression. */
    protected static final Class[] VALID_TYPES_ANY_EXPRESSION = { ExpressionInterface.class };

    private ExpressionInterface _whatToCompare;

    private boolean _toLookBackReplace = false;

    public ExpressionInterface getWhatToCompare() {
        return _whatToCompare;
    }

    public void setWhatToCompare(ExpressionInterface whatToCompare) {
        // Listening moves from the old item to the new one before the field changes; the event
        // fires last, so listeners see the new item.
        moveListeningTo(_whatToCompare, whatToCompare);
        _whatToCompare = whatToCompare;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** Whether member names held as text are rewritten when a hierarchy or dimension is replaced. */
    public boolean getToLookBackReplace() {
        return _toLookBackReplace;
    }

    public void setToLookBackReplace(boolean value) {
        // Unlike the other setter, this fires no change event.
        _toLookBackReplace = value;
    }

    /**
     * Clones an expression that the filter holds as a part of its own; resources of the model,
     * such as prompts, are shared.
     */
    protected static ExpressionInterface cloneReferencedExpression(ExpressionInterface expression)
            throws CloneNotSupportedException {
        return cloneOperand(expression);
    }

    /** A prompt can stand for one OLAP member when it gives one character value, not a range. */
    protected static boolean isValidOlapMemberPrompt(Prompt prompt) {
        // A range prompt is refused even when its type matches.
        return !ExpressionUtil.isRangePrompt(prompt) && prompt.getExpressionType() == 3;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // A null item is not added.
        if (_whatToCompare != null) intoList.add(_whatToCompare);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // Unlike the setter, this neither moves listening nor fires an event.
        _whatToCompare = (ExpressionInterface) replace(_whatToCompare, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A filter with nothing to compare cannot be used in a query.
        if (_whatToCompare == null) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The name must match the one read back in consumeRelatedObjects.
        writeRelatedObject(_whatToCompare, thisElement, writingContext, "WhatToCompare");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _whatToCompare = (ExpressionInterface) riHolder.consumeObject("WhatToCompare");
    }
}
