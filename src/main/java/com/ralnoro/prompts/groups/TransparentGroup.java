package com.ralnoro.prompts.groups;

/**
 * A group that only gathers definitions: a viewer shows its definitions as if they stood in the
 * group around it, without a group of their own.
 */
public class TransparentGroup extends PromptGroup {

    /**
     * Adds no state or behaviour, so only the class tells it apart from a PromptGroup.
     */
    private static final long serialVersionUID = 1L;
}
