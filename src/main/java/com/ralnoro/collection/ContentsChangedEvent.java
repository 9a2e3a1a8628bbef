package com.ralnoro.collection;

import java.util.EventObject;

/**
 * Tells that the contents of its source changed.
 */
public class ContentsChangedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * A null source throws IllegalArgumentException, as for any EventObject.
     */
    public ContentsChangedEvent(Object source) {
        super(source);
    }
}
