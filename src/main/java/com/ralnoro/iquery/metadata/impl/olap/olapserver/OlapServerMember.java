package com.ralnoro.iquery.metadata.impl.olap.olapserver;

/**
 * A member as the OLAP server describes it.
 */
public class OlapServerMember {
}
