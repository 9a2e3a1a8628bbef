package com.ralnoro.storage.editableproperties;

/**
 * An object whose texts (labels, descriptions ...) can be taken out for translation as a list
 * of properties, and put back from the translated properties.
 */
public interface LocalizableProperties {

    /**
     * Returns the object's localizable properties and their values.
     */
    PropertyList getLocalizableProperties() throws UnexpectedLocalizationException;

    /**
     * Sets the object's texts from the properties of the map that it holds.
     */
    void setLocalizableProperties(PropertyMap map) throws UnexpectedLocalizationException;
}
