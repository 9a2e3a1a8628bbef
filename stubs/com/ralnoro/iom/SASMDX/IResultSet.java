/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/**
 * Stand-in type: the result of a statement run on an OLAP session ({@link ISession#Execute}). It
 * stays open on the session, which lists it among its queries, until it is closed.
 */
public interface IResultSet extends org.omg.CORBA.Object {
    /** Multidimensional for a SELECT, flattened for a DRILLTHROUGH. */
    ResultSetType getType();

    String getCubeName();

    /** The axes of a SELECT in the statement's order, then the slicer (number -1). */
    ResultAxis[] getAxes();

    /** The cell values (Double, null for an empty cell), the first axis's tuples varying fastest. */
    Object[] getCells();

    /** The cell values as the formats of their measures write them ("" for an empty cell). */
    String[] getFormattedCells();

    /** The columns of the detail rows of a DRILLTHROUGH. */
    String[] getColumnNames();

    /** The java.sql.Types of the columns. */
    int[] getColumnTypes();

    /** The detail rows, each an Object[] of the column values. */
    java.util.List getRows();

    void Close() throws GenericError;
}
