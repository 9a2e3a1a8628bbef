/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.Iterator;

/** Finds the folders that the platform keeps for shared objects. */
public class FolderUtil {
    public static final String SHARED_DATA = "Shared Data";

    private FolderUtil() {
    }

    /** The root folder "Shared Data" of the object's repository, made when it is missing. */
    public static FolderInterface makeSharedDataFolder(MetadataInterface object) throws ServiceException, RemoteException {
        Metadata m = (Metadata) object;
        for (Iterator it = m.server().getRootFolders().iterator(); it.hasNext();) {
            FolderInterface f = (FolderInterface) it.next();
            if (SHARED_DATA.equals(f.getName())) {
                return f;
            }
        }
        return (FolderInterface) m.server().newMetadata(null, SHARED_DATA, "Tree");
    }
}
