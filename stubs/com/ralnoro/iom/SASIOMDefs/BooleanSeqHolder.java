/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a sequence of booleans. */
public final class BooleanSeqHolder {
    public boolean[] value;

    public BooleanSeqHolder() {
    }

    public BooleanSeqHolder(boolean[] value) {
        this.value = value;
    }
}
