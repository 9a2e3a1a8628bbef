package com.ralnoro.iquery.metadata.business.impl.security.ses;

/**
 * A column of a table-info response.
 */
public class ColumnTO implements java.io.Serializable {
}
