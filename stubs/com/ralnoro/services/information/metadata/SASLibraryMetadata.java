/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/** A library (or database schema) of the in-process metadata server. */
public class SASLibraryMetadata extends Metadata implements SASLibraryInterface {
    public SASLibraryMetadata(Object entity) throws RemoteException {
        super(entity);
    }

    public List getTables() throws RemoteException {
        return smart("Tables");
    }

    public List getUsedByPackages() throws RemoteException {
        return smart("UsedByPackages");
    }

    public String getLibref() throws RemoteException {
        return entity().getAttribute("Libref");
    }

    public String getEngine() throws RemoteException {
        return entity().getAttribute("Engine");
    }

    public boolean isPreassigned() throws RemoteException {
        return "1".equals(entity().getAttribute("IsPreassigned"));
    }

    public boolean isDBMSLibname() throws RemoteException {
        return "1".equals(entity().getAttribute("IsDBMSLibname"));
    }

    /** The logical servers of the server contexts that the library is deployed on. */
    public List getWorkspaceServers() throws RemoteException {
        List out = new java.util.ArrayList();
        for (java.util.Iterator it = smart("DeployedComponents").iterator(); it.hasNext();) {
            Object context = it.next();
            if (context instanceof ServerContextMetadata) {
                out.addAll(((ServerContextMetadata) context).getServers());
            }
        }
        return out;
    }
}
