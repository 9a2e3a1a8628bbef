package com.ralnoro.iquery.metadata.business.impl;

/**
 * A query that looks through to the map it is based on.
 */
public class LookThroughDataSelectionImpl extends DataSelectionImpl implements com.ralnoro.iquery.metadata.business.LookThroughDataSelection {
}
