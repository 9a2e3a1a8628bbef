package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;

/**
 * A data source of a business model: a table, a cube, or the result of a query.
 */
public interface DataSource extends BusinessModelObject, BusinessModelResource {

    SoftwareServer getServer();

    /**
     * The structure of the source, as StructureOfData.
     */
    StructureOfData getStructure();
}
