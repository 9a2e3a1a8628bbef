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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The in-process metadata server as a user sees it: its one repository ({@link MdRepository}),
 * searched by type and attribute, browsed by folder path, and its objects handed out as smart
 * objects. Permissions and identity-driven properties are answered from the repository's
 * AccessControlEntry, Person and IdentityGroup objects.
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

    /**
     * Whether the identity (the signed-in user for "") has the permission on the object of the URI
     * ("OMSOBJ:Type/id"), with the conditions of the grant ("&lt;!--CONDITION--&gt;" between two).
     * The repository's AccessControlEntry objects say it: each has the attributes Permission, Type
     * (Grant or Deny) and Condition, and the associations Identities (Person or IdentityGroup
     * objects) and Objects (what it controls). The object's own entries decide first, then those
     * of its folders, the nearest first; at one place an entry for the person decides before one
     * for its groups, and a denial wins. With no entry the permission is granted.
     */
    public AuthResult isAuthorizedWithConditions(String identity, String resourceUri, String permission)
            throws java.rmi.RemoteException {
        String id = resourceUri == null ? "" : resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
        MdObject person = person(identity);
        List groups = groups(person);
        for (MdObject place = repository.getObject(id); place != null; place = folder(place)) {
            List entries = new ArrayList();
            for (Iterator it = repository.getObjects("AccessControlEntry", "Permission", permission).iterator(); it.hasNext();) {
                MdObject entry = (MdObject) it.next();
                if (entry.getAssociation("Objects").contains(place)) {
                    entries.add(entry);
                }
            }
            AuthResult result = decide(entries, Collections.singletonList(person));
            if (result == null) {
                result = decide(entries, groups);
            }
            if (result != null) {
                return result;
            }
        }
        return new AuthResult(true, "");
    }

    /** The answer of the entries for these identities; null when none names one of them. */
    private static AuthResult decide(List entries, List identities) {
        StringBuffer conditions = new StringBuffer();
        boolean found = false;
        for (Iterator it = entries.iterator(); it.hasNext();) {
            MdObject entry = (MdObject) it.next();
            if (!Collections.disjoint(entry.getAssociation("Identities"), identities)) {
                if ("Deny".equalsIgnoreCase(entry.getAttribute("Type"))) {
                    return new AuthResult(false, "");
                }
                String condition = entry.getAttribute("Condition");
                if (condition != null && condition.length() > 0) {
                    conditions.append(conditions.length() > 0 ? "<!--CONDITION-->" : "").append(condition);
                }
                found = true;
            }
        }
        return found ? new AuthResult(true, conditions.toString()) : null;
    }

    /** The Person of the identity's name (the signed-in user for ""), or null. */
    private MdObject person(String identity) throws java.rmi.RemoteException {
        List found = repository.getObjects("Person", "Name", identityName(identity));
        return found.isEmpty() ? null : (MdObject) found.get(0);
    }

    private String identityName(String identity) throws java.rmi.RemoteException {
        return identity == null || identity.length() == 0 ? (user == null ? null : user.getName()) : identity;
    }

    /** The groups of the person, and the groups of those groups. */
    private static List groups(MdObject person) {
        List groups = new ArrayList();
        if (person != null) {
            groups.addAll(person.getAssociation("IdentityGroups"));
        }
        for (int i = 0; i < groups.size(); i++) {
            for (Iterator it = ((MdObject) groups.get(i)).getAssociation("IdentityGroups").iterator(); it.hasNext();) {
                Object group = it.next();
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /** The folder that holds the object (a folder's parent folder), or null. */
    private static MdObject folder(MdObject object) {
        List folders = object.getAssociation("Tree".equals(object.getCMetadataType()) ? "ParentTree" : "Trees");
        return folders.isEmpty() ? null : (MdObject) folders.get(0);
    }

    /**
     * The identity-driven properties of the identity (the signed-in user for ""), from its Person
     * object: SAS.Userid (the user's name), SAS.PersonName (the person's DisplayName, else its
     * name) and SAS.IdentityGroups (a row per group, none for an unknown user).
     */
    public String[][] getAuthorizations(String type, String identity, String resourceUri, String permissions)
            throws java.rmi.RemoteException {
        List rows = new ArrayList();
        if ("getIdentityDrivenPropertyNames".equals(type)) {
            for (int i = 0; i < IDENTITY_PROPERTIES.length; i++) {
                rows.add(IDENTITY_PROPERTIES[i].clone());
            }
        } else if ("getIdentityDrivenPropertyValues".equals(type)) {
            MdObject person = person(identity);
            String[] names = resourceUri == null ? new String[0] : resourceUri.split(",");
            for (int i = 0; i < names.length; i++) {
                String name = names[i].trim();
                List values = new ArrayList();
                if ("SAS.Userid".equals(name)) {
                    values.add(identityName(identity));
                } else if ("SAS.PersonName".equals(name)) {
                    String display = person == null ? null : person.getAttribute("DisplayName");
                    values.add(display != null ? display : person == null ? null : person.getName());
                } else if ("SAS.IdentityGroups".equals(name)) {
                    for (Iterator it = groups(person).iterator(); it.hasNext();) {
                        values.add(((MdObject) it.next()).getName());
                    }
                }
                for (Iterator it = values.iterator(); it.hasNext();) {
                    String value = (String) it.next();
                    rows.add(new String[] { name, identity, value, value == null ? "1" : "0" });
                }
            }
        }
        return (String[][]) rows.toArray(new String[rows.size()][]);
    }

    private static final String[][] IDENTITY_PROPERTIES = { { "SAS.Userid", "The user's name" },
            { "SAS.PersonName", "The person's name" }, { "SAS.IdentityGroups", "The groups of the user" } };
}
