package com.ralnoro.iquery.strategies.sas.oma.olap.step;

/**
 * A member filter, for the original step manager (same MDX as the current one).
 */
public class MemberFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter {

    /**
     * Adds nothing to the olapv2 member filter.
     */
    protected MemberFilter() {
    }
}
