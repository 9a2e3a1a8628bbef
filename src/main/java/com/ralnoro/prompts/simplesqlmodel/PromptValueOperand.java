package com.ralnoro.prompts.simplesqlmodel;

public class PromptValueOperand {
}
