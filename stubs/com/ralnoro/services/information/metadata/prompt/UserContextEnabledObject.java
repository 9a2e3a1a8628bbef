/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata.prompt;

/** An object that works for a signed-in user. */
public interface UserContextEnabledObject {
}
