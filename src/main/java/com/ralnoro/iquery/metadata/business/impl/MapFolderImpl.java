/*
 * Models a folder tree inside an information map. Each folder holds its parent and its subfolders,
 * while the map records which business items sit in which folder, so item lookups and changes go
 * through the map. Methods that change a folder call changeableCheck, act, and then fire a
 * definition-changed event. Writing stores the folder's items and subfolders as related objects.
 * Both readers, related-object consumption and the version 1 reader, rebuild the subfolder list,
 * register the folder and its items with the map, and point each subfolder's parent back at this
 * folder, because parent links are not written.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.MapFolder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A folder of an information map's business items. The map keeps which items each folder
 * holds; a folder keeps its parent and its subfolders.
 */
public class MapFolderImpl extends AbstractBusinessModelObject implements MapFolder {

    private MapFolderImpl _parent;
    private List _subfolders = new ArrayList();

    public MapFolderImpl() {}

    /**
     * Only a folder with a parent is added to its parent's subfolders and registered with the map
     * here; this constructor does not register a root folder (null parent) with the map.
     */
    MapFolderImpl(InformationMapImpl map, MapFolderImpl parent) {
        super(map);
        _parent = parent;
        if (parent != null) {
            parent._subfolders.add(this);
            map.addMapFolder(this);
        }
    }

    protected String getDefaultIDPrefix() {
        return "MapFolder";
    }

    protected String getDefinitionElementName() {
        return "MapFolder";
    }

    private InformationMapImpl getMap() {
        return (InformationMapImpl)getModel();
    }

    public MapFolder getParent() {
        return _parent;
    }

    public List getSubfolders() {
        return new ArrayList(_subfolders);
    }

    /** A new subfolder of this folder. */
    public MapFolder newSubfolder(String label) throws MetadataException {
        changeableCheck();
        // The constructor has already added the new folder to this folder's subfolders and to the
        // map, so no further linking is needed.
        MapFolderImpl folder = new MapFolderImpl(getMap(), this);
        folder.setLabel(label);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
        return folder;
    }

    /** The business items of this folder that are of the given class (all for null). */
    public List getItems(Class itemClass) {
        List out = new ArrayList();
        // With no map the result is empty; otherwise the map's items for this folder are filtered
        // in their stored order.
        List items = getMap() == null ? null : getMap().getMapFolderItems(this);
        for (int i = 0; items != null && i < items.size(); i++) {
            Object item = items.get(i);
            if (itemClass == null || itemClass.isInstance(item)) {
                out.add(item);
            }
        }
        return out;
    }

    public void addBusinessItem(BusinessItem item) throws MetadataException {
        changeableCheck();
        getMap().addBusinessItemToMapFolder(item, this);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public void removeBusinessItem(BusinessItem item) throws MetadataException {
        changeableCheck();
        getMap().removeBusinessItem(item, this);
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    /** The labels of the folders from the root down to this one, separated by "/". */
    public String getDisplayPath() {
        String label = getLabel() == null ? "" : getLabel();
        // Recurses up the parent chain: a root labelled A with a child labelled B gives "/A/B",
        // and a null label adds an empty segment, as in "/A/".
        return _parent == null ? "/" + label : _parent.getDisplayPath() + "/" + label;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.addAll(_subfolders);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_subfolders, oldObject, newObject);
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // Items come from the map through getItems(null), so every item in the folder is written,
        // whatever its class.
        writeRelatedObjects(getItems(null), thisElement, writingContext, "FolderItems");
        writeRelatedObjects(_subfolders, thisElement, writingContext, "Subfolders");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List items = riHolder.consumeObjects("FolderItems", BusinessItem.class);
        // The read list replaces the subfolder list rather than being merged into it.
        _subfolders = riHolder.consumeObjects("Subfolders", MapFolderImpl.class);
        InformationMapImpl map = getMap();
        if (map != null) {
            map.addMapFolder(this);
            for (int i = 0; i < items.size(); i++) {
                map.addBusinessItemToMapFolder((BusinessItem)items.get(i), this);
            }
        }
        // Restores the parent links, which are not written with the definition.
        for (int i = 0; i < _subfolders.size(); i++) {
            ((MapFolderImpl)_subfolders.get(i))._parent = this;
        }
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        List items = v1_readItemListUnderSubelement(thisElement, readingContext, "FolderItems", new Class[]{BusinessItem.class});
        _subfolders = v1_readItemListUnderSubelement(thisElement, readingContext, "Subfolders", new Class[]{MapFolderImpl.class});
        InformationMapImpl map = getMap();
        if (map != null) {
            map.addMapFolder(this);
            for (int i = 0; i < items.size(); i++) {
                map.addBusinessItemToMapFolder((BusinessItem)items.get(i), this);
            }
        }
        for (int i = 0; i < _subfolders.size(); i++) {
            ((MapFolderImpl)_subfolders.get(i))._parent = this;
        }
    }
}
