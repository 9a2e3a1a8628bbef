/*
 * Orders members so those on shallower levels come first, comparing the depths of their levels; a
 * member with no level, or whose level lookup fails, counts as depth 0.
 */
package com.ralnoro.storage.olap;

import java.util.Comparator;

/** Orders members by the depth of their level, top level first. */
public class MemberLevelComparator implements Comparator {

    public static final MemberLevelComparator defaultInstance = new MemberLevelComparator();

    public int compare(Object o1, Object o2) {
        return depth((MemberInterface) o1) - depth((MemberInterface) o2);
    }

    private static int depth(MemberInterface member) {
        try {
            return member.getLevel() == null ? 0 : member.getLevel().getDepth();
        }
        catch (OLAPException ex) {
            return 0;
        }
    }
}
