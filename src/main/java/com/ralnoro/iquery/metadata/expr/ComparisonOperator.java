package com.ralnoro.iquery.metadata.expr;

/**
 * The operator of a simple comparison. toString gives the operator as it is written in the
 * generated code.
 */
public final class ComparisonOperator {

    public static final ComparisonOperator COMPARE_EQ = new ComparisonOperator("EQ", "=");
    public static final ComparisonOperator COMPARE_NEQ = new ComparisonOperator("NE", "^=");
    public static final ComparisonOperator COMPARE_LT = new ComparisonOperator("LT", "<");
    public static final ComparisonOperator COMPARE_LE = new ComparisonOperator("LE", "<=");
    public static final ComparisonOperator COMPARE_GT = new ComparisonOperator("GT", ">");
    public static final ComparisonOperator COMPARE_GE = new ComparisonOperator("GE", ">=");

    /**
     * The order here is the order in which fromPersistentForm tries the operators. An operator
     * left out of this array is never parsed.
     */
    private static final ComparisonOperator[] ALL = {
        COMPARE_EQ, COMPARE_NEQ, COMPARE_LT, COMPARE_LE, COMPARE_GT, COMPARE_GE };

    private final String _persistentForm;
    private final String _symbol;

    private ComparisonOperator(String persistentForm, String symbol) {
        _persistentForm = persistentForm;
        _symbol = symbol;
    }

    /** The mnemonic written in persisted definitions (EQ, NE, LT, LE, GT, GE). */
    public String getPersistentForm() {
        return _persistentForm;
    }

    /** The operator that negating the whole comparison gives. */
    public ComparisonOperator getNegation() {
        // The pairs are EQ/NE, LT/GE and LE/GT, so negating twice gives back the same operator.
        // Only six instances exist, so the final return is reached only by GE.
        if (this == COMPARE_EQ) return COMPARE_NEQ;
        if (this == COMPARE_NEQ) return COMPARE_EQ;
        if (this == COMPARE_LT) return COMPARE_GE;
        if (this == COMPARE_LE) return COMPARE_GT;
        if (this == COMPARE_GT) return COMPARE_LE;
        return COMPARE_LT;
    }

    /** Returns the operator for a persisted mnemonic or symbol, or null. */
    public static ComparisonOperator fromPersistentForm(String form) {
        if (form == null) return null;
        String f = form.trim();
        for (int i = 0; i < ALL.length; i++) {
            // The input is trimmed first. The mnemonic matches in any case and the symbol matches
            // exactly, so " le " and "<=" both give LE.
            if (ALL[i]._persistentForm.equalsIgnoreCase(f) || ALL[i]._symbol.equals(f)) {
                return ALL[i];
            }
        }
        // These spellings of not-equal are accepted on reading only. toString always gives "^=".
        if (f.equals("<>") || f.equals("~=")) return COMPARE_NEQ;
        return null;
    }

    public String toString() {
        return _symbol;
    }
}
