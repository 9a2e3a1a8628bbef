package com.ralnoro.dataselectors.filters;

import com.ralnoro.iquery.metadata.business.DataItem;

import java.util.List;

/**
 * Finds the path of tree nodes from the root of an OLAP member tree down to a member.
 */
public interface OLAPMemberTreePathFactoryInterface {

    /**
     * The path nodes run from the root down to the member; each overload finds the member from
     * different data.
     */
    List getTreePathNodeList(DataItem dataItem, String memberName) throws FilterException;

    List getTreePathNodeList(String cubeName, String memberName) throws FilterException;

    List getTreePathNodeList(String memberName) throws FilterException;

    List getTreePathNodeList(FilterItemInterface filterItem, FilterValueInterface filterValue) throws FilterException;

    List getTreePathNodeList(FilterValueInterface filterValue) throws FilterException;
}
