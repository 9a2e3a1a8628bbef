/*
 * Holds a data-based OLAP between-filter as three lists of expressions: the compared tuple, the
 * lower bound and the upper bound. Each setter takes a copy of its list, passes the old and new
 * lists to moveListeningTo, stores the copy, then fires a condition-changed event, and each getter
 * returns a copy. The reference hooks, the unusable check, clone and the write and consume pair
 * all treat the three lists alike; only the element names in the definition differ from the field
 * names.
 */
package com.ralnoro.iquery.metadata.expr.olap;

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
 * An OLAP filter that keeps the members whose measure tuple (what to compare) lies between a lower and an upper bound, both included.
 */
public class DataBasedFilterExpression_Between extends AbstractConditionalExpression {

    /**
     * In the definition this list is stored as LeftExprs, the lower bound as Exprs and the upper
     * bound as RightExprs.
     */
    private List _whatToCompare = new ArrayList();
    private List _lowerBound = new ArrayList();
    private List _upperBound = new ArrayList();

    public DataBasedFilterExpression_Between() {
    }

    /** A copy of the list. */
    public List getWhatToCompare() {
        // Changing the returned copy does not change the filter or fire an event.
        return new ArrayList(_whatToCompare);
    }

    public void setWhatToCompare(List values) {
        List copy = getDefensiveCopy(values);
        // The old list goes first and must be passed before the field is overwritten and the old
        // list is lost.
        moveListeningTo(_whatToCompare, copy);
        _whatToCompare = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** A copy of the list. */
    public List getLowerBound() {
        return new ArrayList(_lowerBound);
    }

    public void setLowerBound(List values) {
        List copy = getDefensiveCopy(values);
        moveListeningTo(_lowerBound, copy);
        _lowerBound = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** A copy of the list. */
    public List getUpperBound() {
        return new ArrayList(_upperBound);
    }

    public void setUpperBound(List values) {
        List copy = getDefensiveCopy(values);
        moveListeningTo(_upperBound, copy);
        _upperBound = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Each list is turned into an array so that addOperands sees its elements rather than the
        // list itself.
        addOperands(intoList, _whatToCompare.toArray());
        addOperands(intoList, _lowerBound.toArray());
        addOperands(intoList, _upperBound.toArray());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The lists are passed without copying, so the replacement acts on the filter's own lists.
        replaceInList(_whatToCompare, oldObject, newObject);
        replaceInList(_lowerBound, oldObject, newObject);
        replaceInList(_upperBound, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Any empty list, or any list holding null, adds the same single reason: an empty lower
        // bound together with a null in the upper bound still adds just one Reason.
        if (_whatToCompare.isEmpty() || _whatToCompare.contains(null) || _lowerBound.isEmpty() || _lowerBound.contains(null) || _upperBound.isEmpty() || _upperBound.contains(null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        DataBasedFilterExpression_Between clone = (DataBasedFilterExpression_Between) super.clone();
        // Each list is swapped for cloned operands so the clone does not share lists with this
        // filter.
        clone._whatToCompare = cloneOperands(_whatToCompare);
        clone._lowerBound = cloneOperands(_lowerBound);
        clone._upperBound = cloneOperands(_upperBound);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "OLAPBetweenExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The three element names must match the ones read back in consumeRelatedObjects, each
        // paired with the same list.
        writeRelatedObjects(_whatToCompare, thisElement, writingContext, "LeftExprs");
        writeRelatedObjects(_lowerBound, thisElement, writingContext, "Exprs");
        writeRelatedObjects(_upperBound, thisElement, writingContext, "RightExprs");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List WhatToCompareRead = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
        // An absent list reads as empty, so the unusable check reports it later; a present list is
        // copied into a list the filter owns.
        _whatToCompare = (WhatToCompareRead == null) ? new ArrayList() : new ArrayList(WhatToCompareRead);
        List LowerBoundRead = riHolder.consumeObjects("Exprs", ExpressionInterface.class);
        _lowerBound = (LowerBoundRead == null) ? new ArrayList() : new ArrayList(LowerBoundRead);
        List UpperBoundRead = riHolder.consumeObjects("RightExprs", ExpressionInterface.class);
        _upperBound = (UpperBoundRead == null) ? new ArrayList() : new ArrayList(UpperBoundRead);
    }
}
