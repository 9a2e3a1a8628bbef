package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * The OLAP server and the schemas it serves.
 */
public interface SASOlapServer extends OlapServer {

    /**
     * The OLAP schemas this server serves, as a raw list.
     */
    List getOlapSchemas() throws MetadataException;
}
