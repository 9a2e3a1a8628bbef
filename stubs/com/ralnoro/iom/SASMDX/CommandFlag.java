/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** How an OLAP server runs a command. */
public final class CommandFlag implements org.omg.CORBA.portable.IDLEntity {
    public static final int _CommandFlagExecute = 0;
    public static final CommandFlag CommandFlagExecute = new CommandFlag(0);
    public static final int _CommandFlagPrepare = 1;
    public static final CommandFlag CommandFlagPrepare = new CommandFlag(1);

    private final int value;

    private CommandFlag(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public String toString() {
        return getClass().getName() + "(" + value + ")";
    }
}
