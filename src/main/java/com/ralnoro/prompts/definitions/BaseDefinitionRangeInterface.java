package com.ralnoro.prompts.definitions;

public interface BaseDefinitionRangeInterface {
}
