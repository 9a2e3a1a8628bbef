package com.ralnoro.prompts.definitions;

/**
 * A prompt definition whose value is a range: one value gives both ends of a between condition.
 */
public interface BaseDefinitionRangeInterface extends PromptDefinitionInterface {
}
