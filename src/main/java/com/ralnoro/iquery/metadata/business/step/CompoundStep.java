/*
 * Holds one node of a step tree: its child steps, the condition strings that join them, and a
 * negation flag. Each mutator calls changeableCheck first and fires
 * EVENT_OBJECT_DEFINITION_CHANGED last, and addStep also listens to the new child. The definition
 * is written as a conditions attribute, a negate flag and a Steps related-object list.
 * consumeAttributes and consumeRelatedObjects read it back in the same shape.
 */
package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Steps joined by conditions ("AND", "OR"): the condition at index i joins step i and step
 * i+1. The whole may be negated.
 */
public class CompoundStep extends AbstractModelItem implements StepInterface {

    /**
     * This field is not final because consumeRelatedObjects and clone replace the whole list.
     */
    private List _steps = new ArrayList();
    private List _conditions = new ArrayList();
    private boolean _negated;

    public CompoundStep() {}

    protected String getDefinitionElementName() {
        return "CompoundStep";
    }

    public void addStep(StepInterface step) {
        changeableCheck();
        _steps.add(step);
        listenTo(step);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public List getSteps() {
        return new ArrayList(_steps);
    }

    /** Adds the condition that joins the last step added to the next one. */
    public void setConditionType(String condition) {
        changeableCheck();
        // Conditions are appended separately from steps. Keeping one fewer condition than steps is
        // up to the caller: for example, steps A, B, C take the conditions AND, OR.
        _conditions.add(condition);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public List getStepsConditions() {
        return new ArrayList(_conditions);
    }

    public boolean isNegated() {
        return _negated;
    }

    public void setNegated(boolean negated) {
        changeableCheck();
        _negated = negated;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_steps);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_steps, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        setCommaSeparatedStringAttr(thisElement, "conditions", _conditions);
        // The trailing false is the default, and consumeAttributes reads negate with the same
        // default of false.
        setBooleanAttr(thisElement, "negate", _negated, false);
        writeRelatedObjects(_steps, thisElement, writingContext, "Steps");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        _conditions = attrsProvider.consumeCommaSeparatedStringAsList("conditions");
        _negated = attrsProvider.consumeBooleanAttr("negate", false);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        _steps = riHolder.consumeObjects("Steps", StepInterface.class);
    }

    public Object clone() throws CloneNotSupportedException {
        CompoundStep clone = (CompoundStep)super.clone();
        // super.clone copies only field references. The clone therefore gets its own list of
        // cloned child steps and its own conditions list; without this, both objects would share
        // and change the same lists.
        clone._steps = new ArrayList();
        for (int i = 0; i < _steps.size(); i++) {
            clone._steps.add(((StepInterface)_steps.get(i)).clone());
        }
        clone._conditions = new ArrayList(_conditions);
        return clone;
    }
}
