package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * What the conditional expressions share: the negation flag, the override of the formatting
 * that the compared data items force, and a boolean (9) expression type.
 */
public abstract class AbstractConditionalExpression extends AbstractExpression implements ConditionalExpression {

    /** Event fired when the definition of the condition changes. */
    public static final String EVENT_CONDITION_CHANGED = "Condition changed";

    private boolean _negated = false;

    private boolean _formattingForcedOverridden = false;

    private boolean _formattingForcedOverrideValue = false;

    public boolean isNegated() {
        return _negated;
    }

    public void setIsNegated(boolean negated) {
        _negated = negated;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    /** Whether the formatting that the compared items force is overridden. */
    public boolean isFormattingForcedOverridden() {
        return _formattingForcedOverridden;
    }

    public void setFormattingForcedOverridden(boolean overridden) {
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
        return 9;
    }

    public String toString() {
        try {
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
        if (operand instanceof AbstractExpression) {
            return (ExpressionInterface) operand.clone();
        }
        return operand;
    }

    protected static List cloneOperands(List operands) throws CloneNotSupportedException {
        List out = new ArrayList(operands.size());
        for (Iterator it = operands.iterator(); it.hasNext();) {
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

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setBooleanAttr(thisElement, "negate", _negated, false);
        setBooleanAttr(thisElement, "formattingForcedOverridden", _formattingForcedOverridden, false);
        setBooleanAttr(thisElement, "formattingForcedOverrideValue", _formattingForcedOverrideValue, false);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _negated = attrsProvider.consumeBooleanAttr("negate", false);
        _formattingForcedOverridden = attrsProvider.consumeBooleanAttr("formattingForcedOverridden", false);
        _formattingForcedOverrideValue = attrsProvider.consumeBooleanAttr("formattingForcedOverrideValue", false);
    }

}
