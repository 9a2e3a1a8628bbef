package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Iterator;

/**
 * Looks through prompt values and their delegates for the definition of a prompt id, and keeps
 * the definition and the prompt values that hold it.
 */
public class FindPromptValuesByPromptDefinitionIDVisitor {

    private final String promptID;
    private PromptDefinitionInterface promptDefinition;
    private PromptValuesInterface promptValues;

    public FindPromptValuesByPromptDefinitionIDVisitor(String promptID) {
        this.promptID = promptID;
    }

    /** Looks at the definitions of the values' group; true once the definition is found. */
    public boolean visit(PromptValuesInterface values) {
        // Once a definition is found, further visits change nothing and return true, so the first
        // match is kept. A null id or a missing group gives false.
        if (promptDefinition != null || promptID == null || values.getPromptGroup() == null) {
            return promptDefinition != null;
        }
        for (Iterator it = values.getPromptGroup().getPromptDefinitions(true).iterator(); it.hasNext();) {
            PromptDefinitionInterface pd = (PromptDefinitionInterface) it.next();
            // An exact, case-sensitive match on the prompt id.
            if (promptID.equals(pd.getPromptID())) {
                promptDefinition = pd;
                promptValues = values;
                return true;
            }
        }
        return false;
    }

    /**
     * Null until a visit finds the definition.
     */
    public PromptDefinitionInterface getPromptDefinition() {
        return promptDefinition;
    }

    public PromptValuesInterface getPromptValues() {
        return promptValues;
    }
}
