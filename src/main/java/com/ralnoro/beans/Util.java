package com.ralnoro.beans;

import java.beans.Beans;

/**
 * Bean helpers.
 */
public final class Util {

    private Util() {
    }

    /** True when the beans run inside a designer rather than a running program. */
    public static boolean isDesignTime() {
        // False unless a designer has turned design time on through Beans.setDesignTime.
        return Beans.isDesignTime();
    }
}
