package com.ralnoro.prompts.definitions;

public class SelectableDefinitionSupport {
}
