/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holder of an out parameter: a connection point. */
public final class ConnectionPointHolder {
    public ConnectionPoint value;

    public ConnectionPointHolder() {
    }

    public ConnectionPointHolder(ConnectionPoint value) {
        this.value = value;
    }
}
