package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * An item of a cube (dimension, hierarchy, level, measure); as an expression, it stands for
 * its members or values.
 */
public interface OlapItem extends PhysicalResource, ExpressionInterface {

    String getUniqueName() throws MetadataException;

    String getCubeName() throws MetadataException;

    String getDimensionName() throws MetadataException;

    Dimension getOwningDimension() throws MetadataException;

    boolean isInMeasureDimension() throws MetadataException;

    /**
     * Cannot throw MetadataException, unlike the other getters here.
     */
    int getExpressionType();
}
