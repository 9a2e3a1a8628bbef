package com.ralnoro.prompts;

public interface OLAPPromptViewInterface {
}
