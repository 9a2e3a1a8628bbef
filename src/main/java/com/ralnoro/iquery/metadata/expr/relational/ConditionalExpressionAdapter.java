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
 * A condition made of an expression that is not a condition itself, such as a boolean calculated item; it is true where the expression is.
 */
public class ConditionalExpressionAdapter extends AbstractConditionalExpression {

    private ExpressionInterface _expression;

    public ConditionalExpressionAdapter() {
    }

    public ConditionalExpressionAdapter(ExpressionInterface expression) {
        _expression = expression;
    }

    public ExpressionInterface getExpression() {
        return _expression;
    }

    public void setExpression(ExpressionInterface expression) {
        moveListeningTo(_expression, expression);
        _expression = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, new Object[] { _expression });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _expression = (ExpressionInterface) replace(_expression, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_expression == null) {
            reasons.add(new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        ConditionalExpressionAdapter clone = (ConditionalExpressionAdapter) super.clone();
        clone._expression = cloneOperand(_expression);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "ConditionalExprAdapter";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_expression, thisElement, writingContext, "Expr");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _expression = (ExpressionInterface) riHolder.consumeObject("Expr");
    }
}
