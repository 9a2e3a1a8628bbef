package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * The model that the filter selectors work on (a business model, a query or a query
 * provider) and the OLAP metadata of it, given or made on demand and released after use.
 */
public class FilterBaseModelData {

    /** The business model, query or query provider. */
    Object model;

    private MetadataInterface givenMetadata;
    private MetadataInterface createdMetadata;

    public FilterBaseModelData(BusinessModel model) {
        this.model = model;
    }

    public FilterBaseModelData(BusinessQuery query) {
        this.model = query;
    }

    public FilterBaseModelData(Object model, MetadataInterface metadata) {
        this.model = model;
        this.givenMetadata = metadata;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(BusinessModel model) {
        // Created metadata is dropped only when a different model object is set. Given metadata is
        // kept.
        if (this.model != model) {
            releaseResources();
        }
        this.model = model;
    }

    /** The OLAP metadata of the model: the given one, else one made once for the model. */
    public synchronized MetadataInterface createMetadata() throws FilterException {
        // Metadata given at construction always wins and is never replaced here.
        if (givenMetadata != null) {
            return givenMetadata;
        }
        if (createdMetadata == null) {
            // For a query provider, the metadata comes from the query it currently gives.
            Object source = model instanceof BusinessQueryProviderInterface
                ? ((BusinessQueryProviderInterface) model).getBusinessQuery() : model;
            try {
                // A source that is neither a query nor a model leaves the result null, and the
                // next call tries again.
                if (source instanceof BusinessQuery) {
                    createdMetadata = BusinessQueryOLAPUtil.getMetadataInterface((BusinessQuery) source);
                } else if (source instanceof BusinessModel) {
                    createdMetadata = BusinessQueryOLAPUtil.getMetadataInterface((BusinessModel) source);
                }
            } catch (Exception e) {
                // Any failure from the OLAP utility reaches callers as a FilterException.
                throw new FilterException(e);
            }
        }
        return createdMetadata;
    }

    /** Drops the metadata made for the model; given metadata belongs to the caller. */
    public synchronized void releaseResources() {
        // Does not touch the given metadata, which belongs to the caller.
        createdMetadata = null;
    }
}
