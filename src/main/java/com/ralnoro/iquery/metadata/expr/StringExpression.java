/*
 * Holds an expression as plain text plus an integer type code, fires a change event whenever
 * either is set, and writes both as the text and exprType attributes of its element. Subclasses
 * reuse this storage and persistence, adding their own element name and, where needed, their own
 * meaning for the text.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An expression given as text, such as an OLAP member name or a piece of code, with the type of
 * the value that it yields. The text is used as it is.
 */
public class StringExpression extends AbstractExpression implements ExpressionInterface {

    /** Event fired when the text changes. */
    public static final String EVENT_TEXT_CHANGED = "Text changed";

    /** Event fired when the expression type changes. */
    public static final String EVENT_EXPRESSION_TYPE_CHANGED = "Expression type changed";

    private String _text = "";

    private int _expressionType = 0;

    public StringExpression() {
    }

    public StringExpression(String text, int expressionType) {
        // Null text is stored as the empty string here, in setText and when reading, so _text is
        // never null for equals, hashCode and toString.
        _text = (text == null) ? "" : text;
        _expressionType = expressionType;
    }

    /** Returns the text of the expression. */
    public String getText() throws MetadataException {
        return _text;
    }

    public void setText(String text) {
        _text = (text == null) ? "" : text;
        // The event fires after the new text is stored, so listeners read the new value.
        fireChangeEvent(EVENT_TEXT_CHANGED);
    }

    public int getExpressionType() {
        return _expressionType;
    }

    public void setExpressionType(int expressionType) {
        _expressionType = expressionType;
        // As with the text, the type is stored before the event fires.
        fireChangeEvent(EVENT_EXPRESSION_TYPE_CHANGED);
    }

    /** Whether the text is a calculation; plain text never is. */
    public boolean isCalculatedItem() {
        return false;
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Requires the exact same class, so a subclass with the same text and type is not equal to
        // a plain instance.
        if (obj == null || obj.getClass() != getClass()) return false;
        StringExpression other = (StringExpression) obj;
        return _expressionType == other._expressionType && _text.equals(other._text);
    }

    public int hashCode() {
        // Combines text and type, the two fields that equals compares, so equal expressions hash
        // alike.
        return _text.hashCode() * 31 + _expressionType;
    }

    public String toString() {
        return _text;
    }

    public String getIdentityString() {
        return _text;
    }

    protected String getDefinitionElementName() {
        return "StringExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "text", _text);
        setIntAttr(thisElement, "exprType", _expressionType);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String text = attrsProvider.consumeAttr("text");
        _text = (text == null) ? "" : text;
        // A missing type attribute reads as 0.
        _expressionType = attrsProvider.consumeIntAttr("exprType", 0);
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        String text = getAttr(thisElement, "text");
        _text = (text == null) ? "" : text;
        // Older definitions are read from the element directly, with the same attribute names and
        // defaults.
        _expressionType = getIntAttr(thisElement, "exprType", 0);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
    }

}
