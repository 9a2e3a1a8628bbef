/*
 * Holds a constant as text together with its expression type, and each setter fires its own change
 * event. isMissing decides from both the text and the type whether the constant is a missing
 * value, and equals and hashCode compare the same two fields. The value and the type are persisted
 * as the value and exprType attributes. They can be read back through consumeAttributes or, for
 * the older element form, through readDefinitionV1.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A constant value, held as its text, with the type of the value (2 numeric, 3 character ...).
 * A numeric constant whose text is a missing value (".", "._", ".A" to ".Z") is missing.
 */
public class ConstantExpression extends AbstractExpression implements ConstantExpressionInterface {

    /** Event fired when the value changes. */
    public static final String EVENT_VALUE_CHANGED = "Value changed";

    /** Event fired when the expression type changes. */
    public static final String EVENT_EXPRESSION_TYPE_CHANGED = "Expression type changed";

    private String _value;

    /**
     * 0 means the type is not set; it is also the default when exprType is absent on either read
     * path.
     */
    private int _expressionType = 0;

    public ConstantExpression() {
    }

    public ConstantExpression(String value, int expressionType) {
        _value = value;
        _expressionType = expressionType;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
        fireChangeEvent(EVENT_VALUE_CHANGED);
    }

    public int getExpressionType() {
        return _expressionType;
    }

    public void setExpressionType(int expressionType) {
        _expressionType = expressionType;
        fireChangeEvent(EVENT_EXPRESSION_TYPE_CHANGED);
    }

    /** Whether the constant stands for a missing value. */
    public boolean isMissing() {
        // A constant with no text counts as missing whatever its type.
        if (_value == null) {
            return true;
        }
        if (_expressionType != 2) {
            return false;
        }
        // Only numeric text is checked further. After trimming, "" and "." are missing, and so is
        // a dot followed by one underscore or any letter: " .B " gives true, while ".." and ".5"
        // give false.
        String v = _value.trim();
        if (v.length() == 0 || v.equals(".")) {
            return true;
        }
        return v.length() == 2 && v.charAt(0) == '.'
                && (v.charAt(1) == '_' || Character.isLetter(v.charAt(1)));
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // ConstantExpression even with the same text and type.
        if (obj == null || obj.getClass() != getClass()) return false;
        ConstantExpression other = (ConstantExpression) obj;
        return _expressionType == other._expressionType
                && (_value == null ? other._value == null : _value.equals(other._value));
    }

    public int hashCode() {
        // Built from the same two fields as equals, so equal constants hash alike; with a null
        // value only the type counts.
        return (_value == null ? 0 : _value.hashCode()) * 31 + _expressionType;
    }

    public String toString() {
        return _value == null ? "" : _value;
    }

    public String getIdentityString() {
        return toString();
    }

    protected String getDefinitionElementName() {
        return "Constant";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "value", _value);
        setIntAttr(thisElement, "exprType", _expressionType);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _value = attrsProvider.consumeAttr("value");
        _expressionType = attrsProvider.consumeIntAttr("exprType", 0);
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        _value = getAttr(thisElement, "value");
        _expressionType = getIntAttr(thisElement, "exprType", 0);
    }

}
