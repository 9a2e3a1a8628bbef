package com.ralnoro.dataselectors.filterandrank;

/**
 * The comparison of a filter step's value.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class FilterOperatorEnum extends AbstractFilterRankEnum {

    public static final FilterOperatorEnum EQ = new FilterOperatorEnum("EQ", "=");
    public static final FilterOperatorEnum NE = new FilterOperatorEnum("NE", "<>");
    public static final FilterOperatorEnum LT = new FilterOperatorEnum("LT", "<");
    public static final FilterOperatorEnum GT = new FilterOperatorEnum("GT", ">");
    public static final FilterOperatorEnum LE = new FilterOperatorEnum("LE", "<=");
    public static final FilterOperatorEnum GE = new FilterOperatorEnum("GE", ">=");

    /**
     * The order findType searches in. A new constant must be added here too, or findType will not
     * find it.
     */
    private static final FilterOperatorEnum[] ALL = { EQ, NE, LT, GT, LE, GE };

    /**
     * Also matched by findType after trimming, but compared exactly, with no case folding.
     */
    private final String sqlText;

    private FilterOperatorEnum(String name, String sqlText) {
        super(name);
        this.sqlText = sqlText;
    }

    /** @return the operator as the query language writes it */
    public String getSqlText() {
        return sqlText;
    }

    /** Also goes by its query text. */
    protected boolean isNamedBy(String text) {
        // For example, "ge", "GE" and ">=" all give GE, but a mixed-case query text never matches
        // by sqlText.
        return super.isNamedBy(text) || sqlText.equals(text);
    }

    /** @return the constant whose name (ignoring case) or query text is the given text; null for none */
    public static FilterOperatorEnum findType(String text) {
        return (FilterOperatorEnum) findType(ALL, text);
    }
}
