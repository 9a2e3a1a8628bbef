/*
 * Gives one shared identifier object per function name, so identifiers compare by reference. Each
 * constructor registers its instance in _byName under its name. forName looks a name up in that
 * map: Function's constructor calls it with its nameID, and ServerProperties.getFunctionByNameID
 * then matches functions with ==. Only the constants declared here exist; no other code creates
 * instances.
 */
package com.ralnoro.iquery.metadata.serverprop;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies a function independently of the server that offers it. One instance per name, so
 * identifiers compare by reference.
 */
public final class FunctionNameID {

    /**
     * Must stay declared above the constants, because the constructors write to it while static
     * fields initialise in text order. It is written only during class initialisation, and only
     * read afterwards.
     */
    private static final Map _byName = new HashMap();

    /**
     * Declaring a constant here is the only way to add a name. A catalogue nameID that is not
     * listed gives its Function a null identifier, so getFunctionByNameID cannot find that
     * function.
     */
    public static final FunctionNameID AVG = new FunctionNameID("AVG"); //$NON-NLS-1$
    public static final FunctionNameID CONTAINS = new FunctionNameID("CONTAINS"); //$NON-NLS-1$
    public static final FunctionNameID COUNT = new FunctionNameID("COUNT"); //$NON-NLS-1$
    public static final FunctionNameID COUNT_DISTINCT = new FunctionNameID("COUNT_DISTINCT"); //$NON-NLS-1$
    public static final FunctionNameID CSS = new FunctionNameID("CSS"); //$NON-NLS-1$
    public static final FunctionNameID CV = new FunctionNameID("CV"); //$NON-NLS-1$
    public static final FunctionNameID FREQ = new FunctionNameID("FREQ"); //$NON-NLS-1$
    public static final FunctionNameID INTERNAL_AGGREGATION = new FunctionNameID("INTERNAL_AGGREGATION"); //$NON-NLS-1$
    public static final FunctionNameID INTERNAL_AGGREGATION_ADDITIVE = new FunctionNameID("INTERNAL_AGGREGATION_ADDITIVE"); //$NON-NLS-1$
    public static final FunctionNameID LEFT = new FunctionNameID("LEFT"); //$NON-NLS-1$
    public static final FunctionNameID LIKE = new FunctionNameID("LIKE"); //$NON-NLS-1$
    public static final FunctionNameID MAX = new FunctionNameID("MAX"); //$NON-NLS-1$
    public static final FunctionNameID MEAN = new FunctionNameID("MEAN"); //$NON-NLS-1$
    public static final FunctionNameID MIN = new FunctionNameID("MIN"); //$NON-NLS-1$
    public static final FunctionNameID N = new FunctionNameID("N"); //$NON-NLS-1$
    public static final FunctionNameID NMISS = new FunctionNameID("NMISS"); //$NON-NLS-1$
    public static final FunctionNameID N_DISTINCT = new FunctionNameID("N_DISTINCT"); //$NON-NLS-1$
    public static final FunctionNameID PRT = new FunctionNameID("PRT"); //$NON-NLS-1$
    public static final FunctionNameID PUT = new FunctionNameID("PUT"); //$NON-NLS-1$
    public static final FunctionNameID PUT_Q = new FunctionNameID("PUT_Q"); //$NON-NLS-1$
    public static final FunctionNameID RANGE = new FunctionNameID("RANGE"); //$NON-NLS-1$
    public static final FunctionNameID STD = new FunctionNameID("STD"); //$NON-NLS-1$
    public static final FunctionNameID STDERR = new FunctionNameID("STDERR"); //$NON-NLS-1$
    public static final FunctionNameID STRIP = new FunctionNameID("STRIP"); //$NON-NLS-1$
    public static final FunctionNameID SUM = new FunctionNameID("SUM"); //$NON-NLS-1$
    public static final FunctionNameID T = new FunctionNameID("T"); //$NON-NLS-1$
    public static final FunctionNameID TRIM = new FunctionNameID("TRIM"); //$NON-NLS-1$
    public static final FunctionNameID UPCASE = new FunctionNameID("UPCASE"); //$NON-NLS-1$
    public static final FunctionNameID USS = new FunctionNameID("USS"); //$NON-NLS-1$
    public static final FunctionNameID VAR = new FunctionNameID("VAR"); //$NON-NLS-1$

    private final String _name;

    private FunctionNameID(String name) {
        _name = name;
        // A second constant with the same name would replace the first in the map. forName would
        // then return the later instance while the earlier one stays reachable through its own
        // field, so names must be unique.
        _byName.put(name, this);
    }

    /** The identifier of this name, or null when no such identifier exists. */
    static FunctionNameID forName(String name) {
        // Calling this static method starts class initialisation first, so every constant is in
        // the map before any lookup. A null or unknown name finds no entry and yields null.
        return (FunctionNameID)_byName.get(name);
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
