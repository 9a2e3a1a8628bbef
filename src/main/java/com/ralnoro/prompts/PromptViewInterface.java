package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.List;

/**
 * What a viewer shows of one prompt: its definition, the value the user chose, and the filter
 * expressions that narrow the choices the value provider lists for it.
 */
public interface PromptViewInterface {

    /**
     * findPromptView matches views by this definition or by its prompt id.
     */
    PromptDefinitionInterface getPromptDefinition();

    Object getPromptValue();

    /** The filter expressions (of the business model) applied to the choices; may be null. */
    List getPromptViewFilterExpressions();
}
