package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import java.util.List;
import java.util.Locale;

/**
 * An object held by a business model, with an ID, a label and a description, that refers to resources.
 */
public interface BusinessModelObject extends ModelItem, BusinessModelResourceReferencer, NamedObjectInterface {

    void setLabel(String label) throws MetadataException;

    String getDescription();

    String getLabel();

    /** The label in the locale, or the plain label where there is none for it. */
    String getLabel(Locale locale);

    void setDescription(String description) throws MetadataException;

    String getIntraModelID();

    /**
     * Raises InvalidIDException when the ID is not well formed.
     */
    void setIntraModelID(String id) throws InvalidIDException;

    boolean isHidden();

    List getReasonsUnusable();

    boolean isUsableInQuery();

    /** The ID of the object in its model. */
    String getID() throws InvalidIDException;

    /**
     * Every setter of a read-only object refuses with MetadataNotChangeableException.
     */
    boolean isReadOnly();

    boolean isContainedInBusinessModel();

    /** The model that holds the object. */
    BusinessModel getBusinessModel();
}
