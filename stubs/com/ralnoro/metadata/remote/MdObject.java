/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A metadata object of the in-process metadata server: its id, type, attributes and
 * associations, kept in the repository that made it.
 */
public abstract class MdObject implements Root, java.io.Serializable {
    /** Association names and the name of their inverse on the associated object. */
    private static final Map INVERSES = new HashMap();

    static {
        String[][] pairs = { { "Columns", "Table" }, { "Tables", "TablePackage" }, { "Members", "Trees" },
                { "SubTrees", "ParentTree" }, { "UsingComponents", "UsedByComponents" },
                { "DataPackages", "DeployedComponents" }, { "Dimensions", "Cube" }, { "Hierarchies", "Dimension" },
                { "Levels", "Dimension" }, { "Measures", "Cube" }, { "Cubes", "OLAPSchema" },
                { "UniqueKeys", "Table" }, { "ForeignKeys", "Table" }, { "Indexes", "Table" },
                { "SourceConnections", "Source" }, { "Extensions", "OwningObject" },
                { "TransformationSources", "SourceTransformations" }, { "SourceCode", "SourceCodeTransformations" },
                { "Keys", "KeyedColumns" }, { "Properties", "AssociatedObject" }, { "ServiceTypes", "SoftwareComponents" } };
        for (int i = 0; i < pairs.length; i++) {
            INVERSES.put(pairs[i][0], pairs[i][1]);
            INVERSES.put(pairs[i][1], pairs[i][0]);
        }
    }

    private String id;
    private String type;
    private transient MdObjectStore store;
    private final Map attributes = new LinkedHashMap();
    private final Map associations = new HashMap();

    /** Sets what the repository knows of a new object. */
    public void bind(String id, String type, MdObjectStore store) {
        this.id = id;
        this.type = type;
        this.store = store;
    }

    public String getId() {
        return id;
    }

    public String getFQID() throws RemoteException {
        return store.getIdentifier() + "." + id;
    }

    public String getCMetadataType() {
        return type;
    }

    public String getName() {
        return getAttribute("Name");
    }

    public void setName(String name) {
        setAttribute("Name", name);
    }

    public String getDesc() {
        return getAttribute("Desc");
    }

    public void setDesc(String desc) {
        setAttribute("Desc", desc);
    }

    public MdStore getObjectStore() {
        return store;
    }

    public synchronized String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public synchronized Map getAttributes() {
        return new LinkedHashMap(attributes);
    }

    public synchronized AssociationList getAssociation(String name) {
        AssociationList list = (AssociationList) associations.get(name);
        if (list == null) {
            list = new AssociationList(this, name);
            associations.put(name, list);
        }
        return list;
    }

    /** The names of the associations that hold objects. */
    public synchronized java.util.Set getAssociationNames() {
        return new java.util.TreeSet(associations.keySet());
    }

    /** Called by an association list of this object: keeps the inverse association in step. */
    void linked(String association, MdObject other, boolean added) {
        String inverse = (String) INVERSES.get(association);
        if (inverse == null || other == null) {
            return;
        }
        if (added) {
            other.getAssociation(inverse).addQuietly(this);
        } else {
            other.getAssociation(inverse).removeQuietly(this);
        }
    }

    /** Replaces what a single-valued association holds. */
    protected void setSingle(String association, Object value) {
        AssociationList list = getAssociation(association);
        list.clear();
        if (value != null) {
            list.add(value);
        }
    }

    /** An integer attribute; 0 when it is not set. */
    public static int toInt(String value) {
        return (value == null || value.length() == 0) ? 0 : (int) Double.parseDouble(value);
    }

    public static double toDouble(String value) {
        return (value == null || value.length() == 0) ? 0 : Double.parseDouble(value);
    }

    public String toString() {
        return type + "[" + id + ", " + getName() + "]";
    }
}
