/*
 * Holds one value of a filter test node in several forms: the native data, its formatted text, the
 * unformatted value, an int data type, the format object it was made with and an optional message
 * format. Equality compares only the data type, the data and the formatted text, so values that
 * differ only in format, unformatted value or message format are equal. Only data, formatted text
 * and unformatted value can be changed after construction.
 */
package com.ralnoro.dataselectors.filters;

/**
 * A value of a filter test node: its native data, formatted text, unformatted value, data
 * type (expression type), the format or class it was made with and a message format to show
 * it with.
 */
public class DefaultFilterValue implements FilterValueInterface {

    public static final String RB_KEY = "DefaultFilterValue.";

    private Object data;
    private String formattedValue;
    private int dataType;
    private Object format;
    private Object unformattedValue;
    private String messageFormat;

    public DefaultFilterValue(Object data, Object formattedValue, int dataType, Object format, Object unformattedValue) {
        this(data, formattedValue, dataType, format, unformattedValue, null);
    }

    public DefaultFilterValue(Object data, Object formattedValue, int dataType, Object format, Object unformattedValue, String messageFormat) {
        this.data = data;
        // Any object is kept as its toString text, so a formatted value of any type becomes a
        // String; null stays null.
        this.formattedValue = formattedValue == null ? null : formattedValue.toString();
        this.dataType = dataType;
        this.format = format;
        this.unformattedValue = unformattedValue;
        this.messageFormat = messageFormat;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }

    public Object getUnformattedValue() {
        return unformattedValue;
    }

    public void setUnformattedValue(Object unformattedValue) {
        this.unformattedValue = unformattedValue;
    }

    public int getDataType() {
        return dataType;
    }

    public Object getFormat() {
        return format;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DefaultFilterValue)) {
            return false;
        }
        DefaultFilterValue v = (DefaultFilterValue) o;
        return dataType == v.dataType && (data == null ? v.data == null : data.equals(v.data))
            && (formattedValue == null ? v.formattedValue == null : formattedValue.equals(v.formattedValue));
    }

    public int hashCode() {
        // Hashes the data alone, or uses the data type when the data is null; values equal under
        // equals share both, so they share the hash.
        return data == null ? dataType : data.hashCode();
    }

    public String toString() {
        // Prefers the formatted text, then the unformatted value, then the data; e.g. null
        // formatted text with unformatted value 42 gives "42", and with all three null the result
        // is "null".
        return formattedValue != null ? formattedValue : String.valueOf(unformattedValue != null ? unformattedValue : data);
    }
}
