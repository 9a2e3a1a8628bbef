/*
 * Holds a left and a right condition and the relation joining them, AND by default; a null
 * relation leaves the expression as a group around its left condition. Each setter fires
 * EVENT_CONDITION_CHANGED, and the operand setters also move listening from the old operand to the
 * new one. The overridden base-class hooks let the model walk, replace, clone, validate and
 * persist both operands. Persisting writes the relation as the conditions attribute and the
 * operands as LeftExpr and RightExpr, and consumeAttributes and consumeRelatedObjects read them
 * back.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Two conditions joined by AND or OR. With no relation the expression only groups (and may
 * negate) its left condition.
 */
public class CompoundConditionalExpression extends AbstractConditionalExpression {

    private ExpressionInterface _left;

    private ExpressionInterface _right;

    /**
     * Null means no relation. It is written with no conditions attribute and read back as null,
     * because fromPersistentForm gives null for a missing or unknown keyword.
     */
    private ConditionalRelationType _relationType = ConditionalRelationType.AND;

    public CompoundConditionalExpression() {
    }

    public ExpressionInterface getLeftExpression() {
        return _left;
    }

    public void setLeftExpression(ExpressionInterface left) {
        // Runs before the field is overwritten, while the old operand can still be reached.
        moveListeningTo(_left, left);
        _left = left;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public ExpressionInterface getRightExpression() {
        return _right;
    }

    public void setRightExpression(ExpressionInterface right) {
        moveListeningTo(_right, right);
        _right = right;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    public ConditionalRelationType getRelationType() {
        return _relationType;
    }

    public void setRelationType(ConditionalRelationType relationType) {
        _relationType = relationType;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** The conditions that are set, left first. */
    public ExpressionInterface[] getExpressions() {
        // Positions count only the operands that are set. With just the right condition set,
        // getExpressionCount gives 1 and getExpression(0) returns that right condition. A new
        // array is built on every call.
        if (_left != null && _right != null) return new ExpressionInterface[] { _left, _right };
        if (_left != null) return new ExpressionInterface[] { _left };
        if (_right != null) return new ExpressionInterface[] { _right };
        return new ExpressionInterface[0];
    }

    public int getExpressionCount() {
        return getExpressions().length;
    }

    public ExpressionInterface getExpression(int index) {
        return getExpressions()[index];
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        addOperands(intoList, new Object[] { _left, _right });
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _left = (ExpressionInterface) replace(_left, oldObject, newObject);
        _right = (ExpressionInterface) replace(_right, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // With no relation only the left condition is needed. With AND or OR both are needed, so a
        // missing right condition makes the expression unusable.
        if (_left == null || (_relationType != null && _right == null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        CompoundConditionalExpression clone = (CompoundConditionalExpression) super.clone();
        // Reassigns each operand from cloneOperand, so the clone holds what cloneOperand returns
        // rather than the references super.clone left.
        clone._left = cloneOperand(_left);
        clone._right = cloneOperand(_right);
        return clone;
    }

    protected String getDefinitionElementName() {
        return "CompoundConditionalExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        if (_relationType != null) {
            setAttr(thisElement, "conditions", _relationType.getPersistentForm());
        }
        writeRelatedObject(_left, thisElement, writingContext, "LeftExpr");
        writeRelatedObject(_right, thisElement, writingContext, "RightExpr");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _relationType = ConditionalRelationType.fromPersistentForm(attrsProvider.consumeAttr("conditions"));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // These keys must stay in step with those used in writeDefinition.
        _left = (ExpressionInterface) riHolder.consumeObject("LeftExpr");
        _right = (ExpressionInterface) riHolder.consumeObject("RightExpr");
    }
}
