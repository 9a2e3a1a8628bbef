package com.ralnoro.prompts;

public interface PromptComponentModelInterface {
}
