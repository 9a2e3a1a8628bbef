/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a sequence of strings. */
public final class StringSeqHolder {
    public String[] value;

    public StringSeqHolder() {
    }

    public StringSeqHolder(String[] value) {
        this.value = value;
    }
}
