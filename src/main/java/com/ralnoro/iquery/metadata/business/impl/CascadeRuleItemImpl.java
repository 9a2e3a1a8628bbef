package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * An item of a cascade rule: a prompt definition and the values the query holds for it.
 */
public class CascadeRuleItemImpl {

    private final PromptDefinitionInterface _prompt;
    private final PromptValuesInterface _promptValues;

    /**
     * Neither argument is checked. The pair stays fixed for the life of the item.
     */
    public CascadeRuleItemImpl(PromptDefinitionInterface prompt, PromptValuesInterface promptValues) {
        _prompt = prompt;
        _promptValues = promptValues;
    }

    public PromptDefinitionInterface getPrompt() {
        return _prompt;
    }

    public PromptValuesInterface getPromptValues() {
        return _promptValues;
    }
}
