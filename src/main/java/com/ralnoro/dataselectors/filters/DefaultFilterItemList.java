package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class DefaultFilterItemList extends AbstractFilterItemListBase {
}
