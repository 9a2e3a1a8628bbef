/*
 * Models a comparison step with a list of left expressions, a comparison operator and a list of
 * right expressions, on top of BaseFilter's action type. The setters copy both lists, check their
 * types and listen to them, and the getters hand out copies. Resource replacement searches both
 * lists together. They are written and read as the LeftExprs and RightExprs related-object lists,
 * with the operator as an attribute. getReasonsUnusable reports the filter as incomplete until all
 * three parts are set.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item's filter on data values: the members whose values of the left expressions
 * compare (with the operator) to the right expressions.
 */
public class DataItemDataBasedFilter extends BaseFilter {

    /**
     * Both lists start empty, so a filter made with the no-argument constructor counts as
     * incomplete until both are set.
     */
    private List _left = new ArrayList();
    private ComparisonOperator _operator;
    private List _right = new ArrayList();

    public DataItemDataBasedFilter() {}

    /**
     * Unlike the setters, this constructor sets the fields directly: it does not check element
     * types, move listening or fire a change event.
     */
    public DataItemDataBasedFilter(List leftExpression, ComparisonOperator operator, List rightExpression) {
        _left = getDefensiveCopy(leftExpression);
        _operator = operator;
        _right = getDefensiveCopy(rightExpression);
    }

    protected String getDefinitionElementName() {
        return "DataItemDataBasedFilter";
    }

    public List getLeftExpression() {
        return new ArrayList(_left);
    }

    public void setLeftExpression(List expressions) {
        changeableCheck();
        expressions = getDefensiveCopy(expressions);
        ensureProperArgumentTypes(expressions, VALID_TYPES_ANY_EXPRESSION);
        moveListeningTo(_left, expressions);
        _left = expressions;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public ComparisonOperator getOperator() {
        return _operator;
    }

    public void setOperator(ComparisonOperator operator) {
        changeableCheck();
        _operator = operator;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public List getRightExpression() {
        return new ArrayList(_right);
    }

    public void setRightExpression(List expressions) {
        changeableCheck();
        expressions = getDefensiveCopy(expressions);
        ensureProperArgumentTypes(expressions, VALID_TYPES_ANY_EXPRESSION);
        moveListeningTo(_right, expressions);
        _right = expressions;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive)
            throws MetadataException {
        // The left and right lists are handled the same way, left first, and one event follows
        // both.
        replaceResourcesInList(_left, oldResource, newResource, model, recursive);
        replaceResourcesInList(_right, oldResource, newResource, model, recursive);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        // One reason covers all three gaps: a null operator, no left expression or no right
        // expression each marks the filter incomplete, and they are not reported separately.
        if (_operator == null || _left.isEmpty() || _right.isEmpty()) {
            reasons.add(new com.ralnoro.iquery.metadata.business.Reason(this, 2, 16, "DataBasedFilter.Incomplete.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_left);
        intoList.addAll(_right);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_left, oldObject, newObject);
        replaceInList(_right, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // A null operator writes no attribute. On reading, the missing attribute is passed to
        // ComparisonOperator.fromPersistentForm as it is.
        if (_operator != null) {
            setAttr(thisElement, "operator", _operator.getPersistentForm());
        }
        writeRelatedObjects(_left, thisElement, writingContext, "LeftExprs");
        writeRelatedObjects(_right, thisElement, writingContext, "RightExprs");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _operator = ComparisonOperator.fromPersistentForm(attrsProvider.consumeAttr("operator"));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _left = riHolder.consumeObjects("LeftExprs", ExpressionInterface.class);
        _right = riHolder.consumeObjects("RightExprs", ExpressionInterface.class);
    }

    public Object clone() throws CloneNotSupportedException {
        DataItemDataBasedFilter clone = (DataItemDataBasedFilter)super.clone();
        // Each list gets its own cloned expressions, so the clone and this filter can be changed
        // independently.
        clone._left = cloneReferencedExpressionList(_left);
        clone._right = cloneReferencedExpressionList(_right);
        return clone;
    }
}
