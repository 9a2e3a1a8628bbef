/*
 * Keeps an ordered list of conditions that share one relation, AND by default, together with a
 * list of filter cascades. Conditions can be added, cleared or replaced as a whole, or set at
 * positions 0 and 1 through the left and right accessors. Each of these changes fires
 * EVENT_CONDITION_CHANGED, and all except addExpression with null also adjust listening. The group
 * also acts as a cascadable filter whose condition is itself, and it can gather the cascades of
 * nested groups on request. Persistence writes the relation and the conditions under Exprs.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainerUpdater;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Any number of conditions all joined by the same relation, AND or OR. The filter cascades that
 * apply to a group of prompted conditions may be kept with it.
 */
public class MultipleConditionalExpression extends AbstractConditionalExpression implements CascadableFilter, FilterCascadeContainerUpdater {

    /**
     * May hold nulls, from addExpression(null) or from the padding in setOperand; any null makes
     * the group unusable.
     */
    private List _expressions = new ArrayList();

    private ConditionalRelationType _relationType = ConditionalRelationType.AND;

    /**
     * Setting it fires no change event and does not listen to the cascades.
     */
    private List _cascades = new ArrayList();

    public MultipleConditionalExpression() {
    }

    public ConditionalRelationType getRelationType() {
        return _relationType;
    }

    public void setRelationType(ConditionalRelationType relationType) {
        _relationType = relationType;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public void addExpression(ExpressionInterface expression) {
        _expressions.add(expression);
        // A null is still added to the list, but only a real condition is listened to.
        if (expression != null) listenTo(expression);
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public void clearExpressions() {
        // Listening is removed before clear, while the conditions are still in the list.
        removeListeningTo(_expressions);
        _expressions.clear();
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public int getExpressionCount() {
        return _expressions.size();
    }

    public ExpressionInterface getExpression(int index) {
        return (ExpressionInterface) _expressions.get(index);
    }

    public ExpressionInterface[] getExpressions() {
        // Returns a new array on each call, in list order, nulls included.
        return (ExpressionInterface[]) _expressions.toArray(new ExpressionInterface[_expressions.size()]);
    }

    /** A copy of the list of conditions. */
    public List getExpressionList() {
        return new ArrayList(_expressions);
    }

    public void setExpressionList(List expressions) {
        List copy = getDefensiveCopy(expressions);
        moveListeningTo(_expressions, copy);
        _expressions = copy;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** The first condition, or null. */
    public ExpressionInterface getLeftExpression() {
        return _expressions.isEmpty() ? null : (ExpressionInterface) _expressions.get(0);
    }

    /** The second condition, or null. */
    public ExpressionInterface getRightExpression() {
        return _expressions.size() < 2 ? null : (ExpressionInterface) _expressions.get(1);
    }

    public void setLeftExpression(ExpressionInterface expression) {
        setOperand(0, expression);
    }

    public void setRightExpression(ExpressionInterface expression) {
        setOperand(1, expression);
    }

    private void setOperand(int index, ExpressionInterface expression) {
        while (_expressions.size() <= index) _expressions.add(null);
        Object old = _expressions.set(index, expression);
        // set returns the condition previously at the index, or null after padding, and listening
        // moves from it to the new condition.
        moveListeningTo((com.ralnoro.iquery.metadata.business.ModelItem) old, expression);
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** As the dependent filter of a cascade, the group is its own condition. */
    public ExpressionInterface getExpression() {
        return this;
    }

    /** The filter cascades that apply to the prompted conditions of this group. */
    public List getCascades() {
        return new ArrayList(_cascades);
    }

    /** The filter cascades of this group; with recursive, also those of the groups within it. */
    public List getCascades(boolean recursive) {
        List out = getCascades();
        // recursive is part of the loop test, so with false no nested group is visited. Nested
        // cascades come after this group's own, gathered through getCascades(true) on each nested
        // container.
        for (Iterator it = _expressions.iterator(); recursive && it.hasNext();) {
            Object expression = it.next();
            if (expression instanceof FilterCascadeContainer) {
                out.addAll(((FilterCascadeContainer) expression).getCascades(true));
            }
        }
        return out;
    }

    public void setCascades(List cascades) {
        // A null list becomes an empty one, so getCascades can always copy it.
        _cascades = (cascades == null) ? new ArrayList() : new ArrayList(cascades);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, _expressions.toArray());
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        replaceInList(_expressions, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // An empty group is unusable, as is one holding a null condition.
        if (_expressions.isEmpty() || _expressions.contains(null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        MultipleConditionalExpression clone = (MultipleConditionalExpression) super.clone();
        // Conditions are cloned through cloneOperands, while the cascades list is new but holds
        // the same cascade objects.
        clone._expressions = cloneOperands(_expressions);
        clone._cascades = new ArrayList(_cascades);
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof MultipleConditionalExpression)) return false;
        MultipleConditionalExpression other = (MultipleConditionalExpression) obj;
        // Negation, relation identity and the conditions in order must all match. hashCode uses
        // the conditions alone, which agrees with this.
        return isNegated() == other.isNegated() && _relationType == other._relationType
                && _expressions.equals(other._expressions);
    }

    public int hashCode() {
        return _expressions.hashCode();
    }

    protected String getDefinitionElementName() {
        return "MultipleConditionalExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        if (_relationType != null) {
            setAttr(thisElement, "conditions", _relationType.getPersistentForm());
        }
        writeRelatedObjects(_expressions, thisElement, writingContext, "Exprs");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A missing or unknown conditions attribute gives a null relation, which writeDefinition
        // then leaves out.
        _relationType = ConditionalRelationType.fromPersistentForm(attrsProvider.consumeAttr("conditions"));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List exprs = riHolder.consumeObjects("Exprs", ExpressionInterface.class);
        // A null result becomes an empty list, which accumulateReasonsItemItselfIsUnusable then
        // reports as unusable.
        _expressions = (exprs == null) ? new ArrayList() : new ArrayList(exprs);
    }
}
