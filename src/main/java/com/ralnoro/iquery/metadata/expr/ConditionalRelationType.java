package com.ralnoro.iquery.metadata.expr;

/**
 * How the conditions of a compound or multiple conditional expression are joined: AND or OR.
 */
public final class ConditionalRelationType {

    /**
     * Only these two instances exist, so relations can be compared with ==.
     */
    public static final ConditionalRelationType AND = new ConditionalRelationType("AND");

    public static final ConditionalRelationType OR = new ConditionalRelationType("OR");

    private final String _persistentForm;

    private ConditionalRelationType(String persistentForm) {
        _persistentForm = persistentForm;
    }

    /** The keyword written in persisted definitions and in generated code. */
    public String getPersistentForm() {
        return _persistentForm;
    }

    /** Returns the relation written as the given keyword (any case), or null. */
    public static ConditionalRelationType fromPersistentForm(String form) {
        // The keyword matches in any case. Null or any other word gives null, which callers take
        // as no relation.
        if (AND._persistentForm.equalsIgnoreCase(form)) return AND;
        if (OR._persistentForm.equalsIgnoreCase(form)) return OR;
        return null;
    }

    public String toString() {
        return _persistentForm;
    }
}
