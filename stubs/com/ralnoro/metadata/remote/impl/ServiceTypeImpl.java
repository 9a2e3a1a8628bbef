/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote.impl;

/** A ServiceType object of the in-process metadata server. */
public class ServiceTypeImpl extends com.ralnoro.metadata.remote.MdObject
        implements com.ralnoro.metadata.remote.ServiceType {
}
