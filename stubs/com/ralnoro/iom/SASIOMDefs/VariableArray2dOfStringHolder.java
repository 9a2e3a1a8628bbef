/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a two-dimensional array of strings. */
public final class VariableArray2dOfStringHolder {
    public String[][] value;

    public VariableArray2dOfStringHolder() {
    }

    public VariableArray2dOfStringHolder(String[][] value) {
        this.value = value;
    }
}
