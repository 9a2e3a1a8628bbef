package com.ralnoro.iquery.metadata.business.step.relational;

/**
 * A relational data item's rank filter: top or bottom n.
 */
public class DataItemRankFilter extends com.ralnoro.iquery.metadata.business.impl.AbstractModelItem implements com.ralnoro.iquery.metadata.business.step.StepInterface {
}
