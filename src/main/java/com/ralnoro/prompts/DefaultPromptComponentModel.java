/*
 * Backs one prompt's component. The definition is fixed, while the dynamic context and the view
 * filter list can be swapped. It also tracks whether a value was ever set, and until
 * setPromptValue runs, reads fall through to the definition's default when the definition has one.
 */
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.List;

/**
 * The plain model of a prompt's component: its definition, the value chosen (the default value
 * until one is chosen), the dynamic context, and the filter expressions that cascading filters
 * put on its choices.
 */
public class DefaultPromptComponentModel implements PromptComponentModelInterface {

    private final PromptDefinitionInterface promptDefinition;
    private DynamicPromptValueContextInterface dynamicPromptValueContext;
    private Object promptValue;
    /**
     * Tells an explicit null apart from no value yet. Once true it stays true, so the default is
     * no longer used.
     */
    private boolean valueSet;
    private List promptViewFilterList;

    public DefaultPromptComponentModel(PromptDefinitionInterface promptDefinition,
            DynamicPromptValueContextInterface dynamicPromptValueContext) {
        this.promptDefinition = promptDefinition;
        this.dynamicPromptValueContext = dynamicPromptValueContext;
    }

    public PromptDefinitionInterface getPromptDefinition() {
        return promptDefinition;
    }

    public Object getPromptValue() {
        // For example, before any set, a definition with a default of 10 makes this return 10, and
        // after setPromptValue(null) it returns null. With no definition or no default, the field
        // is returned, which is null at first.
        if (!valueSet && promptDefinition != null && promptDefinition.isDefaultValueSet()) {
            return promptDefinition.getDefaultValue();
        }
        return promptValue;
    }

    public void setPromptValue(Object promptValue) {
        this.promptValue = promptValue;
        this.valueSet = true;
    }

    public DynamicPromptValueContextInterface getDynamicPromptValuesContext() {
        return dynamicPromptValueContext;
    }

    public void setDynamicPromptValuesContext(DynamicPromptValueContextInterface context) {
        this.dynamicPromptValueContext = context;
    }

    public List getPromptViewFilterExpressions() {
        // Null until setPromptViewFilterList runs. The list is handed back as given.
        return promptViewFilterList;
    }

    public void setPromptViewFilterList(List filters) {
        this.promptViewFilterList = filters;
    }
}
