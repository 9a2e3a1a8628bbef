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
 * A whole number as operand; it goes into the SQL as a parameter.
 */
public class IntegerOperand extends AbstractPersistence implements OperandInterface {

    private static final long serialVersionUID = 1L;

    /**
     * Zero when made with the no-argument constructor.
     */
    private long value;

    public IntegerOperand() {
    }

    public IntegerOperand(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getOperandAsString(Map context) {
        return String.valueOf(value);
    }

    public List getSQLPieces(Map context) {
        // The value goes in only as a Long parameter behind a '?' marker and is never written into
        // the SQL text.
        return Collections.singletonList(SQLText.parameter(Long.valueOf(value)));
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        String text = provider.consumeAttr("value");
        // A missing attribute gives 0. Surrounding blanks are trimmed, and text that is not a
        // whole number throws NumberFormatException.
        value = text == null ? 0 : Long.parseLong(text.trim());
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "value", String.valueOf(value));
    }

    public String toString() {
        return String.valueOf(value);
    }
}
