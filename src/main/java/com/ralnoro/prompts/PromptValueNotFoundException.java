package com.ralnoro.prompts;

public class PromptValueNotFoundException extends Exception {
}
