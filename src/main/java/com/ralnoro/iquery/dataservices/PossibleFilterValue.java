package com.ralnoro.iquery.dataservices;

/** A value that a data item takes in its data: raw, formatted, and its JDBC type. */
public class PossibleFilterValue {

    private final Object _unformatted;

    private final String _formatted;

    private final int _jdbcType;

    /**
     * unformatted may be null when the column value is null.
     */
    public PossibleFilterValue(Object unformatted, String formatted, int jdbcType) {
        _unformatted = unformatted;
        _formatted = formatted;
        _jdbcType = jdbcType;
    }

    public Object getUnformatted() throws DataServicesException {
        return _unformatted;
    }

    public String getFormatted() throws DataServicesException {
        return _formatted;
    }

    /** @return the java.sql.Types code of the value's column */
    public int getJDBCType() {
        return _jdbcType;
    }

    /**
     * The formatted text, which can be null when it was read with getString.
     */
    public String toString() {
        return _formatted;
    }
}
