/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

/** An event known to the event broker. */
public interface Event extends Root {
}
