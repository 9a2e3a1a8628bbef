package com.ralnoro.iquery.metadata.business.impl;

/**
 * A data source that is a relational query.
 */
public class DataSourceRelationalQueryImpl extends DataSourceImpl implements com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery {
}
