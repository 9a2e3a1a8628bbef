package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;

/**
 * A level of a hierarchy of a data source cube.
 */
public interface QualifiedLevel extends BusinessModelObject, BusinessModelResource {

    Level getLevel();

    /**
     * The hierarchy that holds the level.
     */
    Hierarchy getOwningHierarchy();
}
