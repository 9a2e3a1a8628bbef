package com.ralnoro.storage.valueprovider;

public class ValueType {
}
