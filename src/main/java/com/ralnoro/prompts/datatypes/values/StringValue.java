/*
 * Holds one text value and persists it as the "value" attribute of its XML element, after the
 * attributes the base class reads and writes. Either setter stores only a string or null.
 */
package com.ralnoro.prompts.datatypes.values;

import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * A persisted text value.
 */
public class StringValue extends BasePersistedValue {

    private static final long serialVersionUID = 1L;

    public StringValue() {
    }

    public StringValue(String value) {
        setValue(value);
    }

    public void setValue(String value) {
        super.setValue(value);
    }

    /** Keeps the text of the value. */
    public void setValue(Object value) {
        // Null stays null; any other object is stored as its string form, e.g. the Integer 5
        // becomes "5", which keeps the String cast in writeDefinition valid.
        super.setValue(value == null ? null : value.toString());
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        setValue(provider.consumeAttr("value"));
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "value", (String) getValue());
    }
}
