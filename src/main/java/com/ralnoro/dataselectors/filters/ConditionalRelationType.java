package com.ralnoro.dataselectors.filters;

/**
 * The relation between the children of a logical condition node of a filter logic tree.
 */
public final class ConditionalRelationType {

    /**
     * The constructor is private, so these two are the only instances and can be compared with ==.
     */
    public static final ConditionalRelationType AND = new ConditionalRelationType("AND");
    public static final ConditionalRelationType OR = new ConditionalRelationType("OR");

    private final String name;

    private ConditionalRelationType(String name) {
        this.name = name;
    }

    /** The type of the name ("AND" or "OR", any case); null for another name. */
    public static ConditionalRelationType valueOf(String name) {
        // equalsIgnoreCase gives false for null, so valueOf(null) returns null; "or" gives OR.
        if (AND.name.equalsIgnoreCase(name)) {
            return AND;
        }
        if (OR.name.equalsIgnoreCase(name)) {
            return OR;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
