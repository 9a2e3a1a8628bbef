package com.ralnoro.util.xmlpersist;

/**
 * The context of the document that persisted objects are written into as a part (such as a
 * query): it gives the ids under which that document writes its own objects.
 */
public interface IntegratedWritingContext {

    /** The id under which the document refers to the object, or null when it has none. */
    String getReference(Object object);
}
