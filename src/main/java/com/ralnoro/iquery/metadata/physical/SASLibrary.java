package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A library of the compute server: a libref, an engine and the tables it reaches.
 */
public interface SASLibrary extends RelationalSchema {

    /**
     * The libref the library is known by.
     */
    String getLibref() throws MetadataException;

    String getEngine() throws MetadataException;

    boolean isPreassigned() throws MetadataException;

    /** The statement that assigns the library. */
    String getLibnameStatement() throws MetadataException;

    /** The CONNECT statement for explicit pass-through to the library's database. */
    String getConnectStatementForExplicitPassThru(String alias) throws MetadataException;

    /**
     * The database host of the library.
     */
    String getDBMSHost() throws MetadataException;

    /**
     * The database port, returned as text rather than a number.
     */
    String getDBMSPort() throws MetadataException;

    /**
     * The tables reachable through this library, as a raw list.
     */
    List getAccessibleTables() throws MetadataException;
}
