/*
 * Holds an axis of a result in memory as an ordered list of tuples, added one by one so that each
 * in-memory Tuple learns its axis and its index. Names for the axis's dimensions, hierarchies,
 * levels and headers may be set. Unset names are derived from the tuples, and unset hierarchy
 * names and headers fall back to the dimension names. The static range helper clips a start and a
 * count to a list, and ResultSetMetadata and Tuple use it for their paged getters.
 */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

/** An axis held in memory: its number, the names of its dimensions and its tuples. */
public class Axis implements AxisInterface {

    private final int axisNumber;
    private String[] dimensionNames;
    private String[] hierarchyNames;
    private String[] uniqueLevelNames;
    private String[] axisHeaders;
    /**
     * Tuples are kept in the order they were added, and a tuple's position here is the index that
     * addTuple gave it.
     */
    private final List tuples = new ArrayList();

    public Axis(int axisNumber) {
        this.axisNumber = axisNumber;
    }

    public Axis(int axisNumber, String[] dimensionNames, TupleInterface[] tuples) throws OLAPException {
        this.axisNumber = axisNumber;
        this.dimensionNames = dimensionNames;
        for (int i = 0; tuples != null && i < tuples.length; i++) {
            addTuple(tuples[i]);
        }
    }

    /** Adds a tuple at the end of the axis; an in-memory tuple learns its place. */
    public void addTuple(TupleInterface tuple) throws OLAPException {
        if (tuple == null) {
            throw new OLAPException("A tuple is missing.");
        }
        // Only in-memory tuples get their axis and index set; other TupleInterface implementations
        // are stored unchanged. The index is the size before adding, so the first tuple gets 0.
        if (tuple instanceof Tuple) {
            ((Tuple) tuple).setAxis(this);
            ((Tuple) tuple).setTupleIndex(tuples.size());
        }
        tuples.add(tuple);
    }

    public int getAxisNumber() {
        return axisNumber;
    }

    public int getTupleCount() {
        return tuples.size();
    }

    /**
     * The deepest tuple sets the length of the derived name arrays, so an empty axis gives 0
     * names.
     */
    public int getMaximumTupleDepth() throws OLAPException {
        int depth = 0;
        for (int i = 0; i < tuples.size(); i++) {
            depth = Math.max(depth, ((TupleInterface) tuples.get(i)).getTupleDepth());
        }
        return depth;
    }

    public TupleInterface getTuple(int index) {
        return (TupleInterface) tuples.get(index);
    }

    public TupleInterface[] getTuples(int start, int count) {
        List part = range(tuples, start, count);
        return (TupleInterface[]) part.toArray(new TupleInterface[part.size()]);
    }

    /** @return the dimension names; unset, one name a position of the deepest tuple */
    public String[] getDimensionNames() throws OLAPException {
        // For example, if the deepest tuple has 3 elements, the names are Dimension1, Dimension2
        // and Dimension3.
        return dimensionNames != null ? dimensionNames : positions("Dimension");
    }

    public void setDimensionNames(String[] dimensionNames) {
        this.dimensionNames = dimensionNames;
    }

    public String[] getHierarchyNames() throws OLAPException {
        return hierarchyNames != null ? hierarchyNames : getDimensionNames();
    }

    public void setHierarchyNames(String[] hierarchyNames) {
        this.hierarchyNames = hierarchyNames;
    }

    /** @return the level names; unset, those of the first tuple's elements */
    public String[] getUniqueLevelNames() throws OLAPException {
        if (uniqueLevelNames != null) {
            return uniqueLevelNames;
        }
        // The array is sized by the deepest tuple but filled only from the first tuple, so
        // positions past the first tuple's depth stay null.
        String[] names = new String[getMaximumTupleDepth()];
        if (!tuples.isEmpty()) {
            TupleInterface first = getTuple(0);
            for (int i = 0; i < first.getTupleDepth(); i++) {
                names[i] = first.getElement(i).getUniqueLevelName();
            }
        }
        return names;
    }

    public void setUniqueLevelNames(String[] uniqueLevelNames) {
        this.uniqueLevelNames = uniqueLevelNames;
    }

    public String[] getAxisHeaders() throws OLAPException {
        return axisHeaders != null ? axisHeaders : getDimensionNames();
    }

    public void setAxisHeaders(String[] axisHeaders) {
        this.axisHeaders = axisHeaders;
    }

    private String[] positions(String prefix) throws OLAPException {
        String[] names = new String[getMaximumTupleDepth()];
        for (int i = 0; i < names.length; i++) {
            names[i] = prefix + (i + 1);
        }
        return names;
    }

    /** @return count items from start; a negative start reads from 0, a negative count to the end */
    static List range(List items, int start, int count) {
        // Example: with 5 items, start 3 and count 4 give from 3 and to min(5, 7) = 5, which
        // returns items 3 and 4. A start of 9 is clipped to 5, which gives an empty list. The
        // result is a copy, so callers' changes do not reach the backing list.
        int from = Math.max(0, Math.min(start, items.size()));
        int to = count < 0 ? items.size() : Math.min(items.size(), from + count);
        return new ArrayList(items.subList(from, to));
    }
}
