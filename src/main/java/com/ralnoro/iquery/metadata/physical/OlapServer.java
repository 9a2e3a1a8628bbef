package com.ralnoro.iquery.metadata.physical;

/**
 * A server that answers MDX.
 */
public interface OlapServer extends SoftwareServer {
}
