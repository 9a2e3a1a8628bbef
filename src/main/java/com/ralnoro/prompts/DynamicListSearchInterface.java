package com.ralnoro.prompts;

public interface DynamicListSearchInterface {
}
