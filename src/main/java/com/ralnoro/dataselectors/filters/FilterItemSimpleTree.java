package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class FilterItemSimpleTree {
}
