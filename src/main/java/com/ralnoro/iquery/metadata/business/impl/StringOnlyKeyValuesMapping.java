package com.ralnoro.iquery.metadata.business.impl;

/**
 * A persisted mapping of string keys to string values.
 */
public class StringOnlyKeyValuesMapping extends AbstractModelItem {
}
