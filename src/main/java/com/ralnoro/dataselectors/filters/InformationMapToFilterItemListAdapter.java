package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class InformationMapToFilterItemListAdapter extends AbstractFilterItemListBase {
}
