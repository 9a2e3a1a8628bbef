/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.util.AbstractList;

/**
 * The objects that one object holds under an association name. Adding or removing an object
 * also updates the inverse association of that object, when the association has one.
 */
public class AssociationList extends AbstractList implements java.io.Serializable {
    private final MdObject owner;
    private final String name;
    private final MdObjectList list = new MdObjectList();

    public AssociationList(MdObject owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public MdObjectList getInternalListObject() {
        return list;
    }

    public Object get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public void add(int index, Object element) {
        list.add(index, element);
        owner.linked(name, (MdObject) element, true);
    }

    public Object remove(int index) {
        Object removed = list.remove(index);
        owner.linked(name, (MdObject) removed, false);
        return removed;
    }

    public Object set(int index, Object element) {
        Object old = remove(index);
        add(index, element);
        return old;
    }

    /** Adds without touching the inverse: used while the inverse side itself is being updated. */
    void addQuietly(Object element) {
        if (!list.contains(element)) {
            list.add(element);
        }
    }

    void removeQuietly(Object element) {
        list.remove(element);
    }

    /** The first object, or null when the list is empty. */
    public Object first() {
        return list.isEmpty() ? null : list.get(0);
    }
}
