/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

/** Text kept on the metadata server, such as the source code of a transformation. */
public interface Text extends Root {
}
