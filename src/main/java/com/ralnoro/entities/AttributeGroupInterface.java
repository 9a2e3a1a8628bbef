package com.ralnoro.entities;

/**
 * The ordered attribute descriptors of an entity.
 */
public interface AttributeGroupInterface {

    /**
     * In the order they were added.
     */
    AttributeDescriptorInterface[] getAttributeDescriptors();

    /** The descriptor of the name, or null; compared with or without case. */
    AttributeDescriptorInterface getAttributeDescriptorNamed(String name, boolean caseSensitive);

    /**
     * Same match as getAttributeDescriptorNamed.
     */
    boolean containsAttributeDescriptorNamed(String name, boolean caseSensitive);

    /** Adds the descriptor at the index (-1 or out of range: at the end). */
    void addAttributeDescriptor(AttributeDescriptorInterface descriptor, int index);

    /**
     * Descriptors only; Entity clears the values itself.
     */
    void removeAllAttributeDescriptors();
}
