/*
 * An in-memory entity: an inner Group keeps the attribute descriptors in order, and a HashMap
 * keeps the values by attribute name. Reads and writes first look the descriptor up by exact,
 * case-sensitive name. setAttribute checks the value against the descriptor's type before storing
 * it, whereas addAttribute stores its value unchecked. getDelegate exposes the map itself, so
 * changes made there skip both the lookup and the check.
 */
package com.ralnoro.entities;

import com.ralnoro.util.log.LoggerRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An entity kept in memory: its attribute group and a map of the values by attribute name.
 */
public class Entity implements EntityInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private final Group group = new Group();
    private final HashMap values = new HashMap();

    /** The map of the attribute values by name. */
    public Map getDelegate() {
        return values;
    }

    public AttributeGroupInterface getAttributeGroup() {
        return group;
    }

    public AttributeDescriptorInterface[] getAttributeDescriptors() {
        return group.getAttributeDescriptors();
    }

    public AttributeDescriptorInterface getAttributeDescriptor(String name) {
        AttributeDescriptorInterface descriptor = group.getAttributeDescriptorNamed(name, true);
        if (descriptor == null) {
            throw new NoSuchElementException(name);
        }
        return descriptor;
    }

    public Object getAttribute(String name) {
        // Called only for its exception: an unknown name throws here, where the map lookup alone
        // would just give null.
        getAttributeDescriptor(name);
        return values.get(name);
    }

    public String getStringAttribute(String name, String defaultValue) {
        Object value = getAttribute(name);
        return value == null ? defaultValue : value.toString();
    }

    public void setAttribute(String name, Object value) throws AttributeSetException {
        AttributeDescriptorInterface descriptor = group.getAttributeDescriptorNamed(name, true);
        if (descriptor == null) {
            throw new AttributeSetException("No attribute " + name);
        }
        try {
            // With throwException set, an unsuitable value arrives as IllegalArgumentException. It
            // is wrapped so the caller sees AttributeSetException with the same message, and the
            // map stays untouched.
            AttributeTypeUtility.validateAttributeValue(value, descriptor, true);
        } catch (IllegalArgumentException e) {
            throw new AttributeSetException(e.getMessage(), e);
        }
        values.put(name, value);
    }

    /** Adds an attribute with its descriptor and value (the value unchecked). */
    public void addAttribute(AttributeDescriptorInterface descriptor, Object value) {
        group.addAttributeDescriptor(descriptor, -1);
        // A null value is not stored, so the name can be absent from the map, and getAttribute
        // then gives null. When the descriptor replaces one of the same name, a null value leaves
        // the old value in the map.
        if (value != null) {
            values.put(descriptor.getName(), value);
        }
    }

    public void removeAllAttributes() {
        group.removeAllAttributeDescriptors();
        values.clear();
    }

    /** The descriptors, in order, kept by name. */
    private final class Group implements AttributeGroupInterface, Serializable {
        private static final long serialVersionUID = 1L;
        private final List descriptors = new ArrayList();

        public AttributeDescriptorInterface[] getAttributeDescriptors() {
            return (AttributeDescriptorInterface[]) descriptors.toArray(new AttributeDescriptorInterface[descriptors.size()]);
        }

        /**
         * A linear scan in list order where the first match wins. This matters only
         * case-insensitively, since adding already replaces exact-name duplicates.
         */
        public AttributeDescriptorInterface getAttributeDescriptorNamed(String name, boolean caseSensitive) {
            for (int i = 0; i < descriptors.size(); i++) {
                AttributeDescriptorInterface d = (AttributeDescriptorInterface) descriptors.get(i);
                if (caseSensitive ? d.getName().equals(name) : d.getName().equalsIgnoreCase(name)) {
                    return d;
                }
            }
            return null;
        }

        public boolean containsAttributeDescriptorNamed(String name, boolean caseSensitive) {
            return getAttributeDescriptorNamed(name, caseSensitive) != null;
        }

        public void addAttributeDescriptor(AttributeDescriptorInterface descriptor, int index) {
            // Keeps names unique: the old descriptor is removed first, and the index then applies
            // to the shortened list. For example, with [a, b, c], adding a new b at index -1 gives
            // [a, c, b].
            AttributeDescriptorInterface old = getAttributeDescriptorNamed(descriptor.getName(), true);
            if (old != null) {
                LoggerRepository.getLogger(Entity.class.getName(), null).debug("Replacing attribute", descriptor.getName());
                descriptors.remove(old);
            }
            if (index < 0 || index > descriptors.size()) {
                descriptors.add(descriptor);
            } else {
                descriptors.add(index, descriptor);
            }
        }

        public void removeAllAttributeDescriptors() {
            descriptors.clear();
        }
    }
}
