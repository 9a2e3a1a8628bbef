package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * Creates (or finds cached) the data security implementation for a session.
 */
public interface DataSecurityFactoryInterface {

    /**
     * Throws when the implementation cannot be made for the session.
     */
    DataSecurityInterface newBroker(SessionContextInterface session) throws MetadataException;
}
