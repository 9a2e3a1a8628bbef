package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A rule that says whether the detail rows behind a cube cell may be shown.
 */
public interface DrillThroughToDetail extends BusinessRule {

    /**
     * True when the detail rows behind a cube cell may be shown.
     */
    boolean isDrillThroughAllowed();

    void setDrillThroughAllowed(boolean allowed) throws MetadataException;
}
