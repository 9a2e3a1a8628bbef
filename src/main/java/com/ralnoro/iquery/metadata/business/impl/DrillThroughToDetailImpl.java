/*
 * Holds one setting of a business model, whether drill-through to detail is allowed. It is saved
 * as the "allowed" attribute and read back with false as the default.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Whether drilling through to the detail rows of a cube is allowed.
 */
public class DrillThroughToDetailImpl extends AbstractBusinessModelObject implements DrillThroughToDetail {

    private boolean _allowed;

    public DrillThroughToDetailImpl() {}

    DrillThroughToDetailImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "DrillThroughToDetail";
    }

    protected String getDefinitionElementName() {
        return "DrillThroughToDetail";
    }

    public boolean isDrillThroughAllowed() {
        return _allowed;
    }

    /**
     * Checks that the model may change, stores the value, then fires a definition-changed event.
     */
    public void setDrillThroughAllowed(boolean allowed) throws MetadataException {
        changeableCheck();
        _allowed = allowed;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setBooleanAttr(thisElement, "allowed", _allowed);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A definition with no "allowed" attribute reads as not allowed.
        _allowed = attrsProvider.consumeBooleanAttr("allowed", false);
    }
}
