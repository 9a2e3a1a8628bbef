/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import java.rmi.RemoteException;

/** What a column's metadata says of it, read once. */
public class ColumnAttributes implements java.io.Serializable {
    /** Column types: numeric and character. */
    public static final int NUMERIC = 1;
    public static final int CHARACTER = 2;

    private final String columnName;
    private final String description;
    private final String sasColumnType;
    private final String sasFormat;

    public ColumnAttributes(CMetadata column) throws RemoteException {
        String name = column.getAttribute("SASColumnName");
        columnName = name != null ? name : column.getName();
        description = column.getDesc();
        sasColumnType = column.getAttribute("SASColumnType");
        sasFormat = column.getAttribute("SASFormat");
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDescription() {
        return description;
    }

    /** NUMERIC or CHARACTER. */
    public int getColumnType() {
        return "C".equalsIgnoreCase(sasColumnType) ? CHARACTER : NUMERIC;
    }

    /** "N" or "C". */
    public String getSasColumnType() {
        return sasColumnType;
    }

    public String getSasFormat() {
        return sasFormat;
    }
}
