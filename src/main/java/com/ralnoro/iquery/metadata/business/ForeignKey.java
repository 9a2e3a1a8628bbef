package com.ralnoro.iquery.metadata.business;

/**
 * A foreign key of an information map between data source tables.
 */
public interface ForeignKey extends BusinessModelObject {

    /** The unique key that the foreign key refers to. */
    void setUniqueKey(UniqueKey uniqueKey);
}
