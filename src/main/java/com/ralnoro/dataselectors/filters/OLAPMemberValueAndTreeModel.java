package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class OLAPMemberValueAndTreeModel extends OLAPMemberTreeModel {
}
