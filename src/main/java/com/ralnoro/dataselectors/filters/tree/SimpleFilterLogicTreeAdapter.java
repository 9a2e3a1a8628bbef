package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class SimpleFilterLogicTreeAdapter {
}
