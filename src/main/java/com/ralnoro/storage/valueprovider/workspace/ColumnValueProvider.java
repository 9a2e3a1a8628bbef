package com.ralnoro.storage.valueprovider.workspace;

public class ColumnValueProvider {
}
