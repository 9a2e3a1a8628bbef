package com.ralnoro.util.xmlpersist;

/**
 * The context of the document that persisted objects are read from as a part: it finds that
 * document's objects by the ids written for them.
 */
public interface IntegratedReadingContext {

    /** The object read for the id, or null. */
    Object getObject(String id);
}
