package com.ralnoro.prompts;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;

import java.util.Collection;
import java.util.Locale;

/**
 * A value provider whose values depend on the values of other prompts (its dependent prompts),
 * given through a {@link DynamicPromptValueContextInterface}.
 */
public interface DynamicValueProviderInterface extends ValueProviderInterface {

    /** The prompt definitions (or their names) whose values this provider's values depend on. */
    Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
            throws com.ralnoro.storage.valueprovider.ValueProviderException;
}
