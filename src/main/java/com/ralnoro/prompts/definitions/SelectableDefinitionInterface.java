package com.ralnoro.prompts.definitions;

public interface SelectableDefinitionInterface {
}
