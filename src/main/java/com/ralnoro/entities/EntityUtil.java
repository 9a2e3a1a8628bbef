package com.ralnoro.entities;

/**
 * Helpers for entities.
 */
public final class EntityUtil {

    private EntityUtil() {
    }

    /** True when the descriptor has the supplemental property. */
    public static boolean attributeDescriptorHasSupplementalProperty(AttributeDescriptorInterface descriptor, String name) {
        // A null descriptor gives false. A property stored as null counts as absent.
        return descriptor != null && descriptor.getSupplementalProperty(name) != null;
    }
}
