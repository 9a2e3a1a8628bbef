package com.ralnoro.prompts.datatypes.values;

import com.ralnoro.models.OLAPMemberNameInterface;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.Arrays;
import java.util.Collection;

/**
 * Turns prompt values into the persisted values that write them to XML.
 */
public final class ValueUtil {

    private ValueUtil() {
    }

    public static PersistenceInterface getPersistableValue(DataSourceInterface dataSource) {
        // A null data source gives null, not a value holding null.
        return dataSource == null ? null : new DataSourceValue(dataSource);
    }

    /**
     * The persisted value of a text, data source, OLAP member, collection or array of these;
     * an object that is persisted already is returned as it is; null for any other value.
     */
    public static PersistenceInterface getPersistableValue(Object value) {
        // A value that is persisted already is returned unchanged, so it is never wrapped twice.
        if (value instanceof PersistenceInterface) {
            return (PersistenceInterface) value;
        }
        if (value instanceof String) {
            return new StringValue((String) value);
        }
        // The checks run in this order. An object that is both a data source and an OLAP member
        // becomes a DataSourceValue.
        if (value instanceof DataSourceInterface) {
            return new DataSourceValue((DataSourceInterface) value);
        }
        if (value instanceof OLAPMemberNameInterface) {
            return new OLAPMemberNameValue((OLAPMemberNameInterface) value);
        }
        if (value instanceof Collection) {
            return new CollectionValue((Collection) value);
        }
        if (value instanceof Object[]) {
            // Primitive arrays are not Object[], so they fall through to null.
            return new CollectionValue(Arrays.asList((Object[]) value));
        }
        // Null and unknown types (a number, for instance) both give null, so callers must check.
        return null;
    }
}
