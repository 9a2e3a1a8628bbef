package com.ralnoro.iquery.execution2;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * The result of running a query: a multidimensional data set (type 0) or a tabular one
 * (type 1), with the query text, the logs of its run and the date it was made.
 */
public interface ResultSetInterface {

    /** Multidimensional result: getResultSet() returns an OLAP data set. */
    public static final int MULTIDIMENSIONAL = 0;

    /** Tabular result: getResultSet() returns a JDBC result set or a table model. */
    public static final int TABULAR = 1;

    /**
     * After close the data is no longer available. The effect on the objects behind it depends on
     * the implementation.
     */
    public void close() throws ExecutionException;

    public Object getResultSet() throws ExecutionException;

    /**
     * One of MULTIDIMENSIONAL (0) or TABULAR (1).
     */
    public int getType() throws ExecutionException;

    public String getQuery() throws ExecutionException;

    public Date getResultSetDate() throws ExecutionException;

    public String getStoredProcessLog() throws ExecutionException;

    /**
     * The log of the whole run, taken when the result was made.
     */
    public String getSASLog() throws ExecutionException;

    public void write(Element parentElement) throws ExecutionException;
}
