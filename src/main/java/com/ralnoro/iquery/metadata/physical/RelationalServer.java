package com.ralnoro.iquery.metadata.physical;

/**
 * A server that runs relational queries.
 */
public interface RelationalServer extends SoftwareServer {
}
