package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A business item of a model: a data item, a filter or a prompt.
 */
public interface BusinessItem extends BusinessModelObject {

    EntityInterface getExtendedAttributes();

    void setExtendedAttributes(EntityInterface attributes) throws MetadataException;

    /**
     * Hides or shows the item; isHidden reads the setting back.
     */
    void setIsHidden(boolean hidden);
}
