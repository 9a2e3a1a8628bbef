package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.BusinessModelResource;

/**
 * A model item that stands for a resource kept on the metadata server (a table, a column, a
 * cube...). Such a resource belongs to no model: it is always written as an external
 * reference.
 */
public abstract class AbstractModelRepositoryResource extends AbstractModelItem implements BusinessModelResource {

    protected AbstractModelRepositoryResource() {}

    /**
     * Persisting a model never reaches the resource, since it lives on the server.
     */
    boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
        return false;
    }

    /**
     * The resource is external to every model.
     */
    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        return true;
    }
}
