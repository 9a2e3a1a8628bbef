/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a sequence of UUIDs. */
public final class UUIDSeqHolder {
    public UUID[] value;

    public UUIDSeqHolder() {
    }

    public UUIDSeqHolder(UUID[] value) {
        this.value = value;
    }
}
