package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class DefaultFilterItem implements FilterItemInterface {
}
