package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.ReadFactoryV2;

/**
 * Creates model items from the element names of the V1 form of a model. The V1 item elements
 * carry the same names as the V2 object elements, so creation is handed to ReadFactoryV2.
 */
public class ModelItemReadFactory {

    /**
     * The single instance is created when the class loads, so every caller shares it.
     */
    private static final ModelItemReadFactory INSTANCE = new ModelItemReadFactory();

    private ModelItemReadFactory() {}

    public static ModelItemReadFactory getInstance() {
        return INSTANCE;
    }

    /** A new, empty item for the element name; MetadataException for a name that is no item. */
    public AbstractModelItem newItem(String elementName) throws MetadataException {
        AbstractBase out = ReadFactoryV2.getInstance().newObject(elementName);
        // instanceof is false for null as well, so a null result and an object that is no model
        // item both end in MetadataException.
        if (!(out instanceof AbstractModelItem)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ModelItemReadFactory.UnknownElement.fmt.txt",
                new Object[]{elementName}));
        }
        return (AbstractModelItem)out;
    }
}
