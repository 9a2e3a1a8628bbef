package com.ralnoro.prompts;

public class PromptUtil {
}
