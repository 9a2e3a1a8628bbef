package com.ralnoro.prompts;

public class DynamicPromptValueContext {
}
