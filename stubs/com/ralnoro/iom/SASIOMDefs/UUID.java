/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** The identifier of an object on a server, such as an open result set. */
public final class UUID implements org.omg.CORBA.portable.IDLEntity {
    public final String value;

    public UUID(String value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return (o instanceof UUID) && value.equals(((UUID) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
