package com.ralnoro.dataselectors.filterandrank;

import java.util.Locale;

/**
 * The kind of a rank step: by count, by percent or by sum.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class RankTypeEnum {

    public static final RankTypeEnum COUNT = new RankTypeEnum("COUNT");
    public static final RankTypeEnum PERCENT = new RankTypeEnum("PERCENT");
    public static final RankTypeEnum SUM = new RankTypeEnum("SUM");

    private static final RankTypeEnum[] ALL = { COUNT, PERCENT, SUM };

    private final String name;

    private RankTypeEnum(String name) {
        this.name = name;
    }

    /** @return the name of the constant */
    public String getName() {
        return name;
    }

    /** @return the shown name of the constant in the locale */
    public String getLabel(Locale locale) {
        return RB.getStringResource("RankTypeEnum.", name + ".txt", locale);
    }

    /**
     * @return the constant whose name (or, for operators, query text) is the given text,
     * ignoring case; null for none
     */
    public static RankTypeEnum findType(String text) {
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
