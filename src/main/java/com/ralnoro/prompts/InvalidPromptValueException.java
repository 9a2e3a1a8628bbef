package com.ralnoro.prompts;

public class InvalidPromptValueException extends Exception {
}
