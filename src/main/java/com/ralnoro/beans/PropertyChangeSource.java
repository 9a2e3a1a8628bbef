package com.ralnoro.beans;

import java.beans.PropertyChangeListener;

/**
 * An object that tells listeners when its properties change.
 */
public interface PropertyChangeSource {

    /**
     * Adds a listener that is told of this object's property changes.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
