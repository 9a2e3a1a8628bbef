package com.ralnoro.dataselectors.filters;

/**
 * TODO
 */
public class OLAPLevelMemberTreeModel extends OLAPMemberTreeModel {
}
