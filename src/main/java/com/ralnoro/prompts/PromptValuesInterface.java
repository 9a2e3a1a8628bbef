package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.util.MutableUserInfoInterface;

import java.util.List;

/**
 * The values given to the prompts of a group of prompt definitions. Prompt values may have
 * delegates (the values of other groups, such as a stored process's): lookups that find nothing
 * here go on to them.
 */
public interface PromptValuesInterface {

    PromptGroupInterface getPromptGroup();

    /**
     * PromptValues drops the values of definitions that are no longer in the new group.
     */
    void setPromptGroup(PromptGroupInterface promptGroup);

    /** The definition of the name here, and with recursive in subgroups and delegates too; or null. */
    PromptDefinitionInterface getPromptDefinition(String promptName, boolean recursive);

    /** True when a value, or a default value, is there for the definition. */
    boolean isPromptValueAvailable(PromptDefinitionInterface promptDefinition);

    /**
     * Throws when isPromptValueAvailable is false for the definition.
     */
    Object getPromptValue(PromptDefinitionInterface promptDefinition) throws PromptValueNotFoundException;

    /** The value as a list: the values of a collection or array, else the one value. */
    List getPromptValueAsList(PromptDefinitionInterface promptDefinition) throws PromptValueNotFoundException;

    /**
     * Throws InvalidPromptValueException when the definition rejects the value.
     */
    void setPromptValue(PromptDefinitionInterface promptDefinition, Object value) throws InvalidPromptValueException;

    /** These values or the delegate whose group holds the definition; null when none does. */
    PromptValuesInterface findPromptValuesForPromptDefinition(PromptDefinitionInterface promptDefinition);

    void addPromptValuesDelegate(PromptValuesInterface delegate);

    void removePromptValuesDelegate(PromptValuesInterface delegate);

    /**
     * In PromptValues this is a copy, in the order the delegates were added.
     */
    List getPromptValuesDelegates();

    /**
     * In PromptValues only text entries are written to XML.
     */
    MutableUserInfoInterface getMutableUserInfo();

    /** A setting that value providers read when they list values, such as the "SERVER". */
    void setInitParameter(String name, Object value);

    /** Visits these values and then each delegate, until the visitor has found what it seeks. */
    void acceptPromptValuesVisitor(FindPromptValuesByPromptDefinitionIDVisitor visitor);
}
