package com.ralnoro.iquery.metadata;

import java.beans.PropertyChangeListener;

/**
 * An object that others can listen to for property changes.
 */
public interface PropertyChangeListenee {

    /**
     * Listeners get a java.beans PropertyChangeListener callback when a property changes.
     */
    void addListener(PropertyChangeListener listener);

    void removeListener(PropertyChangeListener listener);
}
