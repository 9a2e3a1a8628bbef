package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;

/**
 * Base of the data sources of a business model: each reads its data from a server.
 */
public abstract class DataSourceImpl extends AbstractBusinessModelObject implements DataSource {

    protected DataSourceImpl() {}

    protected DataSourceImpl(AbstractBusinessModel model) {
        super(model);
    }

    public abstract SoftwareServer getServer();

    /**
     * Data sources of one model must share their structure (relational or OLAP); data from
     * two OLAP servers cannot be combined.
     */
    boolean isCompatibleWith(DataSource other) {
        // Nothing to compare when either side or either structure is missing, so that case counts
        // as compatible.
        if (other == null || getStructure() == null || other.getStructure() == null) {
            return true;
        }
        if (!getStructure().equals(other.getStructure())) {
            return false;
        }
        // Two OLAP sources conflict only when both have a server and the servers are different
        // objects.
        if (getStructure().isOLAP()) {
            return getServer() == null || other.getServer() == null || getServer() == other.getServer();
        }
        return true;
    }
}
