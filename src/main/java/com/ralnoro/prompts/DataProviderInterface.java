package com.ralnoro.prompts;

/**
 * What dynamic value providers reach their servers, tables, cubes and information maps
 * through; the host hands one in with the prompt context. The lookups themselves are those of
 * {@link com.ralnoro.prompts.valueprovider.dynamic.PromptDataProviderInterface}.
 */
public interface DataProviderInterface {
}
