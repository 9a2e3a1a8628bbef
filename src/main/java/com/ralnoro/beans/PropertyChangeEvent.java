package com.ralnoro.beans;

/**
 * A property change event of this code's beans.
 */
public class PropertyChangeEvent extends java.beans.PropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    /**
     * A null source throws IllegalArgumentException, as for any EventObject.
     */
    public PropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        super(source, propertyName, oldValue, newValue);
    }
}
