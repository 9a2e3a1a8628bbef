/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a sequence of (IDL long) integers. */
public final class LongSeqHolder {
    public int[] value;

    public LongSeqHolder() {
    }

    public LongSeqHolder(int[] value) {
        this.value = value;
    }
}
