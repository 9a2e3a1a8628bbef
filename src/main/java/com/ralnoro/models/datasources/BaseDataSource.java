/*
 * Describes a data source as a numeric type and a location string, both settable after
 * construction. Equality and hashing use both fields.
 */
package com.ralnoro.models.datasources;

import com.ralnoro.util.Util;

import java.io.Serializable;

/**
 * A data source of a type at a location. Two are equal when type and location are.
 */
public class BaseDataSource implements DataSourceInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private long type;
    private String location;

    public BaseDataSource() {
    }

    public BaseDataSource(long type, String location) {
        this.type = type;
        this.location = location;
    }

    public long getDataSourceType() {
        return type;
    }

    public void setDataSourceType(long type) {
        this.type = type;
    }

    public String getDataSourceLocation() {
        return location;
    }

    public void setDataSourceLocation(String location) {
        this.location = location;
    }

    public boolean equals(Object o) {
        // Accepts any DataSourceInterface and compares through its getters, so a BaseDataSource
        // can equal another implementation that has the same type and location.
        if (!(o instanceof DataSourceInterface)) {
            return false;
        }
        DataSourceInterface other = (DataSourceInterface) o;
        return type == other.getDataSourceType() && Util.equal(location, other.getDataSourceLocation());
    }

    public int hashCode() {
        // The long type is cast to int, which keeps its low 32 bits, and is then XORed with the
        // location's hash. For example, type 2 with a null location hashes to 2.
        return (int) type ^ (location == null ? 0 : location.hashCode());
    }

    public String toString() {
        return String.valueOf(location);
    }
}
