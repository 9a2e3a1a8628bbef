package com.ralnoro.prompts;

public class DefaultPromptComponentModel {
}
