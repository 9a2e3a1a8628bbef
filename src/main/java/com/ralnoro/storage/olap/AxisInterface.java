package com.ralnoro.storage.olap;

/** An axis of an OLAP result: a list of tuples over some dimensions. */
public interface AxisInterface {

    /**
     * Axis number as in ResultSetMetadataInterface: 0 for the columns, 1 for the rows, -1 for the
     * slicer.
     */
    public int getAxisNumber() throws OLAPException;

    public int getTupleCount() throws OLAPException;

    /** @return the number of elements of the deepest tuple. */
    public int getMaximumTupleDepth() throws OLAPException;

    /**
     * The index counts from 0. The in-memory Axis gives each of its own tuples this index as its
     * tuple index.
     */
    public TupleInterface getTuple(int index) throws OLAPException;

    /** @return count tuples from the index start; negative values read all. */
    public TupleInterface[] getTuples(int start, int count) throws OLAPException;

    public String[] getDimensionNames() throws OLAPException;

    public String[] getHierarchyNames() throws OLAPException;

    public String[] getUniqueLevelNames() throws OLAPException;

    /** @return the captions of the axis's dimensions. */
    public String[] getAxisHeaders() throws OLAPException;
}
