package com.ralnoro.dataselectors.filterandrank;

import java.util.Locale;

/**
 * Base of the constant classes of the filter and rank selector. The constants are compared by
 * identity; each has a name, and its shown name is the bundle's "ClassName.name.txt".
 */
public abstract class AbstractFilterRankEnum {

    private final String name;

    protected AbstractFilterRankEnum(String name) {
        this.name = name;
    }

    /** @return the name of the constant */
    public String getName() {
        return name;
    }

    /** @return the shown name of the constant in the locale */
    public String getLabel(Locale locale) {
        // For example, FilterAxisEnum.ROWS reads the key "FilterAxisEnum.ROWS.txt".
        return RB.getStringResource(getClass().getSimpleName() + ".", name + ".txt", locale);
    }

    /** @return true when the constant goes by the given (trimmed) text: its name, ignoring case */
    protected boolean isNamedBy(String text) {
        // Null text gives false.
        return name.equalsIgnoreCase(text);
    }

    /** @return the first of the constants that goes by the given text (see isNamedBy); null for none */
    protected static AbstractFilterRankEnum findType(AbstractFilterRankEnum[] all, String text) {
        // Null text matches nothing. The text is trimmed before each test, so " top " finds TOP.
        for (int i = 0; text != null && i < all.length; i++) {
            if (all[i].isNamedBy(text.trim())) {
                return all[i];
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
