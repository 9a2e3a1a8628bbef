package com.ralnoro.dataselectors.filterandrank;

/**
 * The order of a rank step: the top or the bottom members.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class RankOrderEnum extends AbstractFilterRankEnum {

    public static final RankOrderEnum TOP = new RankOrderEnum("TOP");
    public static final RankOrderEnum BOTTOM = new RankOrderEnum("BOTTOM");

    /**
     * The order findType searches in. A new constant must be added here too, or findType will not
     * find it.
     */
    private static final RankOrderEnum[] ALL = { TOP, BOTTOM };

    private RankOrderEnum(String name) {
        super(name);
    }

    /** @return the constant whose name is the given text, ignoring case; null for none */
    public static RankOrderEnum findType(String text) {
        return (RankOrderEnum) findType(ALL, text);
    }
}
