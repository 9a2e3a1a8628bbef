package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * A filter model that offers saved filters to import.
 */
public interface PersistentFilterProviderModelInterface {

    /** The saved filters (PersistentFilterInterface) that can be imported. */
    List getPersistentFilterList();

    /** The logic tree of a saved filter. */
    SimpleFilterLogicTreeInterface getSelectionTree(PersistentFilterInterface filter);
}
