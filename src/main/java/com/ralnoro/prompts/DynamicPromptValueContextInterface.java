package com.ralnoro.prompts;

import java.util.Collection;

/**
 * The context in which a dynamic value provider lists a prompt's choices: the data provider
 * that reaches the servers, the prompt values given so far, and which prompt views depend on the
 * values of which others.
 */
public interface DynamicPromptValueContextInterface {

    DataProviderInterface getDataProvider();

    /**
     * The values given so far. Dependent providers read the other prompts' values from here.
     */
    PromptValuesInterface getPromptValues();

    /** The views whose values the view depends on. */
    Collection getDependentPromptViews(PromptViewInterface promptView);

    /** True when every view that the view depends on has a value. */
    boolean isValueSetForAllDependentPromptViews(PromptViewInterface promptView);
}
