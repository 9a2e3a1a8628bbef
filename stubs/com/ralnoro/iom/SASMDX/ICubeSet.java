/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** The metadata of the cubes that a request on an OLAP session found. */
public interface ICubeSet extends org.omg.CORBA.Object {
    void Close();
}
