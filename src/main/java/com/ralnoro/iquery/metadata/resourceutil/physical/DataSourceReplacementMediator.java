package com.ralnoro.iquery.metadata.resourceutil.physical;

/**
 * Replaces the tables and cubes of a map's data sources.
 */
public class DataSourceReplacementMediator {
}
