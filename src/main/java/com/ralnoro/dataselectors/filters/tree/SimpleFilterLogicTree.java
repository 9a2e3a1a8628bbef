package com.ralnoro.dataselectors.filters.tree;

/**
 * TODO
 */
public class SimpleFilterLogicTree extends com.ralnoro.dataselectors.filters.DefaultFilterLogicTree implements com.ralnoro.dataselectors.filters.SimpleFilterLogicTreeInterface {
}
