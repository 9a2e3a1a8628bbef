package com.ralnoro.iquery.metadata.business.impl.security.ses;

/**
 * The table-info service's answer.
 */
public class TableInfoServiceResponse implements java.io.Serializable {
}
