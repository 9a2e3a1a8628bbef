/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObject;
import com.ralnoro.metadata.remote.impl.MdRepository;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The in-process metadata server as a user sees it: its one repository ({@link MdRepository}),
 * searched by type and attribute, browsed by folder path, and its objects handed out as smart
 * objects. There is no access control here: every permission is granted.
 */
public class MetadataServer implements MetadataServerInterface, OMIRepositoryInterface, java.io.Serializable {
    public static final String ENTITY_KEY_PREFIX = "OMSOBJ:";

    private final transient MdRepository repository;
    private final UserContextInterface user;

    public MetadataServer(MdRepository repository, UserContextInterface user) {
        this.repository = repository;
        this.user = user;
    }

    public static MetadataServer getInstance(UserContextInterface user) throws ServiceException {
        try {
            return new MetadataServer(MdRepository.getInstance(), user);
        } catch (MdException e) {
            throw new ServiceException(e);
        }
    }

    public MdRepository getMdRepository() {
        return repository;
    }

    public String getName() {
        return repository.getName();
    }

    public String getReposId() {
        return repository.getReposId();
    }

    public String getEntityKey() {
        return ENTITY_KEY_PREFIX + "RepositoryBase/" + repository.getReposId();
    }

    public MetadataServerInterface getServer() {
        return this;
    }

    public UserContextInterface getUserContext() {
        return user;
    }

    public String getDefaultRepositoryName() {
        return repository.getName();
    }

    public String getBase() {
        return ENTITY_KEY_PREFIX;
    }

    public MetadataInterface fetch(String entityKey) throws ServiceException {
        return fetch(entityKey, false);
    }

    public MetadataInterface fetch(String entityKey, boolean throwIfMissing) throws ServiceException {
        String id = entityKey;
        if (id != null && id.startsWith(ENTITY_KEY_PREFIX)) {
            id = id.substring(id.indexOf('/') + 1);
        } else if (id != null && id.indexOf('/') > 0) {
            id = id.substring(0, id.indexOf('/')); // "id/smartType", as search results name an object
        }
        CMetadata object = repository.getObject(id);
        if (object == null && throwIfMissing) {
            throw new ServiceException("No object has the key " + entityKey);
        }
        return object == null ? null : factoryProcess(object);
    }

    public MetadataInterface factoryProcess(Object entity) throws ServiceException {
        return entity == null ? null : Metadata.newSmartObject((CMetadata) entity, this);
    }

    public List search(Filter filter) throws ServiceException {
        List out = new ArrayList();
        try {
            for (Iterator it = repository.getObjects(filter.getType(), null, null).iterator(); it.hasNext();) {
                CMetadata o = (CMetadata) it.next();
                if (filter.getFilterComponent() == null || filter.getFilterComponent().accepts(o)) {
                    out.add(factoryProcess(o));
                }
            }
        } catch (java.rmi.RemoteException e) {
            throw new ServiceException(e);
        }
        return out;
    }

    public List browseSearch(Filter filter) throws ServiceException {
        return search(filter);
    }

    public List getRootFolders() throws ServiceException {
        List out = new ArrayList();
        for (Iterator it = repository.getObjects("Tree", null, null).iterator(); it.hasNext();) {
            MdObject tree = (MdObject) it.next();
            if (tree.getAssociation("ParentTree").isEmpty()) {
                out.add(factoryProcess(tree));
            }
        }
        return out;
    }

    /** Walks the folders from the root by the names of the path; the last name may be of any object. */
    public MetadataInterface getObjectByPath(PathUrl path) throws ServiceException {
        String[] names = path.getAbsolutePath().replaceFirst("^/", "").split("/");
        int start = (names.length > 1 && names[0].equals(getName())) ? 1 : 0;
        List candidates = getRootFolders();
        MetadataInterface found = null;
        try {
            for (int i = start; i < names.length; i++) {
                found = null;
                for (Iterator it = candidates.iterator(); it.hasNext() && found == null;) {
                    MetadataInterface m = (MetadataInterface) it.next();
                    boolean last = i == names.length - 1;
                    if (names[i].equals(m.getName()) && (!last || path.getType() == null || path.getType().length() == 0
                            || m.getType().startsWith(path.getType()))) {
                        found = m;
                    }
                }
                if (found == null) {
                    return null;
                }
                if (found instanceof FolderInterface) {
                    candidates = new ArrayList(((FolderInterface) found).getSubfolders());
                    candidates.addAll(((FolderInterface) found).getItems());
                } else {
                    candidates = new ArrayList();
                }
            }
        } catch (java.rmi.RemoteException e) {
            throw new ServiceException(e);
        }
        return found;
    }

    public MetadataInterface newMetadata(String id, String name, String type) throws ServiceException {
        try {
            MdObject object = repository.newObject(type, id);
            object.setName(name);
            return factoryProcess(object);
        } catch (MdException e) {
            throw new ServiceException(e);
        }
    }

    public com.ralnoro.metadata.remote.Root createMetadata(String name, String type) throws ServiceException {
        try {
            MdObject object = repository.newObject(type, null);
            object.setName(name);
            return object;
        } catch (MdException e) {
            throw new ServiceException(e);
        }
    }

    public void deleteEntities(List entities) throws ServiceException {
        try {
            for (Iterator it = entities.iterator(); it.hasNext();) {
                Object o = it.next();
                repository.deleteObject(o instanceof MetadataInterface
                        ? (CMetadata) ((MetadataInterface) o).getRepositoryEntity() : (CMetadata) o);
            }
        } catch (MdException e) {
            throw new ServiceException(e);
        } catch (java.rmi.RemoteException e) {
            throw new ServiceException(e);
        }
    }

    public void clearPendingChanges(boolean all) {
        // Changes are made on the repository at once: nothing is pending.
    }

    public boolean isUserAuthorizedInRepository(String permission) {
        return true;
    }

    public AuthResult isAuthorizedWithConditions(String identity, String resourceUri, String permission) {
        return new AuthResult(true, "");
    }

    /** The properties are the repository's IdentityProperty objects: name, description, value. */
    public String[][] getAuthorizations(String type, String identity, String resourceUri, String permissions) {
        List rows = new ArrayList();
        if ("getIdentityDrivenPropertyNames".equals(type)) {
            for (Iterator it = repository.getObjects("IdentityProperty", null, null).iterator(); it.hasNext();) {
                MdObject property = (MdObject) it.next();
                rows.add(new String[] { property.getName(), property.getDesc() });
            }
        } else if ("getIdentityDrivenPropertyValues".equals(type)) {
            String[] names = resourceUri == null ? new String[0] : resourceUri.split(",");
            for (int i = 0; i < names.length; i++) {
                List found = repository.getObjects("IdentityProperty", "Name", names[i].trim());
                if (!found.isEmpty()) {
                    String value = ((MdObject) found.get(0)).getAttribute("Value");
                    rows.add(new String[] { names[i].trim(), identity, value, value == null ? "1" : "0" });
                }
            }
        }
        return (String[][]) rows.toArray(new String[rows.size()][]);
    }
}
