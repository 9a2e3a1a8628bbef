package com.ralnoro.prompts;

public interface DynamicValueProviderInterface {
}
