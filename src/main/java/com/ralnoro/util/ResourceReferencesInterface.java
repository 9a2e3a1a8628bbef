package com.ralnoro.util;

import java.util.List;

/**
 * An object that refers to other resources (data items, filters, ...).
 */
public interface ResourceReferencesInterface {

    /**
     * Returns the resources referred to, only those of the given type when one is given;
     * with recursive, also those referred to by them.
     */
    List getReferencedResources(Class type, boolean recursive);
}
