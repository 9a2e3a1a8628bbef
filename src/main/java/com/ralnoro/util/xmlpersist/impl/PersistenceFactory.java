/*
 * Makes metadata descriptors, each one new and empty, and logs a debug line for each one made.
 */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.xmlpersist.MetadataDescriptor;

/**
 * Makes the helper objects of persistence.
 */
public final class PersistenceFactory {

    private PersistenceFactory() {
    }

    /** A new, empty metadata descriptor. */
    public static MetadataDescriptor newMetadataDescriptor(LoggerFactoryInterface loggerFactory) {
        // Logs under this class's name through the caller's factory; the descriptor itself keeps
        // nothing from that factory.
        LoggerRepository.getLogger(PersistenceFactory.class.getName(), loggerFactory).debug("New metadata descriptor");
        return new MetadataDescriptor();
    }
}
