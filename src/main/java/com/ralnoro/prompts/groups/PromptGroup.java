package com.ralnoro.prompts.groups;

public class PromptGroup {
}
