package com.ralnoro.text;

import java.util.Locale;

/**
 * An exception whose message can be given in the words of a locale.
 */
public interface LocalizableException {

    /**
     * Takes a locale, unlike Throwable.getMessage, which takes no argument.
     */
    String getMessage(Locale locale);
}
