package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A user id and password.
 */
public interface Credentials {

    String getUserid() throws MetadataException;

    String getPassword() throws MetadataException;
}
