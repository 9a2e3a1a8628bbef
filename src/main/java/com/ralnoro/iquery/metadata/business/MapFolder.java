package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;

/**
 * A folder of an information map that groups its business items.
 */
public interface MapFolder extends BusinessModelObject {

    /**
     * The folder that holds this one.
     */
    MapFolder getParent();

    /** The sub folders (MapFolder). */
    List getSubfolders();

    /** The items of the folder that are of the class. */
    List getItems(Class itemClass);

    /**
     * Puts the item in this folder.
     */
    void addBusinessItem(BusinessItem item) throws MetadataException;

    /**
     * Takes the item out of this folder.
     */
    void removeBusinessItem(BusinessItem item) throws MetadataException;

    /** The labels of the folders down to this one, joined by slashes. */
    String getDisplayPath();
}
