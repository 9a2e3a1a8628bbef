package com.ralnoro.prompts.definitions.shared;

public class SharedPromptDefinition {
}
