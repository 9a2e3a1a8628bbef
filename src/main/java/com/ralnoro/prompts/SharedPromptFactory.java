package com.ralnoro.prompts;

public class SharedPromptFactory {
}
