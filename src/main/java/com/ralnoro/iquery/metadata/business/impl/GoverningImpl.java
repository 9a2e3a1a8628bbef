/*
 * Holds one row limit. The setter checks changeability, stores the value and fires a
 * definition-changed event. The limit is written as the "outObs" attribute and read back with 0 as
 * the default, so an element without the attribute means no limit.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Governing;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Limits on a query's execution: the number of rows it may return (0 or less for no limit).
 */
public class GoverningImpl extends AbstractBusinessModelObject implements Governing {

    private int _outputObservations;

    public GoverningImpl() {}

    GoverningImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "Governing";
    }

    protected String getDefinitionElementName() {
        return "Governing";
    }

    public int getOutputObservations() {
        return _outputObservations;
    }

    public void setOutputObservations(int observations) throws MetadataException {
        changeableCheck();
        // No range check: negative values are stored as given and count as no limit.
        _outputObservations = observations;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setIntAttr(thisElement, "outObs", _outputObservations);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Any value read earlier is overwritten; a missing attribute gives 0.
        _outputObservations = attrsProvider.consumeIntAttr("outObs", 0);
    }
}
