package com.ralnoro.iquery.metadata.physical;

/**
 * A physical resource backed by a metadata server object.
 */
public interface OMAResource extends OMAWrapper, PhysicalResource {
}
