package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * OLAP metadata of a cube as the query services hand it out: it knows the
 * connection it came from (to be released there), the business model it was
 * made for and the key of the filter state applied to its session.
 */
public interface IQMetadataInterface extends MetadataInterface {

    /**
     * The connection this metadata came from, where it is released.
     */
    OLAPConnectionResource getRelatedConnection();

    void setRelatedConnection(OLAPConnectionResource olapConnection);

    BusinessModel getRelatedBusinessModel();

    void setRelatedBusinessModel(BusinessModel businessModel);

    /**
     * Identifies the filter state applied to the session, set alongside the connection and model
     * when the metadata is handed out.
     */
    String getCacheKey();

    void setCacheKey(String key);
}
