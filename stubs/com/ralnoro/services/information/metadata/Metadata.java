/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdObject;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.util.UsageVersion;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A smart object over an object of the in-process metadata server. Subclasses add what their
 * kind of object offers; {@link #newSmartObject} picks the class from the object's type.
 */
public class Metadata implements MetadataInterface, com.ralnoro.services.information.browse.BrowseMetadata,
        java.io.Serializable {
    /** The platform's smart classes of public types that are not its own. */
    private static final Map SMART_CLASSES = new HashMap();

    static {
        SMART_CLASSES.put("InformationMap", "com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap");
    }

    protected transient OMIRepositoryInterface _repository;
    private transient CMetadata entity;
    private UsageVersion oldest;
    private UsageVersion current;

    public Metadata() throws RemoteException {
    }

    public Metadata(Object entity) throws RemoteException {
        this.entity = (CMetadata) entity;
    }

    /** The smart object of an object of the server. */
    public static MetadataInterface newSmartObject(CMetadata entity, MetadataServer server) throws ServiceException {
        try {
            String type = entity.getCMetadataType();
            String publicType = entity.getAttribute("PublicType");
            Metadata m;
            String smart = publicType == null ? null : (String) SMART_CLASSES.get(publicType.split("\\.")[0]);
            if (smart != null) {
                m = (Metadata) Class.forName(smart).getConstructor(Object.class).newInstance(entity);
            } else if ("Tree".equals(type)) {
                m = new Folder(entity);
            } else if ("LogicalServer".equals(type)) {
                m = new LogicalServerMetadata(entity);
            } else if ("ServerContext".equals(type)) {
                m = new ServerContextMetadata(entity);
            } else if ("SASLibrary".equals(type) || "DatabaseSchema".equals(type)) {
                m = new SASLibraryMetadata(entity);
            } else if ("PhysicalTable".equals(type)) {
                m = new PhysicalTableMetadata(entity);
            } else if ("Column".equals(type)) {
                m = new ColumnMetadata(entity);
            } else if ("PropertySet".equals(type)) {
                m = new PropertySetMetadata(entity);
            } else if ("Property".equals(type)) {
                m = new PropertyMetadata(entity);
            } else if ("StoredProcess".equals(publicType)) {
                m = new StoredProcessMetadata(entity);
            } else {
                m = new Metadata(entity);
            }
            m._repository = server;
            return m;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    protected CMetadata entity() {
        return entity;
    }

    protected MetadataServer server() {
        return (MetadataServer) _repository;
    }

    /** Smart objects of the objects of an association. */
    protected List smart(String association) throws RemoteException {
        List out = new ArrayList();
        try {
            for (Iterator it = entity.getAssociation(association).iterator(); it.hasNext();) {
                out.add(newSmartObject((CMetadata) it.next(), server()));
            }
        } catch (ServiceException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        return out;
    }

    /** Fails once the object is gone from the server. */
    protected void checkPulse(boolean throwIfDead) throws RemoteException {
        if (throwIfDead && !isObjectAlive()) {
            throw new RemoteException("The object " + entity.getId() + " no longer exists.");
        }
    }

    protected void setCompatibility(UsageVersion oldest, UsageVersion current) {
        this.oldest = oldest;
        this.current = current;
    }

    /** Whether software of the current version may change the object. */
    public boolean isCompatible() throws RemoteException {
        return current == null || getUsageVersion().compareTo(current) <= 0;
    }

    /**
     * Whether software of the current version may read the object: a later minor version of the
     * current major version is read, though it may not be saved unchanged.
     */
    public boolean isReadCompatible() throws RemoteException {
        UsageVersion version = getUsageVersion();
        return current == null || (oldest == null || version.compareTo(oldest) >= 0)
            && version.getMajorVersion() <= current.getMajorVersion();
    }

    public UsageVersion getUsageVersion() throws RemoteException {
        return UsageVersion.decode(MdObject.toDouble(entity.getAttribute("UsageVersion")));
    }

    public String getName() throws RemoteException {
        return entity.getName();
    }

    public void setName(String name) throws RemoteException {
        entity.setName(name);
    }

    public String getDescription() throws RemoteException {
        return entity.getDesc();
    }

    public void setDescription(String description) throws RemoteException {
        entity.setDesc(description);
    }

    public String getType() throws RemoteException {
        String publicType = entity.getAttribute("PublicType");
        String type = entity.getCMetadataType();
        return publicType != null ? publicType : "PhysicalTable".equals(type) ? "Table" : "Tree".equals(type) ? "Folder" : type;
    }

    public String getSmartType() throws RemoteException {
        return getType();
    }

    /** The object's own id in the repository. */
    public String getReposId() throws RemoteException {
        return entity.getId();
    }

    public String getEntityKey() throws RemoteException {
        return MetadataServer.ENTITY_KEY_PREFIX + entity.getCMetadataType() + "/" + entity.getId();
    }

    public Object getRepositoryEntity() {
        return entity;
    }

    public RepositoryInterface getRepository() {
        return _repository;
    }

    public Date getModifyDate() throws RemoteException {
        String updated = entity.getAttribute("MetadataUpdated");
        return new Date(updated == null ? 0L : Long.parseLong(updated));
    }

    public PathUrl getPathUrl() throws ServiceException, RemoteException {
        StringBuffer path = new StringBuffer("/").append(getName());
        for (FolderInterface f = getParent(); f != null; f = ((Metadata) f).getParent()) {
            path.insert(0, f.getName()).insert(0, "/");
        }
        PathUrl url = PathUrl.newPathUrlFromAbsolutePath(server(), "/" + server().getName() + path);
        url.setType(getType());
        return url;
    }

    /** The folder the object is kept in; null for a root folder. */
    public FolderInterface getParent() throws ServiceException, RemoteException {
        String association = "Tree".equals(entity.getCMetadataType()) ? "ParentTree" : "Trees";
        List parents = smart(association);
        return parents.isEmpty() ? null : (FolderInterface) parents.get(0);
    }

    /** The folders the object is kept in. */
    public List getParents() throws ServiceException, RemoteException {
        return smart("Tree".equals(entity.getCMetadataType()) ? "ParentTree" : "Trees");
    }

    /** The repository that holds the object. */
    public RepositoryInterface getContainer() {
        return _repository;
    }

    /** Logs a message about the object at a level of the platform's log (10000 debug to 40000 error). */
    protected void logMessage(int level, String message) {
        org.apache.logging.log4j.LogManager.getLogger(getClass()).log(
            level >= 40000 ? org.apache.logging.log4j.Level.ERROR : level >= 30000 ? org.apache.logging.log4j.Level.WARN
                : level >= 20000 ? org.apache.logging.log4j.Level.INFO : org.apache.logging.log4j.Level.DEBUG, message);
    }

    /** Fails when the folder already holds another object of this name and type. */
    protected void validateNameAndFolder(FolderInterface folder) throws ServiceException, RemoteException {
        MetadataInterface other = folder.getItemByType(getName(), getType());
        if (other != null && other.getRepositoryEntity() != entity) {
            throw new ServiceException("The folder " + folder.getName() + " already holds " + getName());
        }
    }

    public List getPrompts() throws ServiceException, RemoteException {
        return smart("Prompts");
    }

    /** The names of the object's keywords. */
    public List getKeywords() throws ServiceException, RemoteException {
        List names = new ArrayList();
        for (Iterator it = entity.getAssociation("Keywords").iterator(); it.hasNext();) {
            names.add(((CMetadata) it.next()).getName());
        }
        return names;
    }

    /** Links the prompts (smart or server objects) to the object, in place of those it had. */
    public void setPrompts(List prompts) throws ServiceException, RemoteException {
        AssociationList linked = entity.getAssociation("Prompts");
        linked.clear();
        for (Iterator it = prompts == null ? new ArrayList().iterator() : prompts.iterator(); it.hasNext();) {
            Object prompt = it.next();
            linked.add(prompt instanceof MetadataInterface ? ((MetadataInterface) prompt).getRepositoryEntity() : prompt);
        }
    }

    public int getState() throws RemoteException {
        return isObjectAlive() ? STATE_ALIVE : STATE_DELETED;
    }

    public boolean isObjectAlive() throws RemoteException {
        return entity != null && server().getMdRepository().getObject(entity.getId()) == entity;
    }

    public boolean isAuthorized(String permission) throws ServiceException, RemoteException {
        return server().isUserAuthorizedInRepository(permission);
    }

    /** A copy of the object in the folder, under the name; it holds what the original holds. */
    public MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException, RemoteException {
        MdObject from = (MdObject) entity;
        try {
            MdObject to = server().getMdRepository().newObject(from.getCMetadataType(), null);
            for (Iterator it = from.getAttributes().entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                to.setAttribute((String) e.getKey(), (String) e.getValue());
            }
            to.setName(name);
            for (Iterator it = from.getAssociationNames().iterator(); it.hasNext();) {
                String association = (String) it.next();
                if (!"Trees".equals(association)) {
                    to.getAssociation(association).addAll(new ArrayList(from.getAssociation(association)));
                }
            }
            MetadataInterface copy = newSmartObject(to, server());
            folder.addItem(copy);
            return copy;
        } catch (com.ralnoro.metadata.remote.MdException e) {
            throw new ServiceException(e);
        }
    }

    public void delete() throws ServiceException, RemoteException {
        List one = new ArrayList();
        one.add(entity);
        _repository.deleteEntities(one);
    }

    /** Records the change time of the object. */
    public void update() throws ServiceException, RemoteException {
        entity.setAttribute("MetadataUpdated", String.valueOf(System.currentTimeMillis()));
    }

    public String toString() {
        return String.valueOf(entity);
    }
}
