package com.ralnoro.iquery.metadata.business.impl;

/**
 * Query properties that override the map's.
 */
public class OverriddenQueryProperties extends QueryProperties {
}
