package com.ralnoro.iquery.metadata.impl.olap.olapserver;

/**
 * A cube as the OLAP server describes it.
 */
public class OlapServerCube {
}
