package com.ralnoro.dataselectors.filterandrank;

import java.util.Locale;

/**
 * The order of a rank step: the top or the bottom members.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class RankOrderEnum {

    public static final RankOrderEnum TOP = new RankOrderEnum("TOP");
    public static final RankOrderEnum BOTTOM = new RankOrderEnum("BOTTOM");

    private static final RankOrderEnum[] ALL = { TOP, BOTTOM };

    private final String name;

    private RankOrderEnum(String name) {
        this.name = name;
    }

    /** @return the name of the constant */
    public String getName() {
        return name;
    }

    /** @return the shown name of the constant in the locale */
    public String getLabel(Locale locale) {
        return RB.getStringResource("RankOrderEnum.", name + ".txt", locale);
    }

    /**
     * @return the constant whose name (or, for operators, query text) is the given text,
     * ignoring case; null for none
     */
    public static RankOrderEnum findType(String text) {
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
