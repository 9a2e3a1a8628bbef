package com.ralnoro.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A text kept in several locales. A locale without its own text uses the text of its language,
 * then the default text (the one set with a null locale).
 */
public class LocalizableString implements Cloneable, Serializable, LocalizableToStringInterface {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are Locales and values are non-null texts; setText with a null text removes the key.
     */
    private HashMap texts = new HashMap();
    private String defaultText;

    public LocalizableString() {
    }

    public LocalizableString(String defaultText) {
        this.defaultText = defaultText;
    }

    /** Returns the text for the locale (see the class comment), or null. */
    public String getText(Locale locale) {
        if (locale != null) {
            String text = (String) texts.get(locale);
            // The lookup goes from en_US to en to the default text. It only falls back to the
            // language when the locale has a country.
            if (text == null && locale.getCountry().length() > 0) {
                text = (String) texts.get(new Locale(locale.getLanguage()));
            }
            if (text != null) {
                return text;
            }
        }
        return defaultText;
    }

    /** Returns the default text. */
    public String getText() {
        return defaultText;
    }

    /** Sets the text of the locale; a null locale sets the default text. */
    public void setText(String text, Locale locale) {
        // A null locale always sets the default text, even when the text is null.
        if (locale == null) {
            defaultText = text;
        } else if (text == null) {
            texts.remove(locale);
        } else {
            texts.put(locale, text);
        }
    }

    public void setText(String text) {
        setText(text, null);
    }

    /** Returns the locales that have their own text. */
    public Set getLocales() {
        // This is the map's key set view, not a copy.
        return texts.keySet();
    }

    public String toString(Locale locale) {
        return getText(locale);
    }

    public String toString() {
        // The result depends on the JVM's default locale.
        return getText(Locale.getDefault());
    }

    public Object clone() {
        try {
            LocalizableString copy = (LocalizableString) super.clone();
            // The map is copied, so setText on the clone does not change the original. Strings and
            // Locales are immutable, so sharing them is enough.
            copy.texts = (HashMap) texts.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof LocalizableString)) {
            return false;
        }
        LocalizableString other = (LocalizableString) o;
        // Equal when the default text and every per-locale text match.
        return Util.equal(defaultText, other.defaultText) && texts.equals(other.texts);
    }

    public int hashCode() {
        // Built from the same two fields as equals, so equal objects have equal hashes.
        return texts.hashCode() ^ (defaultText == null ? 0 : defaultText.hashCode());
    }
}
