/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

/** A repository of the metadata server. */
public interface RepositoryBase extends Root {
}
