package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.text.MessageFormat;

/**
 * Ties prompt values kept with one copy of a definition (read back from a saved report, say) to
 * another copy of the same prompt, matched by prompt id.
 */
public final class PromptDefinitionReference {

    private PromptDefinitionReference() {
    }

    /**
     * Gives the definition the value that the prompt values hold for the definition of the same
     * prompt id.
     * @throws PromptValueNotFoundException when no definition of that id has a value there
     * @throws InvalidPromptValueException when the definition rejects the value
     */
    public static void replaceDefinitionByPromptID(PromptValuesInterface promptValues, PromptDefinitionInterface definition)
            throws PromptValueNotFoundException, InvalidPromptValueException {
        // Matched by prompt id and not by identity, so another copy of the same prompt finds the
        // values kept for the first copy.
        FindPromptValuesByPromptDefinitionIDVisitor visitor = new FindPromptValuesByPromptDefinitionIDVisitor(definition.getPromptID());
        promptValues.acceptPromptValuesVisitor(visitor);
        PromptDefinitionInterface old = visitor.getPromptDefinition();
        // Finding a definition of the id is not enough: it must also have a value or a default
        // there, else the caller gets PromptValueNotFoundException.
        if (old == null || !visitor.getPromptValues().isPromptValueAvailable(old)) {
            throw new PromptValueNotFoundException(MessageFormat.format(
                    RB.getStringResource("PromptValues.noValue.fmt.txt"), new Object[] { definition.getPromptName() }));
        }
        // When it is the same object, the value is already there and is not set or validated
        // again.
        if (old != definition) {
            Object value = visitor.getPromptValues().getPromptValue(old);
            // This may go on to a delegate that holds the new definition, and it throws
            // InvalidPromptValueException when the definition rejects the copied value.
            visitor.getPromptValues().setPromptValue(definition, value);
        }
    }
}
