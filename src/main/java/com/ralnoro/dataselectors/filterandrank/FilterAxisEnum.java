package com.ralnoro.dataselectors.filterandrank;

/**
 * The axis that a filter or rank step applies to.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class FilterAxisEnum extends AbstractFilterRankEnum {

    public static final FilterAxisEnum ROWS = new FilterAxisEnum("ROWS");
    public static final FilterAxisEnum COLUMNS = new FilterAxisEnum("COLUMNS");

    /**
     * The order findType searches in. A new constant must be added here too, or findType will not
     * find it.
     */
    private static final FilterAxisEnum[] ALL = { ROWS, COLUMNS };

    private FilterAxisEnum(String name) {
        super(name);
    }

    /** @return the constant whose name is the given text, ignoring case; null for none */
    public static FilterAxisEnum findType(String text) {
        return (FilterAxisEnum) findType(ALL, text);
    }
}
