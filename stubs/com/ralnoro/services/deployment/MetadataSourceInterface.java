/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.deployment;

import java.util.Properties;

/** Where the platform reads the deployment of its services from. */
public interface MetadataSourceInterface {
    Properties getProperties();
}
