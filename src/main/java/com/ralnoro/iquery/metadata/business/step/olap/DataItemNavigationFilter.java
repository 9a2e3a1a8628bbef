package com.ralnoro.iquery.metadata.business.step.olap;

/**
 * A data item's navigation step: drill, expand, collapse.
 */
public class DataItemNavigationFilter extends BaseFilter {
}
