package com.ralnoro.commands;

import java.util.Collection;

/**
 * A command made of component commands, whose attributes (bean properties) a host sets by
 * name without knowing which component holds them.
 */
public interface CompositeDynamicAttributeCommandInterface {

    /**
     * Sets the named attribute on every component command that has it.
     */
    void setCommonAttribute(String attributeName, Object attributeValue);

    /**
     * Returns the names of the attributes of all component commands.
     */
    Collection getCommandAttributeNames();
}
