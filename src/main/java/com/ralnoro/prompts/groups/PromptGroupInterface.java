package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.List;

/**
 * A group of prompt definitions that may hold other groups.
 */
public interface PromptGroupInterface {

    /** The definitions of the group, and with recursive those of its subgroups too. */
    List getPromptDefinitions(boolean recursive);

    /**
     * PromptGroup does not add a definition that is already in the group.
     */
    void addPromptDefinition(PromptDefinitionInterface definition);

    boolean isPromptGroupHidden();

    void setPromptGroupHidden(boolean hidden);
}
