package com.ralnoro.prompts;

public interface DataProviderInterface {
}
