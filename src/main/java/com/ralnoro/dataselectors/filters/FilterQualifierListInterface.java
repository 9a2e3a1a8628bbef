package com.ralnoro.dataselectors.filters;

import java.util.List;

/**
 * The qualifiers that a filter item offers.
 */
public interface FilterQualifierListInterface extends List {

    /** The qualifiers (FilterQualifierInterface) in their order. */
    List getFilterQualifierList();
}
