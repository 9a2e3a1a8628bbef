package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

/**
 * A data item defined by its own expression, not by reference to another data item.
 */
public interface RootDataItem extends DataItem {

    /**
     * Defines the item by this expression.
     */
    void setExpression(ExpressionInterface inputExpr) throws MetadataException;
}
