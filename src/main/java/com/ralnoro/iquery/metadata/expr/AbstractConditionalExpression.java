package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * What the conditional expressions share: the negation flag, the override of the formatting
 * that the compared data items force, a boolean (9) expression type, and the single operands
 * that a subclass names: each is listened to, referenced, replaced, cloned, required, and
 * written and read as the related object of its name, in the order of the names.
 */
public abstract class AbstractConditionalExpression extends AbstractExpression implements ConditionalExpression {

    /** Event fired when the definition of the condition changes. */
    public static final String EVENT_CONDITION_CHANGED = "Condition changed";

    private boolean _negated = false;

    private boolean _formattingForcedOverridden = false;

    private boolean _formattingForcedOverrideValue = false;

    /** The related object names of the single operands, in the order they are written. */
    private final String[] _operandNames;

    private ExpressionInterface[] _operands;

    /**
     * With no operand names there are no operands, and isMissingAnOperand is always false.
     */
    protected AbstractConditionalExpression() {
        this(new String[0]);
    }

    protected AbstractConditionalExpression(String[] operandNames) {
        _operandNames = operandNames;
        // The operands start as null, so the expression counts as unusable until each one is set.
        _operands = new ExpressionInterface[operandNames.length];
    }

    /** The operand of that related object name. */
    protected ExpressionInterface getOperand(String name) {
        // A name not in the operand names gives index -1 and throws
        // ArrayIndexOutOfBoundsException.
        return _operands[Arrays.asList(_operandNames).indexOf(name)];
    }

    /** Sets the operand of that name, listening to it instead of the one it replaces. */
    protected void setOperand(String name, ExpressionInterface expression) {
        int i = Arrays.asList(_operandNames).indexOf(name);
        // This must run before the assignment, while the slot still holds the old operand whose
        // listening is moved.
        moveListeningTo(_operands[i], expression);
        _operands[i] = expression;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** Sets the operand of that name as a constructor does: not listened to, no event. */
    protected void initOperand(String name, ExpressionInterface expression) {
        // No listener is added and no event is fired. An unknown name throws as in getOperand.
        _operands[Arrays.asList(_operandNames).indexOf(name)] = expression;
    }

    /** True when an operand is missing; a subclass with other operands adds its own. */
    protected boolean isMissingAnOperand() {
        // Subclasses with operands outside this array add their own check.
        return Arrays.asList(_operands).contains(null);
    }

    public boolean isNegated() {
        return _negated;
    }

    public void setIsNegated(boolean negated) {
        // Negation fires a change event, but the two formatting setters do not.
        _negated = negated;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** Whether the formatting that the compared items force is overridden. */
    public boolean isFormattingForcedOverridden() {
        return _formattingForcedOverridden;
    }

    public void setFormattingForcedOverridden(boolean overridden) {
        // No change event is fired and there is no changeable check.
        _formattingForcedOverridden = overridden;
    }

    /** The formatting to use instead when it is overridden. */
    public boolean getFormattingForcedOverrideValue() {
        return _formattingForcedOverrideValue;
    }

    public void setFormattingForcedOverrideValue(boolean value) {
        _formattingForcedOverrideValue = value;
    }

    public int getExpressionType() {
        // Every conditional reports type 9, boolean, whatever its operands' types are.
        return 9;
    }

    public String toString() {
        try {
            // Falls back to the class name when readable text fails, so toString never throws.
            // getIdentityString uses it, so identity follows the readable text.
            return StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException e) {
            return getClass().getName();
        }
    }

    public String getIdentityString() {
        return toString();
    }

    /** Clones an operand that is an expression of its own; model resources are shared. */
    protected static ExpressionInterface cloneOperand(ExpressionInterface operand) throws CloneNotSupportedException {
        // A null operand or a model resource is returned as is, so the clone shares it with the
        // original.
        if (operand instanceof AbstractExpression) {
            return (ExpressionInterface) operand.clone();
        }
        return operand;
    }

    protected static List cloneOperands(List operands) throws CloneNotSupportedException {
        List out = new ArrayList(operands.size());
        for (Iterator it = operands.iterator(); it.hasNext();) {
            // Null elements stay null in the copy, and the list keeps the same size and order.
            out.add(cloneOperand((ExpressionInterface) it.next()));
        }
        return out;
    }

    /** Adds the operands that are not null. */
    protected static void addOperands(List intoList, Object[] operands) {
        for (int i = 0; i < operands.length; i++) {
            if (operands[i] != null) intoList.add(operands[i]);
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // Null operands are skipped, so only set operands count as references.
        addOperands(intoList, _operands);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        for (int i = 0; i < _operands.length; i++) {
            // Every slot goes through replace; slots that do not hold the old object keep their
            // value.
            _operands[i] = (ExpressionInterface) replace(_operands[i], oldObject, newObject);
        }
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        if (isMissingAnOperand()) {
            // One reason is added however many operands are missing.
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        AbstractConditionalExpression clone = (AbstractConditionalExpression) super.clone();
        // A new array, so setting an operand on the clone leaves the original's operands
        // untouched.
        clone._operands = new ExpressionInterface[_operands.length];
        for (int i = 0; i < _operands.length; i++) {
            clone._operands[i] = cloneOperand(_operands[i]);
        }
        return clone;
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The write defaults of false match the defaults used when reading, so omitted attributes
        // read back unchanged.
        setBooleanAttr(thisElement, "negate", _negated, false);
        setBooleanAttr(thisElement, "formattingForcedOverridden", _formattingForcedOverridden, false);
        setBooleanAttr(thisElement, "formattingForcedOverrideValue", _formattingForcedOverrideValue, false);
        // Operands are written in the order of the operand names, each under its own related
        // object name.
        for (int i = 0; i < _operands.length; i++) {
            writeRelatedObject(_operands[i], thisElement, writingContext, _operandNames[i]);
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        for (int i = 0; i < _operands.length; i++) {
            // Read back under the same names as written. Attributes are read separately in
            // consumeAttributes.
            _operands[i] = (ExpressionInterface) riHolder.consumeObject(_operandNames[i]);
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // These defaults must equal the ones used in writeDefinition.
        _negated = attrsProvider.consumeBooleanAttr("negate", false);
        _formattingForcedOverridden = attrsProvider.consumeBooleanAttr("formattingForcedOverridden", false);
        _formattingForcedOverrideValue = attrsProvider.consumeBooleanAttr("formattingForcedOverrideValue", false);
    }

}
