package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class DefaultFilterableItem implements FilterableItemInterface {
}
