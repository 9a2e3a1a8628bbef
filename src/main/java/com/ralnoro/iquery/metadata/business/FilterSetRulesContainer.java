package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;

/**
 * A model that holds filter sets: the general one and those of the user's session.
 */
public interface FilterSetRulesContainer {

    FilterSet getGeneralFilterSet() throws MetadataException;

    /**
     * The prefilters that the session puts in force for the member, given the prompt values.
     */
    FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember member, List promptValues) throws MetadataException;

    FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember member, List promptValues) throws MetadataException;
}
