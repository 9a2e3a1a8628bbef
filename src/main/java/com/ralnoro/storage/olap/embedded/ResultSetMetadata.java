/*
 * Holds a fixed array of axes, finds an axis by its number and passes tuple and element reads on
 * to that axis.
 */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Arrays;
import java.util.List;

/** The axes of an in-memory OLAP result. */
public class ResultSetMetadata implements ResultSetMetadataInterface {

    private final AxisInterface[] axes;

    public ResultSetMetadata(AxisInterface[] axes) {
        // A null array becomes an empty one so that the loops below still run; with no axes the
        // cell count is 1.
        this.axes = axes == null ? new AxisInterface[0] : axes;
    }

    public AxisInterface[] getAxes(int start, int count) {
        List part = Axis.range(Arrays.asList(axes), start, count);
        return (AxisInterface[]) part.toArray(new AxisInterface[part.size()]);
    }

    /** @return the axis with the given number */
    public AxisInterface getAxis(int axisNumber) throws OLAPException {
        // Matches on the number each axis reports, not on its array position, so the slicer (-1)
        // can sit anywhere; if two axes share a number, the first one wins.
        for (int i = 0; i < axes.length; i++) {
            if (axes[i].getAxisNumber() == axisNumber) {
                return axes[i];
            }
        }
        throw new OLAPException("No axis " + axisNumber);
    }

    public TupleInterface[] getTuples(int axis, int start, int count) throws OLAPException {
        return getAxis(axis).getTuples(start, count);
    }

    public TupleElementInterface[] getElements(int axis, int tuple, int start, int count) throws OLAPException {
        return getAxis(axis).getTuple(tuple).getElements(start, count);
    }

    /** @return the number of cells: the product of the tuple counts of the axes 0 and up */
    public long getCellCount() throws OLAPException {
        // Axes with negative numbers, such as the slicer, are skipped: columns with 4 tuples, rows
        // with 3 and a slicer give 12. With no axis counted the result is 1, and an axis with no
        // tuples makes it 0.
        long count = 1;
        boolean any = false;
        for (int i = 0; i < axes.length; i++) {
            if (axes[i].getAxisNumber() >= 0) {
                count *= axes[i].getTupleCount();
                any = true;
            }
        }
        return any ? count : 1;
    }
}
