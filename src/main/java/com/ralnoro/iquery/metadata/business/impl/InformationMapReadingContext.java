/*
 * Passes the model, and the metadata server when one is given, to ReadingContextV2 and adds no
 * state or behaviour of its own.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.services.information.MetadataServerInterface;

/**
 * Reading context of an information map.
 */
public class InformationMapReadingContext extends ReadingContextV2 {

    public InformationMapReadingContext(AbstractModel model) {
        super(model);
    }

    public InformationMapReadingContext(AbstractModel model, MetadataServerInterface metadataServer) {
        super(model, metadataServer);
    }
}
