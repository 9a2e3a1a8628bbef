package com.ralnoro.prompts;

import java.util.Collection;
import java.util.Collections;

/**
 * Raised when a value that does not fit a prompt definition is set as its value; keeps the
 * validation errors that the definition reported.
 */
public class InvalidPromptValueException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Collection errors;

    public InvalidPromptValueException(String message) {
        // Carries no validation errors.
        this(message, Collections.EMPTY_LIST);
    }

    public InvalidPromptValueException(String message, Collection errors) {
        super(message);
        // Null becomes an empty list, so getErrors() never returns null. The collection is kept as
        // given.
        this.errors = errors == null ? Collections.EMPTY_LIST : errors;
    }

    /** The validation messages of the definition, one per failed check. */
    public Collection getErrors() {
        return errors;
    }
}
