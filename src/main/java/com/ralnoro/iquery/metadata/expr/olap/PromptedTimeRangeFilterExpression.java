/*
 * Extends the inherited time range filter with one prompt field and carries that prompt through
 * each step the parent already takes: moving listeners when it is set, listing directly referenced
 * items, replacing references, writing under the RangePrompt name and reading back from that name.
 * Each override calls the parent first, so the inherited start, end and level are handled before
 * the prompt.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A time range filter whose start and end members come from one range prompt.
 */
public class PromptedTimeRangeFilterExpression extends TimeRangeFilterExpression {

    private Prompt _rangePrompt;

    public PromptedTimeRangeFilterExpression() {
    }

    /** The range prompt that gives both ends of the range. */
    public Prompt getRangePrompt() {
        return _rangePrompt;
    }

    public void setRangePrompt(Prompt prompt) {
        // The listener is moved from the prompt still held in the field to the new one, so this
        // call must come before the field is overwritten.
        moveListeningTo(_rangePrompt, prompt);
        _rangePrompt = prompt;
        fireChangeEvent(EVENT_CONDITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // A null prompt is left out, so the list holds only real references.
        if (_rangePrompt != null) intoList.add(_rangePrompt);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        _rangePrompt = (Prompt) replace(_rangePrompt, oldObject, newObject);
    }

    protected String getDefinitionElementName() {
        return "PromptedTimeRangeFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_rangePrompt, thisElement, writingContext, "RangePrompt");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // Reads under the same RangePrompt name that writeDefinition uses, so the two names must
        // stay in step.
        _rangePrompt = (Prompt) riHolder.consumeObject("RangePrompt");
    }
}
