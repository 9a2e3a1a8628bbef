package com.ralnoro.iquery.metadata.physical;

/**
 * The primary unique key of a table.
 */
public interface PrimaryKey extends UniqueKey {
}
