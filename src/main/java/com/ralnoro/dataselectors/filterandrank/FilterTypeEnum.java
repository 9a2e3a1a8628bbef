package com.ralnoro.dataselectors.filterandrank;

/**
 * The kind of step the filter and rank selector makes: a filter or a rank.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class FilterTypeEnum extends AbstractFilterRankEnum {

    public static final FilterTypeEnum FILTER = new FilterTypeEnum("FILTER");
    public static final FilterTypeEnum RANK = new FilterTypeEnum("RANK");

    /**
     * The order findType searches in. A new constant must be added here too, or findType will not
     * find it.
     */
    private static final FilterTypeEnum[] ALL = { FILTER, RANK };

    private FilterTypeEnum(String name) {
        super(name);
    }

    /** @return the constant whose name is the given text, ignoring case; null for none */
    public static FilterTypeEnum findType(String text) {
        return (FilterTypeEnum) findType(ALL, text);
    }
}
