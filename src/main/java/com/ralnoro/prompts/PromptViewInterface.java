package com.ralnoro.prompts;

public interface PromptViewInterface {
}
