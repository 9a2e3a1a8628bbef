package com.ralnoro.dataselectors.calculateditems;

import java.util.Locale;

/**
 * The time functions of time based calculated items: their names as the query keeps them,
 * their shown names in a locale, and the readable text of each applied to the selected
 * measure (and, for a cumulative function, the selected base period).
 */
public class TimeFunctions {

    /**
     * Prefix of the keys of the shown names, as in "TimeFunctions.TimeFunction_CUMULATIVE.txt".
     */
    public static final String RB_KEY = "TimeFunctions.";

    /** The names of the time functions; NONE is no time function. */
    public static final String[] FUNCTIONS = {
        "NONE",
        "DIFFERENCE_PREVIOUS_PERIOD",
        "DIFFERENCE_PREVIOUS_YEAR",
        "PERCENTCHANGE_PREVIOUS_PERIOD",
        "PERCENTCHANGE_PREVIOUS_YEAR",
        "CUMULATIVE"
    };

    private final Locale locale;

    public TimeFunctions(Locale locale) {
        // A null locale is fixed to the default locale when the object is made.
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** @return the shown name of a time function */
    public String getLabel(String function) {
        // NONE uses the key "TimeFunction_None.txt", not the "TimeFunction_NONE.txt" that the
        // general rule below would give.
        if ("NONE".equals(function)) {
            return RB.getStringResource(RB_KEY, "TimeFunction_None.txt", locale);
        }
        // Any other text, known or not, is put into the key as it is.
        return RB.getStringResource(RB_KEY, "TimeFunction_" + function + ".txt", locale);
    }

    /**
     * @return the name of the time function given by its name or its shown name; any other
     * text is given back as it is
     */
    public String getTimeFunction(String function) {
        if (function == null) {
            return null;
        }
        for (int i = 0; i < FUNCTIONS.length; i++) {
            // Names match in any case, while shown names must match exactly. The first match in
            // FUNCTIONS order wins, and each step reads the bundle.
            if (FUNCTIONS[i].equalsIgnoreCase(function) || getLabel(FUNCTIONS[i]).equals(function)) {
                return FUNCTIONS[i];
            }
        }
        // Unknown text, "CUMULATIVE_BASE_PERIOD" among it, comes back unchanged rather than being
        // rejected.
        return function;
    }

    /**
     * @return the readable text of the time function on the selected measure: the texts of
     * the keys BaseCalculatedObjectFactory.selectedMeasure.txt and selectedPeriod.txt stand
     * for the measure and the base period (CUMULATIVE_BASE_PERIOD is the cumulative function
     * with a base period)
     */
    public String getTimeExpression(String function) {
        // These texts come from the BaseCalculatedObjectFactory keys of the same bundle.
        String measure = RB.getStringResource("BaseCalculatedObjectFactory.", "selectedMeasure.txt", locale);
        String period = RB.getStringResource("BaseCalculatedObjectFactory.", "selectedPeriod.txt", locale);
        // CUMULATIVE_BASE_PERIOD is not in FUNCTIONS, so it must be caught before the name lookup.
        if ("CUMULATIVE_BASE_PERIOD".equals(function)) {
            return "CUMULATIVE(" + measure + ", " + period + ")";
        }
        // For example, "difference_previous_period" gives "DIFFERENCE_PREVIOUS_PERIOD(" plus the
        // measure text plus ")".
        return getTimeFunction(function) + "(" + measure + ")";
    }
}
