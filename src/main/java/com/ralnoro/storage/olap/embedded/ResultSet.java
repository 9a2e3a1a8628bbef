/*
 * Stores cells and their formatted strings in two growable lists indexed by cell number. The cell
 * count is whichever is larger: the count the axes give, or the number of raw cells written. Reads
 * check their range against that count and return null for cells not yet written. Writes grow the
 * list with nulls as needed and do not check against the count.
 */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

/**
 * An OLAP result held in memory: its axes and its cells, raw and formatted. Cell indexes run
 * from 0 with the column axis varying fastest; an end index of -1 stands for the last cell.
 */
public class ResultSet {

    private ResultSetMetadata resultSetMetadata = new ResultSetMetadata(null);
    private final List cells = new ArrayList();
    private final List formattedCells = new ArrayList();

    public ResultSetMetadata getResultSetMetadata() {
        return resultSetMetadata;
    }

    public void setResultSetMetadata(ResultSetMetadata resultSetMetadata) {
        this.resultSetMetadata = resultSetMetadata;
    }

    public long getCellCount() throws OLAPException {
        // Cells written past the axes' product still count: axes of 2 by 3 tuples give 6, but
        // writing cell 9 raises the count to 10.
        return Math.max(resultSetMetadata.getCellCount(), cells.size());
    }

    public Object[] getCells(long start, long end) throws OLAPException {
        return read(cells, start, end).toArray();
    }

    public String[] getFormattedCells(long start, long end) throws OLAPException {
        List part = read(formattedCells, start, end);
        String[] result = new String[part.size()];
        for (int i = 0; i < result.length; i++) {
            Object cell = part.get(i);
            if (cell == null) {
                // A missing formatted cell falls back to the string form of the raw cell. Because
                // i counts from start, start + i is the same absolute cell.
                Object raw = read(cells, start + i, start + i).get(0);
                cell = raw == null ? null : raw.toString();
            }
            result[i] = (String) cell;
        }
        return result;
    }

    public void setCells(long start, long end, Object[] values) throws OLAPException {
        write(cells, start, end, values);
    }

    public void setFormattedCells(long start, long end, String[] values) throws OLAPException {
        write(formattedCells, start, end, values);
    }

    private List read(List store, long start, long end) throws OLAPException {
        long count = getCellCount();
        // An end of -1 means the last cell; for example, with a count of 6, start 2 and end -1
        // read cells 2 to 5. A start past the last index passes the check and yields an empty
        // list.
        long last = end < 0 ? count - 1 : end;
        if (start < 0 || last >= count) {
            throw new OLAPException("Cells " + start + " to " + end + " are out of 0 to " + (count - 1));
        }
        List result = new ArrayList();
        for (long i = start; i <= last; i++) {
            result.add(i < store.size() ? store.get((int) i) : null);
        }
        return result;
    }

    private void write(List store, long start, long end, Object[] values) throws OLAPException {
        if (start < 0) {
            throw new OLAPException("Negative cell index " + start);
        }
        // With an end of -1 the write covers all the values. Otherwise it stops at end or at the
        // last value, whichever comes first, and any extra values are dropped.
        long last = end < 0 ? start + values.length - 1 : end;
        for (long i = start; i <= last && i - start < values.length; i++) {
            while (store.size() <= i) {
                store.add(null);
            }
            store.set((int) i, values[(int) (i - start)]);
        }
    }
}
