package com.ralnoro.prompts;

import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;

import java.util.Locale;

/**
 * A dynamic value provider that lists only the values that match a search, in the context of
 * the prompts it depends on.
 */
public interface DynamicListSearchInterface {

    Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext,
            SearchCriteria searchCriteria) throws ValueProviderException;

    /**
     * As above, with index and count added.
     */
    Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext,
            SearchCriteria searchCriteria, int index, int count) throws ValueProviderException;

    /**
     * As above, with the view the values are listed for.
     */
    Object getValues(Locale locale, PromptViewInterface promptView,
            DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria searchCriteria,
            int index, int count) throws ValueProviderException;
}
