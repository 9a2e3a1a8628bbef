package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.PropertyChangeListenee;

/**
 * An item of a model, that others can listen to.
 */
public interface ModelItem extends Base, PropertyChangeListenee {

    /** A short text that names the item in messages and logs. */
    String getIdentityString();

    /** True when the item refers to something that could not be found in the repository. */
    boolean isUnresolved();
}
