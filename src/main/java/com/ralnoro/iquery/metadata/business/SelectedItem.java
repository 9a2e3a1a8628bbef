/*
 * Holds one data item together with its role, format type and join behavior. Only setRole fires a
 * change event, and only when the role actually changes. Writing stores role (omitted when null),
 * fmtType and joinBehavior as attributes and the item as the related object "Item";
 * consumeAttributes and consumeRelatedObjects read them back by the same names, and both int
 * attributes default to 0 when absent.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A data item selected in a query, with its role (column, row, hidden ...), how its values are
 * formatted, and how it joins.
 */
public class SelectedItem extends AbstractModelItem {

    private DataItem _item;
    private Role _role;
    private int _formatType;
    private int _joinBehavior;

    /** For reading back a saved query. */
    public SelectedItem() {
    }

    public SelectedItem(DataItem item) {
        // The role is left null.
        this(item, null);
    }

    public SelectedItem(DataItem item, Role role) {
        // The format type defaults to 0.
        this(item, role, 0);
    }

    /**
     * Join behavior is left at the int default of 0, the same value used when reading it back with
     * the attribute absent.
     */
    public SelectedItem(DataItem item, Role role, int formatType) {
        _item = item;
        _role = role;
        _formatType = formatType;
    }

    public DataItem getItem() {
        return _item;
    }

    public Role getRole() {
        return _role;
    }

    public void setRole(Role role) {
        // Compares by identity, so setting the same role again fires no event.
        if (_role != role) {
            _role = role;
            fireChangeEvent("The role of a result item has changed");
        }
    }

    /** How the values of the item are returned: 0 as formatted, 1 unformatted. */
    public int getFormatType() {
        return _formatType;
    }

    /**
     * No change event is fired here, unlike setRole.
     */
    public void setFormatType(int formatType) {
        _formatType = formatType;
    }

    public int getJoinBehavior() {
        return _joinBehavior;
    }

    public void setJoinBehavior(int joinBehavior) {
        _joinBehavior = joinBehavior;
    }

    public String getIdentityString() {
        // A missing item shows as "null" in the text.
        return "SelectedItem[" + (_item == null ? "null" : _item.getIdentityString()) + ", " + _role + "]";
    }

    protected String getDefinitionElementName() {
        return "SelectedItem";
    }

    /**
     * Reports the item only when it is set.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        if (_item != null) {
            intoList.add(_item);
        }
    }

    /**
     * Matches by identity; newObject must be a DataItem, or the cast throws ClassCastException.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        if (_item == oldObject) {
            _item = (DataItem) newObject;
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // A null role writes no attribute at all.
        if (_role != null) {
            setAttr(thisElement, "role", _role.getPersistentForm());
        }
        setIntAttr(thisElement, "fmtType", _formatType);
        setIntAttr(thisElement, "joinBehavior", _joinBehavior);
        writeRelatedObject(_item, thisElement, writingContext, "Item");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) {
        // The role is read back from its persistent form, the constant's name.
        _role = Role.fromPersistentForm(attrsProvider.consumeAttr("role"));
        // The defaults of 0 match what the constructors set when these values are not given.
        _formatType = attrsProvider.consumeIntAttr("fmtType", 0);
        _joinBehavior = attrsProvider.consumeIntAttr("joinBehavior", 0);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) {
        // "Item" must match the name used in writeDefinition.
        _item = (DataItem) riHolder.consumeObject("Item");
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
