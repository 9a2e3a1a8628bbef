package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * An object that holds filter cascades.
 */
public interface FilterCascadeContainer {

    /** The cascades held; with recursive true, also those of the objects held. */
    List getCascades(boolean recursive);
}
