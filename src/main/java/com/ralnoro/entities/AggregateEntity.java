package com.ralnoro.entities;

/**
 * An entity made of other entities, each kept as an attribute under its key.
 */
public class AggregateEntity extends Entity {

    private static final long serialVersionUID = 1L;

    /** Adds the entity under the key. */
    public void addEntity(EntityInterface entity, String key) {
        // A second entity under the same key replaces the descriptor. A non-null entity also
        // replaces the value.
        addAttribute(new AttributeDescriptor(key, AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE), entity);
    }

    /** This aggregate as an entity. */
    public EntityInterface getEntityInterface() {
        return this;
    }
}
