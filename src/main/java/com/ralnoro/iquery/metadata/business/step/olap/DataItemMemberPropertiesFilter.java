/*
 * Models a comparison of one member property, named by a string, against a list of right
 * expressions using a comparison operator, on top of BaseFilter's action type. The name and
 * operator are stored as attributes and the right expressions as the RightExprs related-object
 * list. Only that list is listened to, reported as directly referenced and cloned deeply.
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
 * A data item's filter on a member property: the members whose property value compares
 * (with the operator) to the right expressions.
 */
public class DataItemMemberPropertiesFilter extends BaseFilter {

    /**
     * Can be null until it is set; it is written with setAttr as it stands.
     */
    private String _memberPropertyName;
    private ComparisonOperator _operator;
    private List _right = new ArrayList();

    public DataItemMemberPropertiesFilter() {}

    protected String getDefinitionElementName() {
        return "DataItemMemberPropertiesFilter";
    }

    public String getMemberPropertyName() {
        return _memberPropertyName;
    }

    public void setMemberPropertyName(String name) {
        changeableCheck();
        _memberPropertyName = name;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** The member property name as the filter adapters show it. */
    public String getmemberPropertyNameExpression() {
        // Returns the same string as getMemberPropertyName, not a separate expression object.
        return _memberPropertyName;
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
        // Copies the list and moves listening to it before the swap. Element types are not checked
        // here, although reading a stored definition asks for ExpressionInterface elements.
        expressions = getDefensiveCopy(expressions);
        moveListeningTo(_right, expressions);
        _right = expressions;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_right);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Only the right list takes part in reference replacement; the property name is a plain
        // string and is never swapped.
        replaceInList(_right, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "memberPropertyName", _memberPropertyName);
        // As in the data-based filter, a null operator writes no attribute.
        if (_operator != null) {
            setAttr(thisElement, "operator", _operator.getPersistentForm());
        }
        writeRelatedObjects(_right, thisElement, writingContext, "RightExprs");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _memberPropertyName = attrsProvider.consumeAttr("memberPropertyName");
        // A missing operator attribute is passed to fromPersistentForm unchanged.
        _operator = ComparisonOperator.fromPersistentForm(attrsProvider.consumeAttr("operator"));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _right = riHolder.consumeObjects("RightExprs", ExpressionInterface.class);
    }

    public Object clone() throws CloneNotSupportedException {
        DataItemMemberPropertiesFilter clone = (DataItemMemberPropertiesFilter)super.clone();
        // Deep-copies the right expressions; the clone shares the name string and the operator
        // reference with this filter.
        clone._right = cloneReferencedExpressionList(_right);
        return clone;
    }
}
