package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * A column of a physical table; as an expression, it stands for its values.
 */
public interface Column extends PhysicalResource, ExpressionInterface {

    /**
     * Cannot throw MetadataException, unlike the other getters here.
     */
    int getExpressionType();

    Table getOwningTable() throws MetadataException;

    String getDbmsName() throws MetadataException;

    int getDbmsType() throws MetadataException;

    int getDbmsLength() throws MetadataException;

    String getSasName() throws MetadataException;

    /** "C" for character, "N" for numeric. */
    String getSasType() throws MetadataException;

    int getSasLength() throws MetadataException;

    String getSasFormat() throws MetadataException;

    /** Every key that holds the column. */
    List getKeys() throws MetadataException;

    /** The keys of the given Key type that hold the column. */
    List getKeys(Class c) throws MetadataException;

    /**
     * Each of these tells whether the column belongs to a key of that kind.
     */
    boolean isUniqueKey() throws MetadataException;

    boolean isPrimaryKey() throws MetadataException;

    boolean isForeignKey() throws MetadataException;

    boolean isIndex() throws MetadataException;
}
