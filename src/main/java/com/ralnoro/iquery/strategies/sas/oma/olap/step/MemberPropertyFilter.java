package com.ralnoro.iquery.strategies.sas.oma.olap.step;

/**
 * A member property filter, for the original step manager (same MDX as the current one).
 */
public class MemberPropertyFilter extends com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberPropertyFilter {

    /**
     * Adds nothing to the olapv2 member property filter.
     */
    protected MemberPropertyFilter() {
    }
}
