/*
 * Range filter that also holds a prompt object, kept as a related object named RangePrompt rather
 * than as an attribute. It adds that prompt to the list of its direct references, swaps it when
 * references are replaced, writes it after the inherited range attributes and reads it back in
 * consumeRelatedObjects. The inherited start, end and level strings are still saved alongside it.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A time range filter whose range comes from a prompt's value when the query runs.
 */
public class PromptedTimeRangeFilter extends DataItemTimeRangeFilter {

    /**
     * Unlike the range's string fields, this is an object reference, so it takes part in reference
     * accumulation and replacement.
     */
    private com.ralnoro.iquery.metadata.business.Prompt _rangePrompt;

    public PromptedTimeRangeFilter() {}

    protected String getDefinitionElementName() {
        return "PromptedTimeRangeFilter";
    }

    public com.ralnoro.iquery.metadata.business.Prompt getRangePrompt() {
        return _rangePrompt;
    }

    public void setRangePrompt(com.ralnoro.iquery.metadata.business.Prompt prompt) {
        changeableCheck();
        _rangePrompt = prompt;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List intoList) {
        intoList.add(_rangePrompt);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Whatever replace returns is cast to Prompt, so a replacement object that is not a Prompt
        // would throw ClassCastException here.
        _rangePrompt = (com.ralnoro.iquery.metadata.business.Prompt)replace(_rangePrompt, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_rangePrompt, thisElement, writingContext, "RangePrompt");
    }

    public void consumeRelatedObjects(com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _rangePrompt = (com.ralnoro.iquery.metadata.business.Prompt)riHolder.consumeObject("RangePrompt");
    }
}
