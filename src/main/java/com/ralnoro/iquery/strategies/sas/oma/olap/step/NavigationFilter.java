package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.util.Logger;

/**
 * A navigation step, for the original step manager (same MDX as the current one).
 */
public class NavigationFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.NavigationFilter {

    protected NavigationFilter() {
    }

    /**
     * The step's MDX; null, with the error logged, when it can't be generated: the original
     * step manager then keeps the expression it has.
     */
    public static String getMDXExpression(String currentExpression, DataItemNavigationFilter step) {
        try {
            // The class name must stay on this call. Unqualified, the same arguments resolve to
            // this method, which hides the inherited one, and it would call itself without end.
            return com.ralnoro.iquery.strategies.sas.oma.olapv2.step.NavigationFilter.getMDXExpression(currentExpression, step);
        }
        catch (GenerationException e) {
            // The log entry is under this class; the exception goes no further.
            Logger.error(e.getLocalizedMessage(), NavigationFilter.class);
            return null;
        }
    }
}
