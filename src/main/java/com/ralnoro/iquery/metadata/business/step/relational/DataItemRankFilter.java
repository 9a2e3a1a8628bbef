package com.ralnoro.iquery.metadata.business.step.relational;

/**
 * A relational data item's rank filter: the top or bottom n (count, percent or sum) rows by
 * the data item's values. It holds the same settings as the OLAP rank filter and persists
 * under its own element name.
 */
public class DataItemRankFilter extends com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter {

    public DataItemRankFilter() {}

    public DataItemRankFilter(int rankOrder, int value, boolean includeTies) {
        super(rankOrder, value, includeTies);
    }

    /**
     * Only the element name differs from the OLAP rank filter; the superclass writes and reads
     * every setting.
     */
    protected String getDefinitionElementName() {
        return "DataItemRelationalRankFilter";
    }
}
