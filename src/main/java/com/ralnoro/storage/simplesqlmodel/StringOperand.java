/*
 * Holds a text constant of a where-clause condition, persists it as the value attribute, and binds
 * it as a parameter, so quotes inside the text need no escaping in the SQL.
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
 * A text constant as operand; it goes into the SQL as a parameter.
 */
public class StringOperand extends AbstractPersistence implements OperandInterface {

    private static final long serialVersionUID = 1L;

    private String value;

    public StringOperand() {
    }

    public StringOperand(String value) {
        this.value = value;
    }

    public String getValueAsString() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperandAsString(Map context) {
        return value;
    }

    public List getSQLPieces(Map context) {
        // One "?" piece with the text as its parameter. A null value becomes a null parameter.
        return Collections.singletonList(SQLText.parameter(value));
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        value = provider.consumeAttr("value");
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "value", value);
    }

    public String toString() {
        // Display only: inner quotes are not doubled, so O'Brien prints as 'O'Brien', and a null
        // value prints as 'null'.
        return "'" + value + "'";
    }
}
