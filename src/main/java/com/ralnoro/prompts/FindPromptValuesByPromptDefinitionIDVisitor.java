package com.ralnoro.prompts;

public class FindPromptValuesByPromptDefinitionIDVisitor {
}
