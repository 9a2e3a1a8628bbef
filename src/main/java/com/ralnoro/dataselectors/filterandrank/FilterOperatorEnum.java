package com.ralnoro.dataselectors.filterandrank;

import java.util.Locale;

/**
 * The comparison of a filter step's value.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class FilterOperatorEnum {

    public static final FilterOperatorEnum EQ = new FilterOperatorEnum("EQ", "=");
    public static final FilterOperatorEnum NE = new FilterOperatorEnum("NE", "<>");
    public static final FilterOperatorEnum LT = new FilterOperatorEnum("LT", "<");
    public static final FilterOperatorEnum GT = new FilterOperatorEnum("GT", ">");
    public static final FilterOperatorEnum LE = new FilterOperatorEnum("LE", "<=");
    public static final FilterOperatorEnum GE = new FilterOperatorEnum("GE", ">=");

    private static final FilterOperatorEnum[] ALL = { EQ, NE, LT, GT, LE, GE };

    private final String name;
    private final String sqlText;

    private FilterOperatorEnum(String name, String sqlText) {
        this.name = name;
        this.sqlText = sqlText;
    }

    /** @return the operator as the query language writes it */
    public String getSqlText() {
        return sqlText;
    }

    /** @return the name of the constant */
    public String getName() {
        return name;
    }

    /** @return the shown name of the constant in the locale */
    public String getLabel(Locale locale) {
        return RB.getStringResource("FilterOperatorEnum.", name + ".txt", locale);
    }

    /**
     * @return the constant whose name (or, for operators, query text) is the given text,
     * ignoring case; null for none
     */
    public static FilterOperatorEnum findType(String text) {
        if (text == null) {
            return null;
        }
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(text.trim()) || ALL[i].sqlText.equals(text.trim())) {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
