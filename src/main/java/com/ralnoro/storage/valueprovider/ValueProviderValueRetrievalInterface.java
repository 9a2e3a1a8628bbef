package com.ralnoro.storage.valueprovider;

public interface ValueProviderValueRetrievalInterface {
}
