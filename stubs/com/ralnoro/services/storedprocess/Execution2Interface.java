/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.storedprocess;

import java.rmi.RemoteException;

/** A run of a stored process: its log. */
public interface Execution2Interface extends java.rmi.Remote {
    /** Lines of the log as text (format 1) or HTML (format 2); numLines -1 for all. */
    String readSASLog(int format, int numLines) throws RemoteException;
}
