package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A network connection to a server.
 */
public interface Connection {

    String getHostname() throws MetadataException;

    /**
     * The port is kept as a String; parse it where a number is needed.
     */
    String getPort() throws MetadataException;

    /** The credentials stored for the connection, as Credentials objects. */
    List getCredentialsList() throws MetadataException;
}
