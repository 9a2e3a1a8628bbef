package com.ralnoro.dataselectors.filters;

/**
 * A qualifier of a filter item (a measure that qualifies an OLAP member filter, a member
 * property ...): its label and its native object.
 */
public interface FilterQualifierInterface {

    String getQualifierLabel();

    Object getQualifier();
}
