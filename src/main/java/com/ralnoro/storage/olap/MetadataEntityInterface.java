package com.ralnoro.storage.olap;

/**
 * An entity of the OLAP metadata (cube, dimension, hierarchy, level, member, measure,
 * property): it has a name, a unique name and a label.
 */
public interface MetadataEntityInterface {

    /** @return the name of the entity. */
    public String getName() throws OLAPException;

    /** @return the unique (MDX) name of the entity. */
    public String getUniqueName() throws OLAPException;

    /** @return the caption shown to users. */
    public String getLabel() throws OLAPException;

    /** @return a filter that locates this entity in the metadata. */
    public Filter getFilter() throws OLAPException;
}
