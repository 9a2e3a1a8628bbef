package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;

/**
 * A rule naming data sources that a query must use even when no item refers to them.
 */
public interface RequiredDataSources extends BusinessRule {

    /**
     * The data sources that a query must use.
     */
    List getDataSources();

    void setDataSources(List dataSources) throws MetadataException;
}
