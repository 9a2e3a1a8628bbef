package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;

/**
 * A filter that joins two filters with AND or OR, and may negate the result.
 */
public interface CompoundFilter extends FilterItem {

    FilterItem getLeftFilter();

    void setLeftFilter(FilterItem filter);

    FilterItem getRightFilter();

    void setRightFilter(FilterItem filter);

    ConditionalRelationType getRelationType();

    /**
     * AND or OR between the left and right filters.
     */
    void setRelationType(ConditionalRelationType relationType);

    /**
     * The negation applies to the joined result, not to either side alone.
     */
    boolean isNegated();

    void setIsNegated(boolean negated);
}
