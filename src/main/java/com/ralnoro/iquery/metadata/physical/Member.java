package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A member of a level, as read from the OLAP server.
 */
public interface Member {

    String getMemberName() throws MetadataException;

    int getExpressionType();

    int getChildrenCardinality() throws MetadataException;

    List getChildrenMembers() throws MetadataException;
}
