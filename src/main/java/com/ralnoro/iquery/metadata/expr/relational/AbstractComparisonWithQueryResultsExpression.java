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
 * A comparison of an expression with the results of another query.
 */
public abstract class AbstractComparisonWithQueryResultsExpression extends AbstractConditionalExpression {

    private ExpressionInterface _leftExpression;
    private ExpressionInterface _rightExpression;

    /**
     * The right expression is a data item of another query; the condition compares the left
     * expression (what to compare) with the values that query returns for it.
     */
    protected AbstractComparisonWithQueryResultsExpression() {
    }

    /** The left expression: what is compared with the query results. */
    public ExpressionInterface getWhatToCompare() {
        return getLeftExpression();
    }

    public void setWhatToCompare(ExpressionInterface expression) {
        setLeftExpression(expression);
    }

    public ExpressionInterface getLeftExpression() {
        return _leftExpression;
    }

    public void setLeftExpression(ExpressionInterface expression) {
        moveListeningTo(_leftExpression, expression);
        _leftExpression = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public ExpressionInterface getRightExpression() {
        return _rightExpression;
    }

    public void setRightExpression(ExpressionInterface expression) {
        moveListeningTo(_rightExpression, expression);
        _rightExpression = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, new Object[] { _leftExpression });
        addOperands(intoList, new Object[] { _rightExpression });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _leftExpression = (ExpressionInterface) replace(_leftExpression, oldObject, newObject);
        _rightExpression = (ExpressionInterface) replace(_rightExpression, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (_leftExpression == null || _rightExpression == null) {
            reasons.add(new Reason(this, 2, 32, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        AbstractComparisonWithQueryResultsExpression clone = (AbstractComparisonWithQueryResultsExpression) super.clone();
        clone._leftExpression = cloneOperand(_leftExpression);
        clone._rightExpression = cloneOperand(_rightExpression);
        return clone;
    }


    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_leftExpression, thisElement, writingContext, "LeftExpr");
        writeRelatedObject(_rightExpression, thisElement, writingContext, "RightExpr");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _leftExpression = (ExpressionInterface) riHolder.consumeObject("LeftExpr");
        _rightExpression = (ExpressionInterface) riHolder.consumeObject("RightExpr");
    }
}
