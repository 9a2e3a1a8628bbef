/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A library of the compute server; its tables are those of one schema of the stand-in database. */
public interface SASLibrary extends Root {
    default String getLibref() throws RemoteException {
        return getAttribute("Libref");
    }

    default String getEngine() throws RemoteException {
        return getAttribute("Engine");
    }

    default int getIsPreassigned() throws RemoteException {
        return MdObject.toInt(getAttribute("IsPreassigned"));
    }

    default AssociationList getTables() throws RemoteException, MdException {
        return getAssociation("Tables");
    }

    default AssociationList getDeployedComponents() throws RemoteException, MdException {
        return getAssociation("DeployedComponents");
    }

    default AssociationList getDirectories() throws RemoteException, MdException {
        return getAssociation("Directories");
    }

    default CMetadata getLibraryConnection() throws RemoteException, MdException {
        return (CMetadata) getAssociation("LibraryConnection").first();
    }

    default AssociationList getUsingPackages() throws RemoteException, MdException {
        return getAssociation("UsingPackages");
    }
}
