package com.ralnoro.iquery.metadata.business.impl;

/**
 * How an OLAP data item is sorted.
 */
public class OlapDataItemSortCriteria extends AbstractModelItem {
}
