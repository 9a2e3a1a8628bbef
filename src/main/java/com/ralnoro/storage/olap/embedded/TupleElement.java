/*
 * Holds one element of a tuple on a query axis, with its naming, level, display flags and
 * properties set from outside. Three values are either pinned by their setters or worked out on
 * each call by comparing element names with neighbouring tuples of the same axis through sameLead:
 * whether the element is contextual, and the first and last tuple indexes of its run. Deriving
 * them needs the tuple and its axis to be set first; without them the values fall back to false
 * and 0.
 */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Map;

/**
 * A tuple element held in memory. Whether it is contextual, and the run of tuples it spans,
 * follow from the tuples of its axis unless they are set.
 */
public class TupleElement implements TupleElementInterface {

    private String name;
    private String label;
    private String uniqueLevelName;
    private int levelDepth;
    private TupleElementType type = TupleElementType.MEMBER;
    private TupleInterface tuple;
    /**
     * Position of this element inside its tuple; sameLead compares the elements from 0 through
     * this index.
     */
    private int tupleElementIndex;
    /**
     * A new element covers one tuple until setSpan changes it.
     */
    private int span = 1;
    private int childCount;
    private boolean continued;
    private boolean drilledDown;
    /**
     * Null means not pinned, so isContextual compares with the previous tuple. The setter takes a
     * primitive, so once it is called no setter brings the field back to null.
     */
    private Boolean contextual;
    /**
     * Null until setMinimumCoordinate is called; after that the getter returns this value instead
     * of scanning the axis. The same holds for maximumCoordinate.
     */
    private Integer minimumCoordinate;
    private Integer maximumCoordinate;
    private Map properties;

    public TupleElement() {
    }

    /** @param name the name, also used as the label */
    public TupleElement(String name) {
        this.name = name;
        this.label = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUniqueLevelName() {
        return uniqueLevelName;
    }

    public void setUniqueLevelName(String uniqueLevelName) {
        this.uniqueLevelName = uniqueLevelName;
    }

    public int getLevelDepth() {
        return levelDepth;
    }

    public void setLevelDepth(int levelDepth) {
        this.levelDepth = levelDepth;
    }

    public TupleElementType getType() {
        return type;
    }

    public void setType(TupleElementType type) {
        this.type = type;
    }

    public TupleInterface getTuple() {
        return tuple;
    }

    public void setTuple(TupleInterface tuple) {
        this.tuple = tuple;
    }

    public int getTupleElementIndex() {
        return tupleElementIndex;
    }

    public void setTupleElementIndex(int tupleElementIndex) {
        this.tupleElementIndex = tupleElementIndex;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isContinued() {
        return continued;
    }

    public void setContinued(boolean continued) {
        this.continued = continued;
    }

    public boolean isDrilledDown() {
        return drilledDown;
    }

    public void setDrilledDown(boolean drilledDown) {
        this.drilledDown = drilledDown;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public void setContextual(boolean contextual) {
        this.contextual = Boolean.valueOf(contextual);
    }

    /** @return true when the tuple before this one starts with the same elements up to this one */
    public boolean isContextual() throws OLAPException {
        if (contextual != null) {
            return contextual.booleanValue();
        }
        // The first tuple of an axis has nothing before it, and an element without a tuple or axis
        // cannot look, so both count as not contextual.
        if (tuple == null || tuple.getAxis() == null || tuple.getTupleIndex() == 0) {
            return false;
        }
        // Example: for axis tuples (A,x), (A,y), (B,x), element 0 of the tuple at index 1 checks
        // only index 0 of the tuple before it. A equals A, so it is contextual. Element 1 of the
        // same tuple also compares x with y and is not.
        return sameLead(tuple.getAxis().getTuple(tuple.getTupleIndex() - 1));
    }

    public void setMinimumCoordinate(int coordinate) {
        minimumCoordinate = Integer.valueOf(coordinate);
    }

    public int getMinimumCoordinate() throws OLAPException {
        if (minimumCoordinate != null) {
            return minimumCoordinate.intValue();
        }
        if (tuple == null || tuple.getAxis() == null) {
            return 0;
        }
        int index = tuple.getTupleIndex();
        // Walks back while the previous tuple shares this element and all before it, and ends on
        // the first tuple of the run. With (A,x), (A,y), (B,x), element 0 of the tuple at index 1
        // stops at 0.
        while (index > 0 && sameLead(tuple.getAxis().getTuple(index - 1))) {
            index--;
        }
        return index;
    }

    public void setMaximumCoordinate(int coordinate) {
        maximumCoordinate = Integer.valueOf(coordinate);
    }

    public int getMaximumCoordinate() throws OLAPException {
        if (maximumCoordinate != null) {
            return maximumCoordinate.intValue();
        }
        if (tuple == null || tuple.getAxis() == null) {
            return 0;
        }
        int index = tuple.getTupleIndex();
        int count = tuple.getAxis().getTupleCount();
        // Mirrors the minimum scan going forward, bounded by the tuple count so it never passes
        // the last tuple. In the same example the scan from index 1 stops at 1, because B differs
        // from A.
        while (index + 1 < count && sameLead(tuple.getAxis().getTuple(index + 1))) {
            index++;
        }
        return index;
    }

    /** @return true when the other tuple has the same element names as this tuple up to this element */
    private boolean sameLead(TupleInterface other) throws OLAPException {
        // A tuple too short to have an element at this index cannot share the lead, and the check
        // keeps getElement within the other tuple's depth.
        if (other == null || other.getTupleDepth() <= tupleElementIndex) {
            return false;
        }
        for (int i = 0; i <= tupleElementIndex; i++) {
            String mine = tuple.getElement(i).getName();
            String theirs = other.getElement(i).getName();
            // Null names compare equal to each other and to nothing else.
            if (mine == null ? theirs != null : !mine.equals(theirs)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        // Falls back to the name, and to the text null when both are null, so the result is never
        // a null reference.
        return label != null ? label : String.valueOf(name);
    }
}
