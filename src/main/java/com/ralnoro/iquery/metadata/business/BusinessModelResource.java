package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A resource that business objects refer to: a data item, or a physical table, column or cube.
 */
public interface BusinessModelResource extends ModelItem {

    /**
     * The Reasons the resource cannot be used.
     */
    List getReasonsUnusable();
}
