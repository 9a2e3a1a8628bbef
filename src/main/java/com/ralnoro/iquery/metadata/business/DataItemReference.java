package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.serverprop.Function;

/**
 * A data item that refers to a data item of a parent model and may override its settings.
 */
public interface DataItemReference extends DataItem {

    /**
     * The parent model's item that this one refers to and may override.
     */
    DataItem getBaseDataItem();

    boolean isAggregationTypeModified();

    /**
     * Asks about one aggregation, while DataItem lists the supported ones.
     */
    boolean isAggregationTypeSupported(Function aggregationType);

    boolean isEquivalentToParent();

    void resetFormat() throws MetadataException;
}
