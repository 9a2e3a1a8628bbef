package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * The cascade rules of a query's prompts.
 */
public interface CascadeRuleSet {

    /** The cascade rules. */
    List getRules();
}
