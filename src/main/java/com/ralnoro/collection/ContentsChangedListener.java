package com.ralnoro.collection;

import java.util.EventListener;

/**
 * Listens for changes of the contents of a source.
 */
public interface ContentsChangedListener extends EventListener {

    /**
     * The event's source is the object whose contents changed.
     */
    void contentsChanged(ContentsChangedEvent event);
}
