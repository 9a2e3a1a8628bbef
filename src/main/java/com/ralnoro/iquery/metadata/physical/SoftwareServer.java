package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A logical server of the metadata server.
 */
public interface SoftwareServer extends PhysicalResource {

    /**
     * The metadata server's logical server object; it can fail with remote or metadata server
     * errors as well as MetadataException.
     */
    LogicalServer getLogicalServer() throws RemoteException, MdException, MetadataException;

    /**
     * The logical server as seen through the information service.
     */
    LogicalServerInterface getLogicalServerInterface() throws MetadataException;

    /** The connections of the server, as Connection objects. */
    List getConnections() throws MetadataException;
}
