package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;

import java.util.Comparator;

/**
 * Orders physical resources so that containers come before their contents (servers, then
 * libraries, tables, columns...; OLAP schemas, then cubes, dimensions...), the order in which
 * replaced resources must be relinked.
 */
public class PhysicalResourceResolutionTypeComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        // Ranks are 0 to 12 or Integer.MAX_VALUE, all non-negative, so the difference cannot
        // overflow.
        return rank(o1) - rank(o2);
    }

    private static int rank(Object o) {
        ExternalResourceType type = o instanceof PhysicalResource ? ((PhysicalResource)o).getResourceType() : null;
        // Objects that are not resources, or that have no type, sort after all others.
        return type == null ? Integer.MAX_VALUE : type.getOrder();
    }
}
