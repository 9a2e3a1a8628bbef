package com.ralnoro.prompts;

public interface ViewQueryCacheInterface {
}
