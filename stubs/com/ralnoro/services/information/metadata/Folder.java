/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

/** A folder (a Tree object) of the in-process metadata server. */
public class Folder extends Metadata implements FolderInterface {
    public Folder(Object entity) throws RemoteException {
        super(entity);
    }

    public List getSubfolders() throws RemoteException {
        return smart("SubTrees");
    }

    public List getItems() throws RemoteException {
        return smart("Members");
    }

    public MetadataInterface getItemByType(String name, String type) throws RemoteException {
        for (Iterator it = getItems().iterator(); it.hasNext();) {
            MetadataInterface m = (MetadataInterface) it.next();
            if (name.equals(m.getName()) && (type == null || m.getType().startsWith(type))) {
                return m;
            }
        }
        return null;
    }

    public void addItem(MetadataInterface item) throws RemoteException {
        List members = entity().getAssociation("Members");
        if (!members.contains(item.getRepositoryEntity())) {
            members.add((CMetadata) item.getRepositoryEntity());
        }
    }
}
