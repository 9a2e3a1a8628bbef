package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptorInterface;

import java.util.Map;

/**
 * Helpers for reading the configuration of entity attributes.
 */
public final class EntityHelper {

    private EntityHelper() {
    }

    /**
     * True when the attribute's configuration allows several values to be chosen.
     * @param dynamicValuesHandlers the handlers for the configuration's dynamic values, or null
     */
    public static boolean isMultipleValuesAllowed(AttributeDescriptorInterface descriptor, Map dynamicValuesHandlers) {
        // A null descriptor, or one without configuration XML, allows only a single value.
        String xml = descriptor == null ? null : descriptor.getConfigurationXML();
        if (xml == null) {
            return false;
        }
        try {
            return ConfigurationXMLPersistenceUtility.createParsedConfigurationXMLObject(xml, dynamicValuesHandlers).isMultipleValuesAllowed();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
