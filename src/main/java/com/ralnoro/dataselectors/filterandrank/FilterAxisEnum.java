package com.ralnoro.dataselectors.filterandrank;

import java.util.Locale;

/**
 * The axis that a filter or rank step applies to.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class FilterAxisEnum {

    public static final FilterAxisEnum ROWS = new FilterAxisEnum("ROWS");
    public static final FilterAxisEnum COLUMNS = new FilterAxisEnum("COLUMNS");

    private static final FilterAxisEnum[] ALL = { ROWS, COLUMNS };

    private final String name;

    private FilterAxisEnum(String name) {
        this.name = name;
    }

    /** @return the name of the constant */
    public String getName() {
        return name;
    }

    /** @return the shown name of the constant in the locale */
    public String getLabel(Locale locale) {
        return RB.getStringResource("FilterAxisEnum.", name + ".txt", locale);
    }

    /**
     * @return the constant whose name (or, for operators, query text) is the given text,
     * ignoring case; null for none
     */
    public static FilterAxisEnum findType(String text) {
        if (text == null) {
            return null;
        }
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(text.trim())) {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
