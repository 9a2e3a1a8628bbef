package com.ralnoro.prompts.definitions;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;

/**
 * A prompt definition whose choices come from a value provider.
 */
public interface ValueProviderDefinitionInterface extends PromptDefinitionInterface {

    /**
     * The provider that lists the choices of the prompt.
     */
    ValueProviderInterface getValueProvider();
}
