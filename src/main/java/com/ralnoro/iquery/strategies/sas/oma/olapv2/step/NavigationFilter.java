package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;

/**
 * A navigation step: a drill down on a member (type 4) shows its children, a
 * drill to a level (type 7) shows the level's members; another step shows the
 * member it names.
 */
public class NavigationFilter {

    /** Navigation on a member (drill down or expand). */
    public static final int NAVIGATION_MEMBER = 4;
    /** Navigation to a level. */
    public static final int NAVIGATION_LEVEL = 7;

    protected NavigationFilter() {
    }

    public static String getMDXExpression(String currentExpression, DataItemNavigationFilter step)
            throws GenerationException {
        String name = step.getNavigationName();
        if (name == null || name.length() == 0) {
            // The level name is used only when the navigation name is null or "".
            name = step.getLevelName();
        }
        if (name == null || name.length() == 0) {
            // With neither name, the step leaves the set as it is.
            return currentExpression;
        }
        switch (step.getNavigationFilterType()) {
            case NAVIGATION_MEMBER:
                return "{" + name + ".CHILDREN}";
            case NAVIGATION_LEVEL:
                return "{" + name + ".MEMBERS}";
            default:
                // Any other type, including the ones not named here, gives the single member.
                return "{" + name + "}";
        }
    }
}
