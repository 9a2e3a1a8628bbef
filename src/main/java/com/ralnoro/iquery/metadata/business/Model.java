package com.ralnoro.iquery.metadata.business;

/**
 * A model: a container of model items with an identity.
 */
public interface Model extends ModelItem {


}
