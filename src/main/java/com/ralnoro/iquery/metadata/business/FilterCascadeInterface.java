package com.ralnoro.iquery.metadata.business;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import java.util.Collection;

/**
 * A cascade from a business prompt to a dependent filter: the values chosen for the prompt limit the values offered for the prompts of the filter.
 */
public interface FilterCascadeInterface {

    /**
     * The prompt whose chosen value limits the values offered for the dependent filter's prompts.
     */
    Prompt getBusinessPrompt();

    void setBusinessPrompt(Prompt prompt);

    /** The definition of the business prompt, or null. */
    PromptDefinitionInterface getPrompt();

    /**
     * The filter whose prompts are limited.
     */
    CascadableFilter getDependentFilter();

    void setDependentFilter(CascadableFilter filter);

    /** The definitions (PromptDefinitionInterface) of the prompts that the dependent filter uses. */
    Collection getDependentPrompts();
}
