package com.ralnoro.prompts;

/**
 * The model of a prompt's component in a viewer: a prompt view that knows the dynamic context
 * (the other prompts it depends on) in which its choices are listed.
 */
public interface PromptComponentModelInterface extends PromptViewInterface {

    /**
     * The context that holds the other prompts on which the choices listed for this prompt depend.
     */
    DynamicPromptValueContextInterface getDynamicPromptValuesContext();
}
