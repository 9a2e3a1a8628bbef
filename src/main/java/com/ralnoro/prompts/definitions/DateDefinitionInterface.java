package com.ralnoro.prompts.definitions;

/**
 * A prompt definition whose values are dates.
 */
public interface DateDefinitionInterface extends PromptDefinitionInterface {
}
