package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * A member of a level, as read from the OLAP server.
 */
public interface Member extends ExpressionInterface {

    /**
     * Not a PhysicalResource, so a member has no parent or child resources.
     */
    String getMemberName() throws MetadataException;

    /**
     * Cannot throw MetadataException, unlike the other getters here.
     */
    int getExpressionType();

    int getChildrenCardinality() throws MetadataException;

    List getChildrenMembers() throws MetadataException;
}
