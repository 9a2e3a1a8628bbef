package com.ralnoro.models.formats;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The compute server's formats that the user can choose from, by category (numeric, currency,
 * date, time, datetime, character). The categories offered depend on the SQL type of the data.
 */
public class SASFormatModel {

    public static final String NUMERIC = "Numeric";
    public static final String CURRENCY = "Currency";
    public static final String DATE = "Date";
    public static final String TIME = "Time";
    public static final String DATETIME = "DateTime";
    public static final String CHARACTER = "Character";

    /**
     * Each row holds a category, then pairs of format name and example. The loop in
     * getFormatByType needs every row to have an odd length. For example, the currency row has 5
     * entries, so 2 formats.
     */
    private static final String[][] FORMATS = {
        {NUMERIC, "BEST", "12345.678", "COMMA", "12,346", "F", "12345.68", "PERCENT", "12%", "Z", "00012", "E", "1.2E+04"},
        {CURRENCY, "DOLLAR", "$12,345.68", "NLMNY", "$12,345.68"},
        {DATE, "DATE", "01JAN2000", "MMDDYY", "01/01/2000", "DDMMYY", "01/01/2000", "YYMMDD", "2000-01-01",
            "MONYY", "JAN2000", "YEAR", "2000", "WORDDATE", "January 1, 2000", "WEEKDATE", "Saturday, January 1, 2000"},
        {TIME, "TIME", "13:30:00", "HHMM", "13:30", "TOD", "13:30:00"},
        {DATETIME, "DATETIME", "01JAN2000:13:30:00"},
        {CHARACTER, "$CHAR", "Text", "$UPCASE", "TEXT"},
    };

    /**
     * Returns the categories offered for data of the SQL type, each with its label in the locale.
     */
    public Map getFormatTypes(int dataType, Locale locale) {
        // A LinkedHashMap keeps the table's order, so categories are offered in the order of
        // FORMATS.
        Map types = new LinkedHashMap();
        // Only CHAR and VARCHAR count as text. Every other SQL type gets the numeric, currency,
        // date, time and datetime categories.
        boolean numeric = dataType != Types.CHAR && dataType != Types.VARCHAR;
        // OTHER counts as both, so it gets every category.
        boolean character = dataType == Types.CHAR || dataType == Types.VARCHAR || dataType == Types.OTHER;
        for (int i = 0; i < FORMATS.length; i++) {
            String category = FORMATS[i][0];
            // The character row depends on the character flag, and every other row on the numeric
            // flag.
            if (CHARACTER.equals(category) ? character : numeric) {
                types.put(category, getLabel(category, locale));
            }
        }
        return types;
    }

    /** Returns the formats (FormatDescription) of a category; empty for an unknown category. */
    public List getFormatByType(Object formatCategory, Locale locale) {
        List list = new ArrayList();
        for (int i = 0; i < FORMATS.length; i++) {
            // Compared with equals(), so the category must be one of the constants. Null gives an
            // empty list.
            if (FORMATS[i][0].equals(formatCategory)) {
                // k steps by two from 1 over name and example pairs. An even-length row would read
                // past its end.
                for (int k = 1; k < FORMATS[i].length; k += 2) {
                    list.add(new FormatDescription(FORMATS[i][k], FORMATS[i][k + 1], ""));
                }
            }
        }
        return list;
    }

    private static String getLabel(String category, Locale locale) {
        // A null locale falls back to the default. The bundle needs a key such as
        // "category.DateTime", or getString() throws MissingResourceException.
        return ResourceBundle.getBundle("com.ralnoro.models.formats.Resources",
            locale == null ? Locale.getDefault() : locale).getString("category." + category);
    }
}
