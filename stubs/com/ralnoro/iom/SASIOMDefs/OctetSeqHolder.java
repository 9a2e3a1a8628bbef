/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a sequence of bytes. */
public final class OctetSeqHolder {
    public byte[] value;

    public OctetSeqHolder() {
    }

    public OctetSeqHolder(byte[] value) {
        this.value = value;
    }
}
