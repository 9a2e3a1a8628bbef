package com.ralnoro.iquery.metadata.impl.olap.olapserver;

/**
 * A hierarchy as the OLAP server describes it.
 */
public class OlapServerHierarchy {
}
