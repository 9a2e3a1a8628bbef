package com.ralnoro.prompts.definitions;

/**
 * A prompt definition whose values are chosen: one value (selection type 300) or several
 * (301, or 302 when their order counts), with a minimum and maximum count (a negative maximum
 * means no limit), and the way several values are handed to a macro variable.
 */
public interface SelectableDefinitionInterface extends PromptDefinitionInterface {

    /**
     * Values of getSelectionType. SelectableDefinitionSupport derives them from the maximum count
     * and the ordered flag.
     */
    int SELECTION_SINGLE = 300;
    int SELECTION_MULTIPLE = 301;
    int SELECTION_MULTIPLE_ORDERED = 302;

    int getSelectionType();

    int getMaximumValueCount();

    int getMinimumValueCount();

    boolean isSelectionOrdered();

    int getMacroVariableListFormat();

    String getMacroVariableQuote();

    String getMacroVariableListDelimiter();
}
