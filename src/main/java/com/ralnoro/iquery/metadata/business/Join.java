/*
 * Declares the two table sides of a join, its condition, its current type and the list of types it
 * may take; every setter can throw MetadataException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;

/**
 * A join between two data source tables on a condition.
 */
public interface Join extends BusinessRule, Cloneable {

    /**
     * Redeclared public so that a Join can be copied through the interface, since Object.clone is
     * protected.
     */
    Object clone() throws CloneNotSupportedException;

    DataSourceTable getLeftDataSource();

    void setLeftDataSource(DataSourceTable dataSource) throws MetadataException;

    DataSourceTable getRightDataSource();

    void setRightDataSource(DataSourceTable dataSource) throws MetadataException;

    ConditionalExpression getJoinCondition();

    void setJoinCondition(ConditionalExpression condition) throws MetadataException;

    JoinType getType();

    void setType(JoinType type) throws MetadataException;

    JoinTypeList getAllowedTypes();

    void setAllowedTypes(JoinTypeList types) throws MetadataException;
}
