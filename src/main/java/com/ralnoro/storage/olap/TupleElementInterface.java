package com.ralnoro.storage.olap;

import java.util.Map;

/**
 * An element of a tuple: a member at one position of the axis. An element is contextual
 * when it repeats the element of the tuple before it (its span of tuples goes on).
 */
public interface TupleElementInterface {

    public String getName() throws OLAPException;

    public String getLabel() throws OLAPException;

    public String getUniqueLevelName() throws OLAPException;

    /**
     * Depth of the element's level, where 0 is the top level as in LevelInterface.
     */
    public int getLevelDepth() throws OLAPException;

    public TupleElementType getType() throws OLAPException;

    public TupleInterface getTuple() throws OLAPException;

    public int getTupleElementIndex() throws OLAPException;

    /** @return the number of dimensions the element covers (0 for none). */
    public int getSpan() throws OLAPException;

    public int getChildCount() throws OLAPException;

    /**
     * Take row tuples (A,x), (A,y), (B,x). The A in tuple 1 is contextual, and A's run covers
     * tuples 0 to 1, its minimum and maximum coordinates.
     */
    public boolean isContextual() throws OLAPException;

    public boolean isContinued() throws OLAPException;

    public boolean isDrilledDown() throws OLAPException;

    /** @return the first tuple index of the run of tuples that share this element. */
    public int getMinimumCoordinate() throws OLAPException;

    /** @return the last tuple index of the run of tuples that share this element. */
    public int getMaximumCoordinate() throws OLAPException;

    /** @return the member properties, by name. */
    public Map getProperties() throws OLAPException;
}
