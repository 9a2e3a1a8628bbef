package com.ralnoro.prompts;

public interface DynamicPromptValueContextInterface {
}
