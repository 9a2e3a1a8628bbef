package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * The compute (workspace) server and the libraries it reaches.
 */
public interface SASWorkspaceServer extends RelationalServer {

    /**
     * The libraries this compute server reaches, as a raw list.
     */
    List getSasLibraries() throws MetadataException;
}
