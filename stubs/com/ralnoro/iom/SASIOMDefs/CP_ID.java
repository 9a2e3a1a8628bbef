/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** The identifier of a kind of event (its interface id). */
public final class CP_ID implements org.omg.CORBA.portable.IDLEntity {
    public final String id;

    public CP_ID(String id) {
        this.id = id;
    }

    public boolean equals(Object o) {
        return (o instanceof CP_ID) && id.equals(((CP_ID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
