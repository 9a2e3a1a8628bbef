/*
 * Describes OLAP member values for the data-type layer. They are reported to SQL as Types.OTHER
 * but used as VARCHAR in expressions. A member is shown by its caption, falling back to its unique
 * name. A copy is a new OLAPMemberName built from the member's unique name, caption and data
 * source.
 */
package com.ralnoro.datatypes;

import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.models.OLAPMemberNameInterface;

import java.sql.Types;
import java.util.Locale;

/**
 * OLAP members, named by their unique names.
 */
public class OLAPMemberNameType implements DataTypeInterface {

    public static final OLAPMemberNameType DEFAULT_INSTANCE = new OLAPMemberNameType();

    public int getSQLType() {
        return Types.OTHER;
    }

    /**
     * Expressions see the value as VARCHAR, although getSQLType reports OTHER.
     */
    public int getExpressionUsage() {
        return Types.VARCHAR;
    }

    public Class getValueClass() {
        return OLAPMemberNameInterface.class;
    }

    /** Shows the member's caption, else its unique name. */
    public String getDisplayString(Object value, Locale locale) {
        if (value instanceof OLAPMemberNameInterface) {
            OLAPMemberNameInterface member = (OLAPMemberNameInterface) value;
            // String.valueOf turns a null unique name into the text "null" rather than failing.
            return member.getCaption() != null ? member.getCaption() : String.valueOf(member.getUniqueName());
        }
        return DataTypeInterface.super.getDisplayString(value, locale);
    }

    public Object copyValue(Object value, Locale locale) {
        if (value instanceof OLAPMemberNameInterface) {
            OLAPMemberNameInterface member = (OLAPMemberNameInterface) value;
            return new OLAPMemberName(member.getUniqueName(), member.getCaption(), member.getDataSource());
        }
        // Anything that is not a member, null included, is returned as it is.
        return value;
    }
}
