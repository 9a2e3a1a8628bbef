package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.timebased.TimeCondition;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A condition of a filter item, made from a bundle key and a native condition object. The
 * bundle holds the label under key + ".txt" and the text that describes a test under
 * key + ".Format.txt" ({0} the item, {1} the values or the first value, {2} the second
 * value). The number of values is the one under key + ".ArgumentCount" if the bundle has it
 * (OLAP member comparisons take a list of members), else it follows the native object: a list
 * for IN, two for BETWEEN, none for a null test, one otherwise.
 */
public class DefaultFilterCondition implements FilterConditionInterface {

    /** The argument count of conditions that take a list of values. */
    public static final int LIST_ARGUMENTS = -1;

    /**
     * Must not be null: equals and hashCode call it.
     */
    private final String key;
    private final Object condition;
    private final boolean negated;
    private Locale locale;
    private String label;
    private String messageFormat;
    private boolean valueListAllowed = true;
    private boolean userValueAllowed = true;

    protected DefaultFilterCondition(String key, Object condition, boolean negated, Locale locale) {
        this.key = key;
        this.condition = condition;
        this.negated = negated;
        setLocale(locale);
    }

    /** The condition of the bundle key for the native object, in the default locale. */
    public static FilterConditionInterface getConditionFromRB(String key, Object condition, boolean negated) {
        return getConditionFromRB(key, condition, negated, null);
    }

    public static FilterConditionInterface getConditionFromRB(String key, Object condition, boolean negated, Locale locale) {
        return new DefaultFilterCondition(key, condition, negated, locale);
    }

    /** The number of values that a native condition object takes. */
    public static int getArgumentCount(Object condition) {
        // A time condition states its own count.
        if (condition instanceof TimeCondition) {
            return ((TimeCondition) condition).getArgumentCount();
        }
        // Matched with isAssignableFrom, so subclasses of these expression classes count as well.
        if (condition instanceof Class) {
            Class c = (Class) condition;
            if (SimpleConditionalExpression_In.class.isAssignableFrom(c)) {
                return LIST_ARGUMENTS;
            }
            if (SimpleConditionalExpression_Between.class.isAssignableFrom(c)) {
                return 2;
            }
            if (SimpleConditionalExpression_TestForNull.class.isAssignableFrom(c)) {
                return 0;
            }
        }
        // Anything else, null included, takes one value.
        return 1;
    }

    public String getKey() {
        return key;
    }

    public Object getCondition() {
        return condition;
    }

    public boolean isConditionObjectNegated() {
        return negated;
    }

    public int getConditionArgumentCount() {
        // The bundle value wins and is trimmed: " -1 " gives LIST_ARGUMENTS. A value that is not a
        // number throws NumberFormatException.
        String count = RB.getOptionalStringResource(key + ".ArgumentCount", locale);
        return count != null ? Integer.parseInt(count.trim()) : getArgumentCount(condition);
    }

    public boolean isValueListAllowed() {
        return valueListAllowed;
    }

    public void setValueListAllowed(boolean allowed) {
        valueListAllowed = allowed;
    }

    public boolean isUserValueAllowed() {
        return userValueAllowed;
    }

    public void setUserValueAllowed(boolean allowed) {
        userValueAllowed = allowed;
    }

    public String getConditionLabel() {
        return label;
    }

    public String getConditionMessageFormat() {
        if (messageFormat == null) {
            // Read once and cached; setConditionMessageFormat replaces it and skips the bundle.
            messageFormat = RB.getStringResource(key + ".Format.txt", locale);
        }
        return messageFormat;
    }

    public void setConditionMessageFormat(String format) {
        messageFormat = format;
    }

    /** The test put into words: the item and the values in the message format. */
    public String format(String item, String values) {
        // MessageFormat rules apply, so an apostrophe in the text must be doubled. "{0} equals
        // {1}" with Region and West gives "Region equals West".
        return MessageFormat.format(getConditionMessageFormat(), item, values);
    }

    public void setLocale(Locale locale) {
        // The label is read at once for the chosen locale.
        this.locale = locale == null ? Locale.getDefault() : locale;
        label = RB.getStringResource(key + ".txt", this.locale);
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DefaultFilterCondition)) {
            return false;
        }
        DefaultFilterCondition c = (DefaultFilterCondition) o;
        // Locale, label and the allow flags take no part in equality.
        return key.equals(c.key) && negated == c.negated
            && (condition == null ? c.condition == null : condition.equals(c.condition));
    }

    public int hashCode() {
        // Uses only fields that equals compares, so equal conditions hash alike.
        return key.hashCode() + (negated ? 1 : 0);
    }

    public String toString() {
        return label;
    }
}
