package com.ralnoro.prompts;

public interface PromptValuesInterface {
}
