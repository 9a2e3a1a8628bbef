package com.ralnoro.prompts.groups;

public interface PromptGroupInterface {
}
