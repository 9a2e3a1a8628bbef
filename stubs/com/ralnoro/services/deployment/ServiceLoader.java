/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.deployment;

import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import java.util.Properties;

/** Loads the deployed services of the platform; none are deployed besides those of this process. */
public class ServiceLoader {
    private ServiceLoader() {
    }

    public static MetadataSourceInterface newMetadataSource(final Properties props) {
        return new MetadataSourceInterface() {
            public Properties getProperties() {
                return props;
            }
        };
    }

    /** Makes the remote services deployed in the source known to discovery: there are none here. */
    public static void lookupRemoteDiscoveryServices(MetadataSourceInterface source, DiscoveryServiceInterface disc) {
    }
}
