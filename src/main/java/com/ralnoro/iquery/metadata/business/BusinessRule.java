package com.ralnoro.iquery.metadata.business;

/**
 * A rule of a business model: governing limits, drill-through, required data sources, joins, cascades.
 */
public interface BusinessRule extends BusinessModelObject {

}
