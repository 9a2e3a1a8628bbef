package com.ralnoro.prompts.valueprovider.dynamic;

/**
 * Names shared by the dynamic value providers, such as their persisted attributes.
 */
public interface DynamicValueProviderConstants {

    /** The attribute that holds the logical server name of a provider. */
    String logicalServerName = "logicalServerName";
}
