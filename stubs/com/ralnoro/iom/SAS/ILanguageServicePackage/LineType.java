/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/** The kind of a line of the log. */
public final class LineType implements org.omg.CORBA.portable.IDLEntity {
    public static final int _LineTypeNormal = 0;
    public static final LineType LineTypeNormal = new LineType(0);
    public static final int _LineTypeSource = 1;
    public static final LineType LineTypeSource = new LineType(1);
    public static final int _LineTypeTitle = 2;
    public static final LineType LineTypeTitle = new LineType(2);
    public static final int _LineTypeError = 3;
    public static final LineType LineTypeError = new LineType(3);
    public static final int _LineTypeWarning = 4;
    public static final LineType LineTypeWarning = new LineType(4);
    public static final int _LineTypeNote = 5;
    public static final LineType LineTypeNote = new LineType(5);

    private final int value;

    private LineType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public String toString() {
        return getClass().getName() + "(" + value + ")";
    }
}
