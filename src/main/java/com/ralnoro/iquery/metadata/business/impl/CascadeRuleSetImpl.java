/*
 * Collects cascade rules in the order they are added; each getRules call returns a copy, so
 * changing the returned list leaves this set unchanged.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadeRuleSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cascade rules of a query (and of its subqueries).
 */
public class CascadeRuleSetImpl implements CascadeRuleSet {

    private final List _rules = new ArrayList();

    public List getRules() {
        return new ArrayList(_rules);
    }

    public void addAllCascadeRules(Collection rules) {
        if (rules != null) {
            _rules.addAll(rules);
        }
    }
}
