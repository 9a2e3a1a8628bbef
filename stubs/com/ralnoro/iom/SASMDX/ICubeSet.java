/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASMDX;

/** The metadata of the cubes that a request on an OLAP session found. */
public interface ICubeSet extends org.omg.CORBA.Object {
    /**
     * Stand-in member: the metadata of the cubes found, one String[] per entity, the cube name
     * second: {"cube", CUBE, SCHEMA, DRILLTHROUGH ENABLED}, {"dimension", CUBE, NAME, HIERARCHY, TYPE},
     * {"level", CUBE, DIMENSION, NAME, TYPE} (in depth order, the (All) level first),
     * {"member", CUBE, DIMENSION, LEVEL, UNIQUE NAME, NAME, CAPTION, TYPE, PARENT UNIQUE NAME,
     * FORMAT}
     * (parents before their children; measures are the members of the Measures dimension) and
     * {"property", CUBE, DIMENSION, LEVEL, NAME, "String" or "Double"}.
     */
    java.util.List getRows();

    void Close();
}
