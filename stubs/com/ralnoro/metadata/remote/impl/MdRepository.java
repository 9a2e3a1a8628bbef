/*
 * Stand-in of the host platform's metadata server (see README, stubs/): an in-memory repository.
 */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObject;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The repository of the in-process metadata server, loaded from the XML file that the system
 * property com.ralnoro.metadata.repository names (by default stubs/example/repository.xml).
 * <p>
 * Each element under the root is an object: its tag is the type, its attributes are the
 * object&apos;s attributes (Id is the id). Each child element is an association of that name; its
 * children are associated objects, defined in place or referred to by ObjRef="id".
 * Objects are looked up by id, type and attribute; creates, updates and deletes stay in memory.
 */
public class MdRepository implements MdObjectStore, MdFactory, MdOMIUtil {
    public static final String FILE_PROPERTY = "com.ralnoro.metadata.repository";
    private static final String DEFAULT_FILE = "stubs/example/repository.xml";
    private static MdRepository instance;

    private final String id;
    private final String name;
    private final Map objects = new LinkedHashMap();
    private int counter;

    public MdRepository(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The repository of this process, loaded on first use. */
    public static synchronized MdRepository getInstance() throws MdException {
        if (instance == null) {
            instance = load(new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE)));
        }
        return instance;
    }

    public static MdRepository load(File file) throws MdException {
        try {
            Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            MdRepository repository = new MdRepository(top.getAttribute("Id"), top.getAttribute("Name"));
            List refs = new ArrayList();
            for (Node n = top.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    repository.read((Element) n, refs);
                }
            }
            for (Iterator it = refs.iterator(); it.hasNext();) {
                Object[] ref = (Object[]) it.next();
                Object target = repository.objects.get(ref[2]);
                if (target == null) {
                    throw new MdException("No object with id " + ref[2] + " in " + file);
                }
                AssociationList list = ((MdObject) ref[0]).getAssociation((String) ref[1]);
                if (!list.contains(target)) {
                    list.add(target);
                }
            }
            return repository;
        } catch (MdException e) {
            throw e;
        } catch (Exception e) {
            throw new MdException("Cannot read the metadata repository " + file, e);
        }
    }

    private MdObject read(Element e, List refs) throws MdException {
        String objectId = e.getAttribute("Id");
        MdObject object = newObject(e.getTagName(), objectId.length() == 0 ? null : objectId);
        org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (!"Id".equals(a.getNodeName())) {
                object.setAttribute(a.getNodeName(), a.getNodeValue());
            }
        }
        for (Node assoc = e.getFirstChild(); assoc != null; assoc = assoc.getNextSibling()) {
            if (!(assoc instanceof Element)) {
                continue;
            }
            String association = ((Element) assoc).getTagName();
            for (Node n = assoc.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element child = (Element) n;
                    if (child.hasAttribute("ObjRef")) {
                        refs.add(new Object[] { object, association, child.getAttribute("ObjRef") });
                    } else {
                        object.getAssociation(association).add(read(child, refs));
                    }
                }
            }
        }
        return object;
    }

    /** Makes an object of the type, with a new id when objectId is null. */
    public synchronized MdObject newObject(String type, String objectId) throws MdException {
        if (objectId == null) {
            do {
                objectId = id + ".N" + type.substring(0, Math.min(2, type.length())).toUpperCase() + (++counter);
            } while (objects.containsKey(objectId));
        }
        MdObject object;
        try {
            object = (MdObject) Class.forName(getClass().getPackage().getName() + "." + type + "Impl")
                    .getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            object = new GenericImpl();
        } catch (Exception e) {
            throw new MdException("Cannot make a " + type, e);
        }
        object.bind(objectId, type, this);
        objects.put(objectId, object);
        return object;
    }

    /** Removes an object and its links to others. */
    public synchronized void deleteObject(CMetadata object) throws MdException, java.rmi.RemoteException {
        MdObject o = (MdObject) objects.remove(object.getId());
        if (o == null) {
            throw new MdException("No object with id " + object.getId());
        }
        for (Iterator it = o.getAssociationNames().iterator(); it.hasNext();) {
            o.getAssociation((String) it.next()).clear();
        }
    }

    /** The object of this id (an FQID or a plain id), or null. */
    public synchronized MdObject getObject(String objectId) {
        if (objectId != null && objectId.startsWith(id + "." + id)) {
            objectId = objectId.substring(id.length() + 1);
        }
        return (MdObject) objects.get(objectId);
    }

    /** The objects of the type (all when type is null) whose attribute has the value (any when name is null). */
    public synchronized List getObjects(String type, String attribute, String value) {
        List out = new ArrayList();
        for (Iterator it = objects.values().iterator(); it.hasNext();) {
            MdObject o = (MdObject) it.next();
            if ((type == null || type.equals(o.getCMetadataType()))
                    && (attribute == null || equal(value, "Id".equals(attribute) ? o.getId() : o.getAttribute(attribute)))) {
                out.add(o);
            }
        }
        return out;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public String getReposId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return id;
    }

    public void removeElementFromStore(Root object) {
        // The objects are the repository's own: there is no cached copy to drop.
    }

    public MdFactory getFactory() {
        return this;
    }

    public MdOMIUtil getOMIUtil() {
        return this;
    }

    public List getRepositories() throws MdException {
        List found = getObjects("RepositoryBase", null, null);
        if (found.isEmpty()) {
            MdObject base = newObject("RepositoryBase", id);
            base.setName(name);
            found = Collections.singletonList(base);
        }
        return found;
    }

    /** An object of a type that has no interface of its own here. */
    public static class GenericImpl extends MdObject {
    }
}
