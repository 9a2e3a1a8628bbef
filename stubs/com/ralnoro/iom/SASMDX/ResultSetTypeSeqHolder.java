/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** Holder of an out parameter: the types of result sets. */
public final class ResultSetTypeSeqHolder {
    public ResultSetType[] value;

    public ResultSetTypeSeqHolder() {
    }

    public ResultSetTypeSeqHolder(ResultSetType[] value) {
        this.value = value;
    }
}
