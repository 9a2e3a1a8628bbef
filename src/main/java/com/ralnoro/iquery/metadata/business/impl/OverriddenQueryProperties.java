package com.ralnoro.iquery.metadata.business.impl;

/**
 * Query properties that override, for one query, the properties it would otherwise take.
 */
public class OverriddenQueryProperties extends QueryProperties {

    public OverriddenQueryProperties() {}

    /**
     * Only the element name differs; everything else comes from QueryProperties.
     */
    protected String getDefinitionElementName() {
        return "OverriddenQueryProperties";
    }
}
