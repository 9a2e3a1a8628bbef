package com.ralnoro.storage.valueprovider;

public interface AllowUserValuesInterface {
}
