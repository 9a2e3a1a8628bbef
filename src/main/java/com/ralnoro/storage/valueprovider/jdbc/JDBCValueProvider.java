package com.ralnoro.storage.valueprovider.jdbc;

public class JDBCValueProvider {
}
