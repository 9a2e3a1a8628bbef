package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A data selection whose result items look through to those of the selection below it.
 */
public interface LookThroughDataSelection extends DataSelection {

    /**
     * The selections below this one.
     */
    List getDescendents();
}
