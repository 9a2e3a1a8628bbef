package com.ralnoro.iquery.metadata.business.impl;

/**
 * A cube data source.
 */
public class DataSourceCubeImpl extends DataSourceImpl implements com.ralnoro.iquery.metadata.business.DataSourceCube {
}
