package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class BusinessQueryToFilterItemListAdapter extends AbstractFilterItemListBase {
}
