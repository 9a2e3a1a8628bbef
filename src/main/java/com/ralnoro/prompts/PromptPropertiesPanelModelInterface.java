package com.ralnoro.prompts;

public interface PromptPropertiesPanelModelInterface {
}
