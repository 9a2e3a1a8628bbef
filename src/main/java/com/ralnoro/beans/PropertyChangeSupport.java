package com.ralnoro.beans;

/**
 * Keeps the property change listeners of a bean and tells them of changes.
 */
public class PropertyChangeSupport extends java.beans.PropertyChangeSupport {

    private static final long serialVersionUID = 1L;

    public PropertyChangeSupport(Object source) {
        super(source);
    }

    /** Tells the listeners of the event (for its property, and those of all properties). */
    public void processPropertyChange(java.beans.PropertyChangeEvent event) {
        // As in the superclass, an event whose old and new values are equal and not null reaches
        // no listener.
        firePropertyChange(event);
    }
}
