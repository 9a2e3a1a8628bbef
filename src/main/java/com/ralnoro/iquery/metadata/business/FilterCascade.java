/*
 * Keeps two references, a business prompt and a dependent filter, and derives prompt definitions
 * from them: the prompt's own definition and the distinct definitions of the prompts the filter
 * uses. The same two references are reported to the model machinery, swapped when a referenced
 * object is replaced, written as related objects named "AssociatedPrompt" and "DependentFilter",
 * and read back under those same names, so writing and reading must keep the names in step.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A cascade held in a filter: the value chosen for the business prompt limits the values offered
 * for the prompts of the dependent filter.
 */
public class FilterCascade extends AbstractModelItem implements FilterCascadeInterface {

    private Prompt _businessPrompt;
    private CascadableFilter _dependentFilter;

    public FilterCascade() {
    }

    public Prompt getBusinessPrompt() {
        return _businessPrompt;
    }

    public void setBusinessPrompt(Prompt prompt) {
        _businessPrompt = prompt;
    }

    /**
     * Null when no business prompt is set; otherwise whatever definition the prompt holds, which
     * may itself be null.
     */
    public PromptDefinitionInterface getPrompt() {
        return _businessPrompt == null ? null : _businessPrompt.getPromptDefinition();
    }

    public CascadableFilter getDependentFilter() {
        return _dependentFilter;
    }

    public void setDependentFilter(CascadableFilter filter) {
        _dependentFilter = filter;
    }

    /**
     * Builds a new list on each call, so callers may change it freely; with no dependent filter
     * the result is empty.
     */
    public Collection getDependentPrompts() {
        List out = new ArrayList();
        if (_dependentFilter == null) {
            return out;
        }
        List prompts;
        // A FilterItem is asked for its prompts directly; any other filter is scanned through its
        // expression for Prompt resources, with the same flags value in both branches.
        if (_dependentFilter instanceof FilterItem) {
            prompts = ((FilterItem) _dependentFilter).getPrompts(0xffff);
        } else {
            ExpressionInterface expression = _dependentFilter.getExpression();
            // A filter with no expression yields no prompts rather than failing.
            prompts = expression == null ? new ArrayList() : expression.getResources(Prompt.class, 0xffff);
        }
        for (Iterator it = prompts.iterator(); it.hasNext();) {
            // Each element must be a Prompt, or the cast throws ClassCastException.
            PromptDefinitionInterface definition = ((Prompt) it.next()).getPromptDefinition();
            // Drops null definitions and keeps each definition once, in first-seen order; for
            // prompts A, B, C where A and C share definition D1 and B has D2, the result is [D1,
            // D2].
            if (definition != null && !out.contains(definition)) {
                out.add(definition);
            }
        }
        return out;
    }

    public String getIdentityString() {
        // With no business prompt this gives "FilterCascade[null]".
        return "FilterCascade[" + (_businessPrompt == null ? "null" : _businessPrompt.getIdentityString()) + "]";
    }

    protected String getDefinitionElementName() {
        return "FilterCascade";
    }

    /**
     * Adds only the references that are set, the prompt before the filter.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        if (_businessPrompt != null) {
            intoList.add(_businessPrompt);
        }
        if (_dependentFilter != null) {
            intoList.add(_dependentFilter);
        }
    }

    /**
     * Matches by identity, and checks both fields on their own; newObject must fit the field's
     * type, or the cast throws ClassCastException.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        if (_businessPrompt == oldObject) {
            _businessPrompt = (Prompt) newObject;
        }
        if (_dependentFilter == oldObject) {
            _dependentFilter = (CascadableFilter) newObject;
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_businessPrompt, thisElement, writingContext, "AssociatedPrompt");
        // A dependent filter that is not a Base is not written, so it reads back as null.
        if (_dependentFilter instanceof Base) {
            writeRelatedObject((Base) _dependentFilter, thisElement, writingContext, "DependentFilter");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) {
        // Overwrites both fields with what was read, whatever was set before.
        _businessPrompt = (Prompt) riHolder.consumeObject("AssociatedPrompt");
        _dependentFilter = (CascadableFilter) riHolder.consumeObject("DependentFilter");
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
