/*
 * Holds two child filters, a relation type that defaults to AND and a negation flag, and builds
 * one compound condition from them on demand. Each setter checks that the filter may change,
 * updates the field and fires a definition-changed event; the two child setters also call
 * moveListeningTo with the old and new child. Writing stores the relation and negation as
 * attributes and each child as a related object named LeftFilter or RightFilter, which reading
 * consumes back under the same names.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A filter made of two other filters joined by AND or OR, possibly negated.
 */
public class CompoundFilterImpl extends FilterItemImpl implements CompoundFilter {

    private FilterItem _left;
    private FilterItem _right;
    private ConditionalRelationType _relationType = ConditionalRelationType.AND;
    private boolean _negated;

    public CompoundFilterImpl() {}

    CompoundFilterImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "CompoundFilter";
    }

    protected String getDefinitionElementName() {
        return "CompoundFilter";
    }

    public FilterItem getLeftFilter() {
        return _left;
    }

    public void setLeftFilter(FilterItem filter) {
        changeableCheck();
        // Called while _left still holds the old child, so it receives both the old and the new
        // filter; swapping it with the next line would pass the new filter twice.
        moveListeningTo(_left, filter);
        _left = filter;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public FilterItem getRightFilter() {
        return _right;
    }

    public void setRightFilter(FilterItem filter) {
        changeableCheck();
        moveListeningTo(_right, filter);
        _right = filter;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public ConditionalRelationType getRelationType() {
        return _relationType;
    }

    public void setRelationType(ConditionalRelationType relationType) {
        changeableCheck();
        _relationType = relationType;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public boolean isNegated() {
        return _negated;
    }

    public void setIsNegated(boolean negated) {
        changeableCheck();
        _negated = negated;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /**
     * The condition of the two filters joined by the relation type; with one filter, its condition
     * alone, with no relation (the filter's own, while both are missing).
     */
    public ExpressionInterface getExpression() {
        if (_left == null && _right == null) {
            // With neither child set there is nothing to combine, so the filter's own expression
            // from the superclass is returned.
            return super.getExpression();
        }
        // Example: with only the left child set, the result has that child's condition on the
        // left, null on the right and a null relation; with only the right child set, its
        // condition moves to the left side; with both set and OR, it is left OR right. Negation
        // applies in every case.
        boolean single = _left == null || _right == null;
        CompoundConditionalExpression expr = new CompoundConditionalExpression();
        expr.setLeftExpression((_left == null ? _right : _left).getExpression());
        // The single test keeps _right.getExpression() from being called when the right child is
        // missing.
        expr.setRightExpression(single ? null : _right.getExpression());
        expr.setRelationType(single ? null : _relationType);
        expr.setIsNegated(_negated);
        return expr;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        intoList.add(_left);
        intoList.add(_right);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // Results are cast back to FilterItem, so a replacement for either child must itself be a
        // FilterItem or the cast fails.
        _left = (FilterItem)replace(_left, oldObject, newObject);
        _right = (FilterItem)replace(_right, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        // Superclass reasons are gathered only while this filter is unresolved.
        if (isUnresolved()) {
            super.accumulateReasonsItemItselfIsUnusable(reasons);
        }
        // One missing child is accepted, since getExpression works with either side alone; only
        // both missing marks the filter incomplete.
        if (_left == null && _right == null) {
            reasons.add(new com.ralnoro.iquery.metadata.business.Reason(this, 2, 16, "CompoundFilterIncomplete.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // With no relation the conditions attribute is left out, so reading then passes null to
        // fromPersistentForm.
        if (_relationType != null) {
            setAttr(thisElement, "conditions", _relationType.getPersistentForm());
        }
        setBooleanAttr(thisElement, "negate", _negated, false);
        writeRelatedObject(_left, thisElement, writingContext, "LeftFilter");
        writeRelatedObject(_right, thisElement, writingContext, "RightFilter");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Replaces the AND default with whatever the stored form maps to.
        _relationType = ConditionalRelationType.fromPersistentForm(attrsProvider.consumeAttr("conditions"));
        _negated = attrsProvider.consumeBooleanAttr("negate", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _left = (FilterItem)riHolder.consumeObject("LeftFilter");
        _right = (FilterItem)riHolder.consumeObject("RightFilter");
    }
}
