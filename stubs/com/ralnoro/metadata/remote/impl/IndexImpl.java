/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote.impl;

/** A Index object of the in-process metadata server. */
public class IndexImpl extends com.ralnoro.metadata.remote.MdObject
        implements com.ralnoro.metadata.remote.Index {
}
