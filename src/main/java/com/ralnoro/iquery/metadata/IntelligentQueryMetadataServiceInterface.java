package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;

/**
 * The metadata service that business models use to reach the physical metadata of the
 * repositories: the servers that hold tables and cubes, and what each kind of server offers.
 */
public interface IntelligentQueryMetadataServiceInterface {

    /** The properties of the server kind with this ID (such as "saswks9_"), or null. */
    ServerProperties getPropertiesForServer(SessionContextInterface session, String serverPropertiesID) throws MetadataException;

    /** The properties of the kind of the server, or null. */
    ServerProperties getPropertiesForServer(SessionContextInterface session, SoftwareServer server) throws MetadataException;

    /** The servers (SoftwareServer) of the repositories of the session that are of one of the types. */
    List getSoftwareServers(SessionContextInterface session, List serverTypes) throws MetadataException;

    /** The servers (SoftwareServer) of the named repository that are of one of the types. */
    List getSoftwareServers(SessionContextInterface session, String reposName, List serverTypes) throws MetadataException;
}
