package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.beans.PropertyChangeEvent;

import org.w3c.dom.Element;

/**
 * One value of a static lookup list: the value as shown and the value as stored.
 */
public class LookupValue extends AbstractModelItem {

    private String _formattedValue;
    private String _unformattedValue;

    /** For reading back a saved map. */
    public LookupValue() {
    }

    /**
     * Apart from consumeAttributes, nothing here changes the values after construction.
     */
    public LookupValue(String formattedValue, String unformattedValue) {
        _formattedValue = formattedValue;
        _unformattedValue = unformattedValue;
    }

    public String getFormattedValue() {
        return _formattedValue;
    }

    public String getUnformattedValue() {
        return _unformattedValue;
    }

    public String getIdentityString() {
        // Names the value by its shown form, so a formatted value of Yes reads "LookupValue[Yes]".
        return "LookupValue[" + _formattedValue + "]";
    }

    protected String getDefinitionElementName() {
        return "LookupValue";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The attribute names fmtd and ufmtd must match those read in consumeAttributes.
        setAttr(thisElement, "fmtd", _formattedValue);
        setAttr(thisElement, "ufmtd", _unformattedValue);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) {
        _formattedValue = attrsProvider.consumeAttr("fmtd");
        _unformattedValue = attrsProvider.consumeAttr("ufmtd");
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
