/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.discovery;

import java.util.Arrays;

/** What a service must offer: the interfaces it implements. */
public class ServiceTemplate implements java.io.Serializable {
    private final Class[] interfaces;

    public ServiceTemplate(Class[] interfaces) {
        this.interfaces = interfaces;
    }

    /** Whether the service implements every interface of the template. */
    public boolean matches(Object service) {
        for (int i = 0; i < interfaces.length; i++) {
            if (!interfaces[i].isInstance(service)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return "ServiceTemplate" + Arrays.asList(interfaces);
    }
}
