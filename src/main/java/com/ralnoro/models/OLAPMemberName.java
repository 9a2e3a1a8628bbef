/*
 * Holds an OLAP member's unique name, caption and data source as mutable fields. Identity rests on
 * the unique name plus the data source, while the caption is only for display. hashCode uses the
 * unique name alone, so members that are equal always share a hash code.
 */
package com.ralnoro.models;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.util.Util;

import java.io.Serializable;

/**
 * An OLAP member: its unique name, caption and data source. Two are equal when their unique
 * names and data sources are.
 */
public class OLAPMemberName implements OLAPMemberNameInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueName;
    private String caption;
    private DataSourceInterface dataSource;

    public OLAPMemberName(String uniqueName, String caption, DataSourceInterface dataSource) {
        this.uniqueName = uniqueName;
        this.caption = caption;
        this.dataSource = dataSource;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public DataSourceInterface getDataSource() {
        return dataSource;
    }

    /**
     * The data source takes part in equals, so setting it changes which members this one equals.
     * hashCode is unaffected.
     */
    public void setDataSource(DataSourceInterface dataSource) {
        this.dataSource = dataSource;
    }

    public boolean equals(Object o) {
        // Only OLAPMemberName and its subclasses can match, so another OLAPMemberNameInterface
        // with the same name and source is never equal to this one.
        if (!(o instanceof OLAPMemberName)) {
            return false;
        }
        OLAPMemberName other = (OLAPMemberName) o;
        return Util.equal(uniqueName, other.uniqueName) && Util.equal(dataSource, other.dataSource);
    }

    public int hashCode() {
        // Members that differ only by data source share this hash code, and equals still tells
        // them apart.
        return uniqueName == null ? 0 : uniqueName.hashCode();
    }

    public String toString() {
        // Shows the caption when it is set, else the unique name. A null unique name prints as the
        // text "null".
        return caption != null ? caption : String.valueOf(uniqueName);
    }
}
