/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS;

/** How a file's stream is opened. */
public final class StreamOpenMode implements org.omg.CORBA.portable.IDLEntity {
    public static final int _StreamOpenModeForReading = 0;
    public static final StreamOpenMode StreamOpenModeForReading = new StreamOpenMode(0);
    public static final int _StreamOpenModeForWriting = 1;
    public static final StreamOpenMode StreamOpenModeForWriting = new StreamOpenMode(1);

    private final int value;

    private StreamOpenMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public String toString() {
        return getClass().getName() + "(" + value + ")";
    }
}
