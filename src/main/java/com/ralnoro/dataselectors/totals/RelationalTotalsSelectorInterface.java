package com.ralnoro.dataselectors.totals;

/**
 * The totals selector model of a relational query: a grand total on the columns only.
 */
public interface RelationalTotalsSelectorInterface extends TotalsSelectorInterface {
}
