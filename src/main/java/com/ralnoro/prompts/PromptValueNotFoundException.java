package com.ralnoro.prompts;

/**
 * Raised when prompt values hold no value, and no default value, for a prompt definition.
 */
public class PromptValueNotFoundException extends Exception {

    /**
     * Kept fixed so that serialized instances stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public PromptValueNotFoundException(String message) {
        super(message);
    }
}
