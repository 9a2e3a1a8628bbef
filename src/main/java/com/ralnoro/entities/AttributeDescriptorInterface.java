package com.ralnoro.entities;

import java.util.Locale;

/**
 * Describes an attribute of an entity: its name, label, type, default and how it is edited.
 */
public interface AttributeDescriptorInterface {

    /**
     * Entity keeps the attribute's value under exactly this name.
     */
    String getName();

    String getLabel(Locale locale);

    String getDescription(Locale locale);

    AttributeTypeInterface getType();

    /** The default value, or null. */
    Object getDefault();

    /** The default value as text, or null. */
    String getStringDefault();

    /**
     * True once a default was given, even a null one. This tells "default is null" from "no
     * default".
     */
    boolean isDefaultValueHasBeenSet();

    boolean isVisible();

    boolean isRequired();

    /** The configuration of the values offered for the attribute (an XML text), or null. */
    String getConfigurationXML();

    /** The name of the editor used for the attribute in the context, or null for the default. */
    String getEditor(String contextName);

    /** A further property of the attribute by name, or null. */
    Object getSupplementalProperty(String name);
}
