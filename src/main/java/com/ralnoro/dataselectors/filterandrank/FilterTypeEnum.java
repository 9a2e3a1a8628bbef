package com.ralnoro.dataselectors.filterandrank;

import java.util.Locale;

/**
 * The kind of step the filter and rank selector makes: a filter or a rank.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class FilterTypeEnum {

    public static final FilterTypeEnum FILTER = new FilterTypeEnum("FILTER");
    public static final FilterTypeEnum RANK = new FilterTypeEnum("RANK");

    private static final FilterTypeEnum[] ALL = { FILTER, RANK };

    private final String name;

    private FilterTypeEnum(String name) {
        this.name = name;
    }

    /** @return the name of the constant */
    public String getName() {
        return name;
    }

    /** @return the shown name of the constant in the locale */
    public String getLabel(Locale locale) {
        return RB.getStringResource("FilterTypeEnum.", name + ".txt", locale);
    }

    /**
     * @return the constant whose name (or, for operators, query text) is the given text,
     * ignoring case; null for none
     */
    public static FilterTypeEnum findType(String text) {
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
