/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.discovery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The services of this process; the logging service is always known. */
public class DiscoveryService implements DiscoveryServiceInterface {
    private static final DiscoveryService DEFAULT = new DiscoveryService();

    private final List services = new ArrayList();

    public DiscoveryService() {
        services.add(new com.ralnoro.services.logging.LoggingService());
    }

    public static DiscoveryService defaultInstance() {
        return DEFAULT;
    }

    public synchronized Object findService(ServiceTemplate template) throws ServiceNotAvailableException, java.rmi.RemoteException {
        for (Iterator it = services.iterator(); it.hasNext();) {
            Object service = it.next();
            if (template.matches(service)) {
                return service;
            }
        }
        throw new ServiceNotAvailableException("No service matches " + template);
    }
}
