package com.ralnoro.iquery.metadata.serverprop;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The type of a function parameter or result. One instance per name.
 */
public final class ParameterType {

    /**
     * Must be declared before the constants, whose constructor registers them here.
     */
    private static final Map _byName = new LinkedHashMap();

    public static final ParameterType PARM_NUMERIC = new ParameterType("NUMERIC", "Numeric", "A numeric value"); //$NON-NLS-1$
    public static final ParameterType PARM_CHAR = new ParameterType("CHAR", "Character", "A character value"); //$NON-NLS-1$
    public static final ParameterType PARM_DATE = new ParameterType("DATE", "Date", "A date value"); //$NON-NLS-1$
    public static final ParameterType PARM_ANY = new ParameterType("ANY", "Any", "A value of any type"); //$NON-NLS-1$
    public static final ParameterType PARM_FORMAT = new ParameterType("FORMAT", "Format", "The name of a format"); //$NON-NLS-1$
    public static final ParameterType PARM_BOOLEAN = new ParameterType("BOOLEAN", "Condition", "A condition that is true or false"); //$NON-NLS-1$

    private final String _name;
    private final String _label;
    private final String _description;

    private ParameterType(String name, String label, String description) {
        _name = name;
        _label = label;
        _description = description;
        _byName.put(name, this);
    }

    /** The type of this name, or null. */
    static ParameterType forName(String name) {
        // Unknown names give null, so a catalogue parameter with an unknown type gets a null type.
        return (ParameterType)_byName.get(name);
    }

    /** True if a value of the given type can be passed where this type is expected. */
    public boolean accepts(ParameterType type) {
        // Acceptance is one-way: ANY accepts CHAR, but CHAR does not accept ANY. Every other type
        // accepts only itself.
        return this == type || this == PARM_ANY;
    }

    public String getName() {
        return _name;
    }

    public String getLabel() {
        return _label;
    }

    public String getDescription() {
        return _description;
    }

    public String toString() {
        return _name;
    }
}
