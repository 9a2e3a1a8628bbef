/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.orb;

import com.ralnoro.iom.SASIOMDefs.CP_ID;

/** Turns an event interface id into the connection point id it is advised under. */
public final class CP_IDConverter {
    private CP_IDConverter() {
    }

    public static CP_ID stringToCP_ID(String id) {
        return new CP_ID(id);
    }
}
