package com.ralnoro.storage.valueprovider;

import java.util.Locale;

/**
 * A value provider that lists only the values that match a search.
 */
public interface ListSearchInterface {

    Object getValues(Locale locale, SearchCriteria searchCriteria) throws ValueProviderException;

    /**
     * Index and count select a page of the matching values.
     */
    Object getValues(Locale locale, SearchCriteria searchCriteria, int index, int count) throws ValueProviderException;
}
