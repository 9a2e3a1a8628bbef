package com.ralnoro.prompts;

public class PromptDefinitionReference {
}
