package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * An aggregate function that the parser knows: its name, its number of parameters, whether an
 * ALL or DISTINCT modifier may stand before its argument, and whether its value cannot be
 * computed again from values aggregated at a finer level (as averages and statistics cannot).
 */
public class AggregateDefinition {

    private final String _name;

    private final int _parameterCount;

    private final boolean _modifierAllowed;

    private final boolean _nonAdditive;

    public AggregateDefinition(String name, int parameterCount, boolean modifierAllowed, boolean nonAdditive) {
        _name = name;
        _parameterCount = parameterCount;
        _modifierAllowed = modifierAllowed;
        _nonAdditive = nonAdditive;
    }

    public String getName() {
        return _name;
    }

    public int getParameterCount() {
        return _parameterCount;
    }

    /**
     * Whether a call of the function (any case) with the given number of parameters, and the
     * given ALL or DISTINCT modifier (or none), is this aggregate.
     */
    public boolean matches(String functionName, ParsedNode modifier, int parameterCount, ParsedNode arguments,
            NodeParser parser, Tokenizer tokenizer) {
        // The name compares without regard to case and the count must be equal. No modifier always
        // passes, while ALL or DISTINCT needs _modifierAllowed, so count(DISTINCT x) matches
        // COUNT/1 only if that aggregate allows modifiers.
        return _name.equalsIgnoreCase(functionName) && _parameterCount == parameterCount
                && (modifier == null || _modifierAllowed);
    }

    public String toString() {
        // For example AVG/1 (non-additive), or COUNT/1 for an additive one.
        return _name + "/" + _parameterCount + (_nonAdditive ? " (non-additive)" : "");
    }
}
