/*
 * Links a business prompt to a dependent filter, so that the prompts used by the filter cascade
 * from the business prompt. getPrompt and getDependentPrompts turn the business prompts into
 * prompt definitions. For a FilterItem, the filter's own prompt lookup is used; for any other
 * cascadable filter, the prompts are collected from its expression. Both references are written as
 * related objects, take part in reference replacement, and are read back by their element names.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business rule that makes the values of a prompt depend on a filter: the prompts that the
 * filter uses cascade from the business prompt.
 */
public class FilterCascadeRuleImpl extends AbstractBusinessModelObject implements FilterCascadeRule {

    private Prompt _businessPrompt;
    private CascadableFilter _dependentFilter;

    public FilterCascadeRuleImpl() {}

    FilterCascadeRuleImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "FilterCascadeRule";
    }

    protected String getDefinitionElementName() {
        return "FilterCascadeRule";
    }

    public Prompt getBusinessPrompt() {
        return _businessPrompt;
    }

    /**
     * Fires a definition-changed event so that listeners see the new prompt.
     */
    public void setBusinessPrompt(Prompt prompt) {
        _businessPrompt = prompt;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public PromptDefinitionInterface getPrompt() {
        // Null when no business prompt is set.
        return _businessPrompt == null ? null : _businessPrompt.getPromptDefinition();
    }

    public CascadableFilter getDependentFilter() {
        return _dependentFilter;
    }

    public void setDependentFilter(CascadableFilter filter) {
        _dependentFilter = filter;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** The definitions of the prompts that the dependent filter uses. */
    public Collection getDependentPrompts() {
        List prompts = new ArrayList();
        // A FilterItem answers with its own getPrompts; other filters are searched through their
        // expression.
        if (_dependentFilter instanceof FilterItem) {
            prompts.addAll(((FilterItem)_dependentFilter).getPrompts(0xffff));
        }
        else if (_dependentFilter != null) {
            ExpressionInterface expression = _dependentFilter.getExpression();
            // A filter that has no expression adds no prompts.
            if (expression != null) {
                prompts.addAll(expression.getResources(Prompt.class, 0xffff));
            }
        }
        List out = new ArrayList();
        for (int i = 0; i < prompts.size(); i++) {
            PromptDefinitionInterface definition = ((Prompt)prompts.get(i)).getPromptDefinition();
            // Prompts with no definition are skipped, and a definition used by several prompts is
            // listed once, in first-seen order.
            if (definition != null && !out.contains(definition)) {
                out.add(definition);
            }
        }
        return out;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        // Both references may be null.
        intoList.add(_businessPrompt);
        intoList.add(_dependentFilter);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _businessPrompt = (Prompt)replace(_businessPrompt, oldObject, newObject);
        _dependentFilter = (CascadableFilter)replace(_dependentFilter, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_businessPrompt, thisElement, writingContext, "AssociatedPrompt");
        // The dependent filter is written only when it is a Base, because writeRelatedObject takes
        // a Base; any other filter is not saved.
        if (_dependentFilter instanceof Base) {
            writeRelatedObject((Base)_dependentFilter, thisElement, writingContext, "DependentFilter");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _businessPrompt = (Prompt)riHolder.consumeObject("AssociatedPrompt");
        _dependentFilter = (CascadableFilter)riHolder.consumeObject("DependentFilter");
    }
}
