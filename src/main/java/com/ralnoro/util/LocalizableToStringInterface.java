package com.ralnoro.util;

import java.util.Locale;

/**
 * An object that can describe itself in the words of a locale.
 */
public interface LocalizableToStringInterface {

    /**
     * Returns the object's text for the locale.
     */
    String toString(Locale locale);
}
