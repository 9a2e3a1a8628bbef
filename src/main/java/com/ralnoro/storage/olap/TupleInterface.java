package com.ralnoro.storage.olap;

/** A tuple of an axis: one element (member) per dimension of the axis. */
public interface TupleInterface {

    public AxisInterface getAxis() throws OLAPException;

    public int getTupleIndex() throws OLAPException;

    public int getTupleDepth() throws OLAPException;

    /**
     * The index runs from 0 to getTupleDepth() - 1.
     */
    public TupleElementInterface getElement(int index) throws OLAPException;

    /** @return count elements from the index start; a negative count reads to the end. */
    public TupleElementInterface[] getElements(int start, int count) throws OLAPException;
}
