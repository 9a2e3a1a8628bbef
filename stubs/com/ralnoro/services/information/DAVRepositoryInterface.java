/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

/** A repository kept on a WebDAV server (none in this process). */
public interface DAVRepositoryInterface extends RepositoryInterface {
}
