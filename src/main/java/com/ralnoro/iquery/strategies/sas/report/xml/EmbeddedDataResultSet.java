package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.execution2.TabularResultSet;

/**
 * A tabular result served from the report XML rather than from a server.
 */
public class EmbeddedDataResultSet extends TabularResultSet {
}
