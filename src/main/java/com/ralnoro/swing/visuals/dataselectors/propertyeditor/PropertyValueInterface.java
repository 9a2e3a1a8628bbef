package com.ralnoro.swing.visuals.dataselectors.propertyeditor;

import java.util.Locale;

/**
 * A value of a property editor: its text as shown and its value as stored.
 */
public interface PropertyValueInterface {

    /** @return the shown text in the default locale */
    public String getFormattedValue();

    /** @return the shown text in the locale */
    public String getFormattedValue(Locale locale);

    /** @return the stored value */
    public Object getUnformattedValue();

    /** @return true if the values are the same (by stored value where both have one, else by text) */
    public boolean equals(PropertyValueInterface value, Locale locale);
}
