/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/** Holder of an out parameter: the types of log lines. */
public final class LineTypeSeqHolder {
    public LineType[] value;

    public LineTypeSeqHolder() {
    }

    public LineTypeSeqHolder(LineType[] value) {
        this.value = value;
    }
}
