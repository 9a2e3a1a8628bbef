/*
 * Keeps a tuple's elements in order and records which axis holds it and at what index;
 * Axis.addTuple sets those two values. Elements are added so that each in-memory TupleElement
 * learns its tuple and its index, just as Axis does for tuples.
 */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

/** A tuple held in memory: a list of elements on an axis. */
public class Tuple implements TupleInterface {

    /**
     * The list order is the element position order, and its size is the tuple depth.
     */
    private final List elements = new ArrayList();
    private AxisInterface axis;
    /**
     * Stays 0 until an axis sets it, so a tuple not yet added to an axis reports index 0.
     */
    private int tupleIndex;

    public Tuple() {
    }

    public Tuple(TupleElementInterface[] elements) throws OLAPException {
        for (int i = 0; elements != null && i < elements.length; i++) {
            addElement(elements[i]);
        }
    }

    /** Adds an element at the end of the tuple; an in-memory element learns its place. */
    public void addElement(TupleElementInterface element) throws OLAPException {
        if (element == null) {
            throw new OLAPException("A tuple element is missing.");
        }
        // The index is the size before adding, so the first element gets 0; other implementations
        // are stored unchanged.
        if (element instanceof TupleElement) {
            ((TupleElement) element).setTuple(this);
            ((TupleElement) element).setTupleElementIndex(elements.size());
        }
        elements.add(element);
    }

    public AxisInterface getAxis() {
        return axis;
    }

    public void setAxis(AxisInterface axis) {
        this.axis = axis;
    }

    public int getTupleIndex() {
        return tupleIndex;
    }

    public void setTupleIndex(int tupleIndex) {
        this.tupleIndex = tupleIndex;
    }

    public int getTupleDepth() {
        return elements.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to depth - 1, while getElements
     * clips its range instead.
     */
    public TupleElementInterface getElement(int index) {
        return (TupleElementInterface) elements.get(index);
    }

    public TupleElementInterface[] getElements(int start, int count) {
        List part = Axis.range(elements, start, count);
        return (TupleElementInterface[]) part.toArray(new TupleElementInterface[part.size()]);
    }

    public String toString() {
        return elements.toString();
    }
}
