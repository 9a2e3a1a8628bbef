/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote.impl;

/** A TextStore object of the in-process metadata server. */
public class TextStoreImpl extends com.ralnoro.metadata.remote.MdObject
        implements com.ralnoro.metadata.remote.TextStore {
}
