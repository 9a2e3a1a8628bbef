package com.ralnoro.expressions.visuals;

import java.util.List;

/**
 * The distinct values of a data source node, which a user can pick and insert into a
 * calculation, read all at once or in sets.
 */
public interface DistinctValuesInterface {

    boolean supportsDistinctValues();

    /** The type of the values. */
    int getDataType();

    /** The length of the values, or 0 when it is not known. */
    int getLength();

    boolean isNullable();

    /** The first set of at most the given number of values. */
    List getDistinctValueSet(int setSize);

    boolean isThereAnotherDistinctValue();

    /** The next set of at most the given number of values. */
    List getNextDistinctValueSet(int setSize);

    /**
     * All values at once, as opposed to the sets of getDistinctValueSet and
     * getNextDistinctValueSet.
     */
    List getDistinctValues();

    /** The text that inserts a value into a calculation. */
    String getInsertValue(Object distinctValue);
}
