/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

/** The objects of an association, in order. */
public class MdObjectList extends java.util.Vector {
}
