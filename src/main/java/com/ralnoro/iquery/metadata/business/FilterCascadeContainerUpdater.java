package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A filter cascade container whose cascades can be replaced.
 */
public interface FilterCascadeContainerUpdater extends FilterCascadeContainer {

    /**
     * Replaces the cascades held with those of the list.
     */
    void setCascades(List cascades);
}
