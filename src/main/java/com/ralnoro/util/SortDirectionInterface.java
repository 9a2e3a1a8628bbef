package com.ralnoro.util;

/**
 * Sort directions, as the selectors pass them: 0 ascending, 1 descending.
 */
public interface SortDirectionInterface {

    int ASCENDING = 0;
    int DESCENDING = 1;
}
