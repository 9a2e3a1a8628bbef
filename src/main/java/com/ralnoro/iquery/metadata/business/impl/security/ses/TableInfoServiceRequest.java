package com.ralnoro.iquery.metadata.business.impl.security.ses;

/**
 * A request for the security information of tables.
 */
public class TableInfoServiceRequest implements java.io.Serializable {
}
