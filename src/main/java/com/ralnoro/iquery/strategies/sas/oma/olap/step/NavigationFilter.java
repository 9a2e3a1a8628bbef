package com.ralnoro.iquery.strategies.sas.oma.olap.step;

/**
 * A navigation step, for the original step manager (same MDX as the current one).
 */
public class NavigationFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.NavigationFilter {

    protected NavigationFilter() {
    }
}
