package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A constant date, time or timestamp. The value is a Java date; an explicit double (the server's
 * number that the value came from) may be kept beside it so that the exact number survives.
 */
public abstract class AbstractTimeValueExpression extends AbstractExpression implements ConstantExpressionInterface {

    /** Event fired when the value changes. */
    public static final String EVENT_VALUE_CHANGED = "Value changed";

    private Date _value;

    /**
     * Part of equals but not of hashCode. That stays consistent, because equal objects have equal
     * dates.
     */
    private Double _explicitDoubleValue;

    protected AbstractTimeValueExpression() {
    }

    protected AbstractTimeValueExpression(Date value) {
        _value = value;
    }

    /** Makes the time value for a date, time (5) or timestamp (6) type; any other type is a date. */
    public static AbstractTimeValueExpression newValue(Date value, int expressionType) {
        // Type 5 makes a time and 6 a timestamp. Every other type, including unknown ones, makes a
        // date.
        switch (expressionType) {
        case 5:
            return new TimeValueExpression(value);
        case 6:
            return new TimestampValueExpression(value);
        default:
            return new DateValueExpression(value);
        }
    }

    public Date getValue() {
        return _value;
    }

    public void setValue(Date value) {
        _value = value;
        fireChangeEvent(EVENT_VALUE_CHANGED);
    }

    public Double getExplicitDoubleValue() {
        return _explicitDoubleValue;
    }

    public void setExplicitDoubleValue(Double value) {
        _explicitDoubleValue = value;
    }

    /** The pattern of the server's literal, in a US locale. */
    protected abstract String getLiteralPattern();

    /** The suffix of the server's literal: d, t or dt. */
    protected abstract String getLiteralSuffix();

    /**
     * The text of the value in generated code, as a literal such as '01JAN2004'd.
     */
    public String generateQueryText(DataSelection dataSelection, ConnectionType connectionType) throws MetadataException {
        if (_value == null) {
            // A null value generates the text "." rather than a quoted literal.
            return ".";
        }
        // A new format per call, with US month names whatever the default locale. The default time
        // zone still applies.
        SimpleDateFormat format = new SimpleDateFormat(getLiteralPattern(), Locale.US);
        // Example: a pattern that gives 01Jan2004 yields '01JAN2004'd for a date, since the text
        // is upper-cased and the subclass suffix is added.
        return "'" + format.format(_value).toUpperCase(Locale.US) + "'" + getLiteralSuffix();
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Exact class comparison, so a date and a timestamp holding the same Date are not equal.
        if (obj == null || obj.getClass() != getClass()) return false;
        AbstractTimeValueExpression other = (AbstractTimeValueExpression) obj;
        return (_value == null ? other._value == null : _value.equals(other._value))
                && (_explicitDoubleValue == null ? other._explicitDoubleValue == null
                        : _explicitDoubleValue.equals(other._explicitDoubleValue));
    }

    public int hashCode() {
        return _value == null ? 0 : _value.hashCode();
    }

    public String toString() {
        // A null value shows as empty text here, but as "." in generated query text.
        if (_value == null) return "";
        return new SimpleDateFormat(getLiteralPattern(), Locale.US).format(_value).toUpperCase(Locale.US);
    }

    public String getIdentityString() {
        return toString();
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        if (_value != null) {
            // Stored as epoch milliseconds, so the saved value does not depend on time zone or
            // locale.
            setAttr(thisElement, "timestamp", Long.toString(_value.getTime()));
        }
        if (_explicitDoubleValue != null) {
            // Double.toString output parses back with Double.valueOf to the same double.
            setAttr(thisElement, "explicitDoubleValue", _explicitDoubleValue.toString());
        }
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String time = attrsProvider.consumeAttr("timestamp");
        // A non-numeric timestamp throws NumberFormatException, which is not turned into a
        // SAXException.
        _value = (time == null) ? null : new Date(Long.parseLong(time));
        String dbl = attrsProvider.consumeAttr("explicitDoubleValue");
        _explicitDoubleValue = (dbl == null) ? null : Double.valueOf(dbl);
    }

}
