/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote.impl;

/** The client-side form of a TextStore object, as the server hands it over. */
public class TextStoreImpl_Stub extends TextStoreImpl {
}
