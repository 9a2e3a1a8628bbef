package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;

/**
 * A query whose join path can be given explicitly.
 */
public interface ExplicitJoinPathSupport {

    /**
     * The join path given explicitly for the query.
     */
    List getExplicitJoinPath();

    void setExplicitJoinPath(List explicitJoinPath) throws MetadataException;
}
