package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;

/**
 * Works out the joins that connect the data sources a query uses.
 */
public interface JoinPathGenerator {

    /** The joins (Join) that connect the data sources, in order. */
    List generateJoinPath() throws MetadataException;

    /** The data sources to be joined, each once. */
    List getUniqueDataSources();
}
