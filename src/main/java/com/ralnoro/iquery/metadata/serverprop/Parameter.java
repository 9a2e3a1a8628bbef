package com.ralnoro.iquery.metadata.serverprop;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a function signature: its type, the values it is limited to (if any), and
 * whether it may be repeated.
 */
public class Parameter {

    private final ParameterType _type;
    private final List _enumerationList;
    private final boolean _varying;

    Parameter(ParameterType type, List enumerationList, boolean varying) {
        _type = type;
        // Null becomes an empty list, so isEnumerated and getEnumerationList never see null.
        _enumerationList = enumerationList == null ? new ArrayList() : enumerationList;
        _varying = varying;
    }

    public ParameterType getType() {
        return _type;
    }

    public boolean isEnumerated() {
        return !_enumerationList.isEmpty();
    }

    /** The values the parameter is limited to, as strings; empty when not enumerated. */
    public List getEnumerationList() {
        return new ArrayList(_enumerationList);
    }

    /** True if the parameter may be given any number of times. */
    public boolean isVarying() {
        return _varying;
    }

    public String toString() {
        // A varying numeric parameter prints "NUMERIC..."; a character parameter limited to x and
        // y prints "CHAR[x, y]".
        return _type + (_varying ? "..." : "") + (isEnumerated() ? _enumerationList.toString() : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
