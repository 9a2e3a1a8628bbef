package com.ralnoro.iquery.metadata.impl.olap.olapserver;

/**
 * A level as the OLAP server describes it.
 */
public class OlapServerLevel {
}
