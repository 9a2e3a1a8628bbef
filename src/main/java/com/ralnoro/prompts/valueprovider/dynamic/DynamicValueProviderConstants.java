package com.ralnoro.prompts.valueprovider.dynamic;

public interface DynamicValueProviderConstants {
}
