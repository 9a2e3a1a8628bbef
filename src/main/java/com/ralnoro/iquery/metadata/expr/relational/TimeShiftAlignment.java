package com.ralnoro.iquery.metadata.expr.relational;

/**
 * Where in the shifted period a relative date or timestamp lands: the same point, its beginning
 * or its end. Each has the alignment word of the server's INTNX function.
 */
public final class TimeShiftAlignment {

    /**
     * The first argument is the persistent form; the second is the INTNX alignment word.
     */
    public static final TimeShiftAlignment NONE = new TimeShiftAlignment("none", "SAME");
    public static final TimeShiftAlignment BEGINNING_OF = new TimeShiftAlignment("beginningOf", "BEGINNING");
    public static final TimeShiftAlignment END_OF = new TimeShiftAlignment("endOf", "END");

    private final String _name;
    private final String _sasAlignment;

    /**
     * Private, so only the three constants exist and they can be compared with ==.
     */
    private TimeShiftAlignment(String name, String sasAlignment) {
        _name = name;
        _sasAlignment = sasAlignment;
    }

    /** The alignment argument of INTNX. */
    public String getSASAlignment() {
        return _sasAlignment;
    }

    public String getPersistentForm() {
        return _name;
    }

    public static TimeShiftAlignment fromPersistentForm(String name) {
        // Case is ignored, so "BeginningOf" reads as BEGINNING_OF. Null or any other text returns
        // null.
        if (BEGINNING_OF._name.equalsIgnoreCase(name)) return BEGINNING_OF;
        if (END_OF._name.equalsIgnoreCase(name)) return END_OF;
        if (NONE._name.equalsIgnoreCase(name)) return NONE;
        return null;
    }

    public String toString() {
        return _name;
    }
}
