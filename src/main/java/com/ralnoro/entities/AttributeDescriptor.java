/*
 * A mutable, serializable attribute descriptor whose fields start at usable defaults: String type,
 * visible, not required and no default value. Label and description are per-locale texts held in
 * LocalizableString objects. Editors are kept per context name and extra properties per property
 * name, each in a plain HashMap.
 */
package com.ralnoro.entities;

import com.ralnoro.util.LocalizableString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An attribute descriptor filled in through its setters.
 */
public class AttributeDescriptor implements AttributeDescriptorInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocalizableString label = new LocalizableString();
    private LocalizableString description = new LocalizableString();
    private AttributeTypeInterface type = AttributeTypeFactory.STRING_ATTRIBUTE_TYPE;
    private Object defaultValue;
    /**
     * Set by setDefault even when the value is null, and never cleared. It lets
     * isDefaultValueHasBeenSet tell an explicit null default from one never set.
     */
    private boolean defaultSet;
    private boolean visible = true;
    private boolean required;
    private String configurationXML;
    /**
     * A put for an existing key replaces the old value, and a key never put reads as null.
     */
    private final Map supplementalProperties = new HashMap();
    /**
     * Editor names keyed by context name; getEditor casts the stored value back to String.
     */
    private final Map editors = new HashMap();

    public AttributeDescriptor() {
    }

    public AttributeDescriptor(String name, AttributeTypeInterface type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The label in the locale, else the name. */
    public String getLabel(Locale locale) {
        String text = label.getText(locale);
        // When the label has no text for the locale (getText gives null), the name is shown
        // instead; if the name is null too, the result is null.
        return text != null ? text : name;
    }

    public void setLabel(String text, Locale locale) {
        label.setText(text, locale);
    }

    public String getDescription(Locale locale) {
        return description.getText(locale);
    }

    public void setDescription(String text, Locale locale) {
        description.setText(text, locale);
    }

    public AttributeTypeInterface getType() {
        return type;
    }

    public void setType(AttributeTypeInterface type) {
        this.type = type;
    }

    public Object getDefault() {
        return defaultValue;
    }

    public String getStringDefault() {
        // The default goes through toString, so a Double default of 2.5 gives "2.5"; a null
        // default stays null.
        return defaultValue == null ? null : defaultValue.toString();
    }

    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
        this.defaultSet = true;
    }

    public boolean isDefaultValueHasBeenSet() {
        return defaultSet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getConfigurationXML() {
        return configurationXML;
    }

    public void setConfigurationXML(String configurationXML) {
        this.configurationXML = configurationXML;
    }

    public String getEditor(String contextName) {
        return (String) editors.get(contextName);
    }

    public void setEditor(String contextName, String editor) {
        editors.put(contextName, editor);
    }

    public Object getSupplementalProperty(String propertyName) {
        return supplementalProperties.get(propertyName);
    }

    public void setSupplementalProperty(String propertyName, Object value) {
        supplementalProperties.put(propertyName, value);
    }

    public String toString() {
        return name;
    }
}
