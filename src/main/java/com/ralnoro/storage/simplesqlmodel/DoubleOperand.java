/*
 * Holds a double constant of a where-clause condition, persists it as the value attribute, and
 * hands it to the SQL as a bound parameter rather than as literal text.
 */
package com.ralnoro.storage.simplesqlmodel;

import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * A number with decimals as operand; it goes into the SQL as a parameter.
 */
public class DoubleOperand extends AbstractPersistence implements OperandInterface {

    private static final long serialVersionUID = 1L;

    private double value;

    public DoubleOperand() {
    }

    public DoubleOperand(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getOperandAsString(Map context) {
        return String.valueOf(value);
    }

    public List getSQLPieces(Map context) {
        // One piece: the text "?" with the boxed Double as its only parameter, so the number's
        // text form never enters the statement.
        return Collections.singletonList(SQLText.parameter(Double.valueOf(value)));
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        String text = provider.consumeAttr("value");
        // A missing attribute reads as 0. Surrounding spaces are trimmed, and text that is no
        // number makes parseDouble throw NumberFormatException.
        value = text == null ? 0 : Double.parseDouble(text.trim());
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        // The text that String.valueOf writes parses back to the same double.
        XmlUtil.setAttr(element, "value", String.valueOf(value));
    }

    public String toString() {
        return String.valueOf(value);
    }
}
