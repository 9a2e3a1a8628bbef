package com.ralnoro.storage.olap;

/** Describes the axes of an OLAP result. Axis 0 holds the columns, 1 the rows, -1 the slicer. */
public interface ResultSetMetadataInterface {

    /** @return count axes from the index start; a negative count reads to the end. */
    public AxisInterface[] getAxes(int start, int count) throws OLAPException;

    /** @return the axis with the given number (0 columns, 1 rows, -1 slicer) */
    public AxisInterface getAxis(int axisNumber) throws OLAPException;

    /** @return count tuples of an axis from the index start; a negative count reads to the end. */
    public TupleInterface[] getTuples(int axis, int start, int count) throws OLAPException;

    /** @return count elements of one tuple of an axis, from the element index start. */
    public TupleElementInterface[] getElements(int axis, int tuple, int start, int count) throws OLAPException;
}
