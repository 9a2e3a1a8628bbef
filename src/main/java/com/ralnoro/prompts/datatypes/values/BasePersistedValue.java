package com.ralnoro.prompts.datatypes.values;

import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

/**
 * A prompt value in the form in which it is written to XML and read back; see
 * {@link ValueUtil#getPersistableValue(Object)}.
 */
public abstract class BasePersistedValue extends AbstractPersistence {

    private static final long serialVersionUID = 1L;

    /**
     * The plain value. Subclasses decide how it is written and read.
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        // A null value gives "null".
        return String.valueOf(value);
    }
}
