/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/** How a line of the log is placed on the page. */
public final class CarriageControl implements org.omg.CORBA.portable.IDLEntity {
    public static final int _CarriageControlNormal = 0;
    public static final CarriageControl CarriageControlNormal = new CarriageControl(0);
    public static final int _CarriageControlNewPage = 1;
    public static final CarriageControl CarriageControlNewPage = new CarriageControl(1);

    private final int value;

    private CarriageControl(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public String toString() {
        return getClass().getName() + "(" + value + ")";
    }
}
