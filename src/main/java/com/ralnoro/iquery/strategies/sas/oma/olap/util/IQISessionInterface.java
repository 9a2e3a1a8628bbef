package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 * An OLAP server session as the query services hold it: the metadata
 * interfaces and data sets made on it, and whether it is in use.
 */
public interface IQISessionInterface {

    /**
     * The SASMDX session that the metadata interfaces and data sets are made on.
     */
    ISession getISession();

    boolean isFree();

    /**
     * Each interface recorded here has a matching release method below; close ends the session
     * itself.
     */
    void setMetadataInterface(MetadataInterface metadataI);

    void releaseMetadataInterface(MetadataInterface metadataI);

    void setOLAPDataSetInterface(OLAPDataSetInterface olapDataSet);

    void releaseOLAPDataSetInterface(OLAPDataSetInterface olapDataSet);

    void close();
}
