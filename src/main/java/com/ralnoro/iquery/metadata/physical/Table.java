package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A physical table, with its columns and keys.
 */
public interface Table extends PhysicalResource {

    /**
     * The name SAS knows the table by; it may differ from getDbmsName.
     */
    String getSasName() throws MetadataException;

    String getDbmsName() throws MetadataException;

    /** The columns, as Column objects. */
    List getColumns() throws MetadataException;

    /** The keys of the given Key type defined on the table. */
    List getKeys(Class c) throws MetadataException;

    /**
     * The schema holding the table; may be null, as it always is for in-memory tables.
     */
    RelationalSchema getOwningSchema() throws MetadataException;
}
