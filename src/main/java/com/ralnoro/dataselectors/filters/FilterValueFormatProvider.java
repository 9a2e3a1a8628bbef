package com.ralnoro.dataselectors.filters;

import java.text.Format;

/**
 * Gives the format for the values of one class.
 */
public interface FilterValueFormatProvider {

    void setFormatter(Class valueClass, Format format);

    /**
     * The format set for this class through setFormatter.
     */
    Format getFormatter(Class valueClass);
}
