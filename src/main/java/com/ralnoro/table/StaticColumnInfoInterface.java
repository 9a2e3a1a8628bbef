package com.ralnoro.table;

/**
 * A table model that gives named information about its columns.
 */
public interface StaticColumnInfoInterface {

    String getColumnInfoUsed();

    void setColumnInfoUsed(String info);

    /**
     * columnInfoName should be one of the names from getColumnInfoNames.
     */
    Object getColumnInfo(int index, String columnInfoName) throws TableException;

    String[] getColumnInfoNames() throws TableException;
}
