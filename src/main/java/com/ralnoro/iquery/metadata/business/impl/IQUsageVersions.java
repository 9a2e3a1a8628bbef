package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.util.UsageVersion;

/**
 * The usage versions of the query services' metadata objects: the version kept with a map on
 * the metadata server, compared with the version that this software writes.
 */
public class IQUsageVersions {

    public static final UsageVersion VERSION_ZERO = new UsageVersion(0, 0);
    public static final UsageVersion VERSION_92 = new UsageVersion(9, 2);
    /** The version that this software writes. */
    public static final UsageVersion CURRENT_VERSION = VERSION_92;
    /** Maps of an earlier version must be upgraded before this software changes them. */
    public static final UsageVersion INFOMAP_UPGRADE_VERSION = VERSION_92;

    /**
     * Holds constants and a static helper only; no instances.
     */
    private IQUsageVersions() {}

    /** The later of two versions; a null argument gives the other. */
    public static UsageVersion max(UsageVersion a, UsageVersion b) {
        // Null stands for no version, so any version wins over it.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On equal versions a is returned; two nulls give null.
        return a.compareTo(b) >= 0 ? a : b;
    }
}
