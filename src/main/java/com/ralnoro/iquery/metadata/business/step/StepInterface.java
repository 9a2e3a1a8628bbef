package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

/**
 * A step (a filter, a rank, a navigation) applied to a data item or a query, in order.
 */
public interface StepInterface extends ModelItem, PropertyChangeListenee {

    /** Resources of the given type that the step's definition refers to. */
    List getResources(Class resourceClass, int flags);

    /**
     * This is declared here so callers can clone through the interface; CompoundStep uses it to
     * copy its steps.
     */
    Object clone() throws CloneNotSupportedException;
}
