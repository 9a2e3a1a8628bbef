package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

/**
 * Extends the com.ralnoro.storage.olap.sasmdx.Metadata
 * interface to create a extended version of the Metadata representation where
 * managing of filter cache can take place within the management of the get
 * metadata objects that represent
 *
 *
 */
public class IQMetadata extends Metadata implements MetadataInterface, IQMetadataInterface {

    /**
     * Set by callers through setRelatedConnection; stays null until then.
     */
    private OLAPConnectionResource _olapConnection = null;
    //hold the key to access the filter cache
    private String _cacheKey = null;
    //hold the original business model
    private BusinessModel _busModel = null;

    /**
     *
     * @param session
     * @throws OLAPException
     */
    public IQMetadata(ISession session) throws OLAPException {
        // Any OLAPException from the base Metadata constructor propagates unchanged.
        super(session);
    }

    /**
     * Set to the Metadata object the related FilterModel
     * @param businessModel
     */
    public void setRelatedBusinessModel(BusinessModel businessModel){
        _busModel = businessModel;
    }
    /**
     * Return the related Filter Model from Metadata
     * @return
     */
    public BusinessModel getRelatedBusinessModel(){
        return _busModel;
    }

    //---- Block to handle filter dependencies

    /**
     * Set the lookup key to access model filters if any
     * @param key
     */
    public void setCacheKey(String key){
        _cacheKey = key;
    }

    /**
     * Return the cache key
     * @return
     */
    public String getCacheKey(){
        return _cacheKey;
    }

    //---- end block

    public OLAPConnectionResource getRelatedConnection() {
        return _olapConnection;
    }
    public void setRelatedConnection(OLAPConnectionResource olapConnection) {
        _olapConnection = olapConnection;
    }
}
