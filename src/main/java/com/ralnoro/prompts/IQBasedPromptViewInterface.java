package com.ralnoro.prompts;

public interface IQBasedPromptViewInterface {
}
