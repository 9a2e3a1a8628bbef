/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/** Holder of an out parameter: the carriage controls of log lines. */
public final class CarriageControlSeqHolder {
    public CarriageControl[] value;

    public CarriageControlSeqHolder() {
    }

    public CarriageControlSeqHolder(CarriageControl[] value) {
        this.value = value;
    }
}
