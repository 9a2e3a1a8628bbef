package com.ralnoro.iquery.metadata.business.impl;

/**
 * Properties of a query: options that its generation and execution use.
 */
public class QueryProperties extends AbstractModelItem {
}
