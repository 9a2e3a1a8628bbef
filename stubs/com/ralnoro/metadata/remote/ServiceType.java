/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

/** A kind of service a server offers, such as "Logical IOM Server". */
public interface ServiceType extends Root {
}
