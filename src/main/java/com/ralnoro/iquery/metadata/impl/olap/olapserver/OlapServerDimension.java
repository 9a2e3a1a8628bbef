package com.ralnoro.iquery.metadata.impl.olap.olapserver;

/**
 * A dimension as the OLAP server describes it.
 */
public class OlapServerDimension {
}
