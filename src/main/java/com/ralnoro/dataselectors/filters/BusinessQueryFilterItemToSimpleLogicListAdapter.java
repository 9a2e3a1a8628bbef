package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class BusinessQueryFilterItemToSimpleLogicListAdapter extends AbstractSimpleLogicListAdapterBase {
}
