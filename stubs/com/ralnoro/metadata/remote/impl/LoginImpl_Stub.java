/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote.impl;

/** The client-side form of a Login object, as the server hands it over. */
public class LoginImpl_Stub extends LoginImpl {
}
