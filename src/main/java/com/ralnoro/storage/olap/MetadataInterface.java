package com.ralnoro.storage.olap;

import java.util.Locale;

/**
 * The metadata of an OLAP server: cubes, dimensions, hierarchies, levels, members, measures
 * and properties, selected by a {@link Filter}.
 */
public interface MetadataInterface {

    /** @return the connection (the server session) the metadata is read from. */
    public Object getConnection() throws OLAPException;

    public Locale getLocale() throws OLAPException;

    /**
     * Every getter reads what the filter selects. Filter.reset lets one filter be reused between
     * calls, and clone keeps a copy before it is changed.
     */
    public CubeInterface[] getCubes(Filter filter) throws OLAPException;

    public DimensionInterface[] getDimensions(Filter filter) throws OLAPException;

    public DimensionInterface getDimension(Filter filter) throws OLAPException;

    public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException;

    public HierarchyInterface getHierarchy(Filter filter) throws OLAPException;

    public LevelInterface[] getLevels(Filter filter) throws OLAPException;

    public LevelInterface getLevel(Filter filter) throws OLAPException;

    /** @return count members from the index start; a negative count reads to the end. */
    public MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException;

    /**
     * Measures also make up the dimension of type 2, as described in DimensionInterface.
     */
    public MeasureInterface getMeasure(Filter filter) throws OLAPException;

    public PropertyInterface[] getProperties(Filter filter) throws OLAPException;

    public PropertyInterface getProperty(Filter filter) throws OLAPException;
}
