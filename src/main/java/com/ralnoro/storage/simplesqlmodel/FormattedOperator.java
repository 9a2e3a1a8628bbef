/*
 * Defines the fixed set of single SQL operators, each a name plus a pattern whose placeholders
 * format fills with operand pieces. Each constant registers itself under its name in a static
 * table as it is built. forName uses that table to resolve persisted names. readResolve uses it to
 * return the registered constant after Java deserialization, so identity comparisons elsewhere
 * keep holding.
 */
package com.ralnoro.storage.simplesqlmodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An operator given by a pattern of its SQL: "{0}", "{1}" ... stand for the SQL of the operands
 * in order and "{*}" for all operands after the first, separated by commas. The operators are
 * the constants of this class and are compared by identity.
 */
public class FormattedOperator implements OperatorInterface, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must stay above the constants: static fields initialise in text order, and each constant's
     * constructor puts itself into this map, which would still be null if it came after them.
     */
    private static final Map BY_NAME = new HashMap();

    public static final FormattedOperator EQUAL_OPERATOR = new FormattedOperator("EQUAL", "{0} = {1}");
    public static final FormattedOperator NOT_EQUAL_OPERATOR = new FormattedOperator("NOT_EQUAL", "{0} <> {1}");
    public static final FormattedOperator GREATER_THAN_OPERATOR = new FormattedOperator("GREATER_THAN", "{0} > {1}");
    public static final FormattedOperator GREATER_THAN_EQUAL_OPERATOR = new FormattedOperator("GREATER_THAN_EQUAL", "{0} >= {1}");
    public static final FormattedOperator LESS_THAN_OPERATOR = new FormattedOperator("LESS_THAN", "{0} < {1}");
    public static final FormattedOperator LESS_THAN_EQUAL_OPERATOR = new FormattedOperator("LESS_THAN_EQUAL", "{0} <= {1}");
    /** Dates before the start of the given date's day, and so on. */
    public static final FormattedOperator LESS_THAN_DATE_START_OPERATOR = new FormattedOperator("LESS_THAN_DATE_START", "{0} < {1}");
    public static final FormattedOperator GREATER_THAN_EQUAL_DATE_START_OPERATOR = new FormattedOperator("GREATER_THAN_EQUAL_DATE_START", "{0} >= {1}");
    public static final FormattedOperator LESS_THAN_EQUAL_DATE_END_OPERATOR = new FormattedOperator("LESS_THAN_EQUAL_DATE_END", "{0} <= {1}");
    public static final FormattedOperator GREATER_THAN_DATE_END_OPERATOR = new FormattedOperator("GREATER_THAN_DATE_END", "{0} > {1}");
    /** Between, the ends included. */
    public static final FormattedOperator BETWEEN_OPERATOR = new FormattedOperator("BETWEEN", "{0} BETWEEN {1} AND {2}");
    /** Between, the ends left out. */
    public static final FormattedOperator BETWEEN_OPERATOR_EXCLUSIVE = new FormattedOperator("BETWEEN_EXCLUSIVE", "({0} > {1} AND {0} < {2})");
    /** Outside the range, the ends left out of the result. */
    public static final FormattedOperator NOT_BETWEEN_OPERATOR = new FormattedOperator("NOT_BETWEEN", "{0} NOT BETWEEN {1} AND {2}");
    /** Outside the range or on one of its ends. */
    public static final FormattedOperator NOT_BETWEEN_OPERATOR_INCLUSIVE = new FormattedOperator("NOT_BETWEEN_INCLUSIVE", "({0} <= {1} OR {0} >= {2})");
    /**
     * The value piece is joined between '%' wildcards with the SQL || concatenation, so a value x
     * matches any text that contains x.
     */
    public static final FormattedOperator CONTAINS_OPERATOR = new FormattedOperator("CONTAINS", "{0} LIKE '%' || {1} || '%'");
    public static final FormattedOperator LIKE_OPERATOR = new FormattedOperator("LIKE", "{0} LIKE {1}");
    public static final FormattedOperator IN_OPERATOR = new FormattedOperator("IN", "{0} IN ({*})");
    public static final FormattedOperator NOT_IN_OPERATOR = new FormattedOperator("NOT_IN", "{0} NOT IN ({*})");
    public static final FormattedOperator AND_OPERATOR = new FormattedOperator("AND", "({0}) AND ({1})");
    public static final FormattedOperator OR_OPERATOR = new FormattedOperator("OR", "({0}) OR ({1})");

    private final String name;
    private final String pattern;

    protected FormattedOperator(String name, String pattern) {
        this.name = name;
        this.pattern = pattern;
        // A later operator with the same name replaces the earlier one in the table.
        BY_NAME.put(name, this);
    }

    /** The operator of the name, or null. */
    public static FormattedOperator forName(String name) {
        return (FormattedOperator) BY_NAME.get(name);
    }

    public String getName() {
        return name;
    }

    public String getPattern() {
        return pattern;
    }

    public SQLText format(List pieces) {
        SQLText sql = new SQLText();
        int at = 0;
        while (at < pattern.length()) {
            // Trace: with the pattern "{0} BETWEEN {1} AND {2}" and the pieces [a, ?, ?], each
            // pass copies the text before a brace pair and then the piece it names. The result is
            // "a BETWEEN ? AND ?", with the two parameters in that order.
            int open = pattern.indexOf('{', at);
            int close = open < 0 ? -1 : pattern.indexOf('}', open);
            // A '{' with no later '}', or no '{' at all, ends the loop, and the rest of the
            // pattern is copied literally.
            if (close < 0) {
                sql.append(pattern.substring(at));
                break;
            }
            sql.append(pattern.substring(at, open));
            String ref = pattern.substring(open + 1, close);
            if ("*".equals(ref)) {
                // Joins piece 1 onward with ", ". With only piece 0 present, it adds nothing.
                for (int i = 1; i < pieces.size(); i++) {
                    if (i > 1) {
                        sql.append(", ");
                    }
                    sql.append((SQLText) pieces.get(i));
                }
            } else {
                // A reference other than "*" must be a decimal number, or parseInt throws
                // NumberFormatException. An index past the last piece yields the text NULL, so
                // EQUAL given one piece becomes "a = NULL".
                int index = Integer.parseInt(ref);
                sql.append(index < pieces.size() ? (SQLText) pieces.get(index) : new SQLText("NULL"));
            }
            at = close + 1;
        }
        return sql;
    }

    private Object readResolve() throws ObjectStreamException {
        // Deserializing creates a new object; swapping it for the registered constant keeps ==
        // checks, such as those in Expression, true. An unknown name keeps the new object.
        FormattedOperator known = forName(name);
        return known != null ? known : this;
    }

    public String toString() {
        return name;
    }
}
