package com.ralnoro.prompts;

public class PromptValues {
}
