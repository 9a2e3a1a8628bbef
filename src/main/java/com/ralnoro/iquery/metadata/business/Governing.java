package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A rule that limits the rows that a query reads and returns, and its run time.
 */
public interface Governing extends BusinessRule {

    /**
     * The most rows that a query may return.
     */
    int getOutputObservations();

    void setOutputObservations(int observations) throws MetadataException;
}
