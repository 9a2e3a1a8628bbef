package com.ralnoro.iquery.metadata.expr.relational;

/**
 * The direction in which a relative date or timestamp is shifted: back, forward, or staying in
 * the current period.
 */
public final class TimeShiftDirection {

    public static final TimeShiftDirection PREVIOUS = new TimeShiftDirection("previous", -1);
    public static final TimeShiftDirection CURRENT = new TimeShiftDirection("current", 0);
    public static final TimeShiftDirection NEXT = new TimeShiftDirection("next", 1);

    private final String _name;
    private final int _sign;

    /**
     * Private, so only the three constants exist and they can be compared with ==.
     */
    private TimeShiftDirection(String name, int sign) {
        _name = name;
        _sign = sign;
    }

    /** -1 back, 0 current, 1 forward: the sign of the shift in generated code. */
    public int getSign() {
        return _sign;
    }

    public String getPersistentForm() {
        return _name;
    }

    public static TimeShiftDirection fromPersistentForm(String name) {
        // Case is ignored. Null or any other text returns null.
        if (PREVIOUS._name.equalsIgnoreCase(name)) return PREVIOUS;
        if (CURRENT._name.equalsIgnoreCase(name)) return CURRENT;
        if (NEXT._name.equalsIgnoreCase(name)) return NEXT;
        return null;
    }

    public String toString() {
        return _name;
    }
}
