/*
 * Defines the multi-value operators, each pairing a name with one FormattedOperator constant and a
 * combination word. format applies the inner operator to the first piece paired with each later
 * piece, then joins the comparisons with the combination, giving one comparison per value. Like
 * FormattedOperator's constants, these register themselves by name, for lookup when persisted
 * expressions are read and for restoring identity after deserialization.
 */
package com.ralnoro.storage.simplesqlmodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An operator applied to each of several values: the inner operator compares the first operand
 * with each value, and the comparisons are joined by the combination (AND or OR). For example
 * "name contains any of the prompt's values". The operators are the constants of this class and
 * are compared by identity.
 */
public class MultiValueFormattedOperator implements OperatorInterface, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COMBINATION_AND = "AND";
    public static final String COMBINATION_OR = "OR";

    /**
     * Must stay above the constants, because each constant's constructor registers into it during
     * class initialisation.
     */
    private static final Map BY_NAME = new HashMap();

    public static final MultiValueFormattedOperator EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_EQUAL", FormattedOperator.EQUAL_OPERATOR, COMBINATION_OR);
    /**
     * Not equal to any of the values means every comparison must hold, so they are joined by AND.
     */
    public static final MultiValueFormattedOperator NOT_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_NOT_EQUAL", FormattedOperator.NOT_EQUAL_OPERATOR, COMBINATION_AND);
    public static final MultiValueFormattedOperator GREATER_THAN_OPERATOR = new MultiValueFormattedOperator("MULTI_GREATER_THAN", FormattedOperator.GREATER_THAN_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator GREATER_THAN_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_GREATER_THAN_EQUAL", FormattedOperator.GREATER_THAN_EQUAL_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator LESS_THAN_OPERATOR = new MultiValueFormattedOperator("MULTI_LESS_THAN", FormattedOperator.LESS_THAN_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator LESS_THAN_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_LESS_THAN_EQUAL", FormattedOperator.LESS_THAN_EQUAL_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator CONTAINS_OPERATOR = new MultiValueFormattedOperator("MULTI_CONTAINS", FormattedOperator.CONTAINS_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator LIKE_OPERATOR = new MultiValueFormattedOperator("MULTI_LIKE", FormattedOperator.LIKE_OPERATOR, COMBINATION_OR);
    /**
     * The date constants differ from the ones above only in name and in the FormattedOperator
     * constant each wraps.
     */
    public static final MultiValueFormattedOperator DATE_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_DATE_EQUAL", FormattedOperator.EQUAL_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator DATE_NOT_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_DATE_NOT_EQUAL", FormattedOperator.NOT_EQUAL_OPERATOR, COMBINATION_AND);
    public static final MultiValueFormattedOperator DATE_GREATER_THAN_OPERATOR = new MultiValueFormattedOperator("MULTI_DATE_GREATER_THAN", FormattedOperator.GREATER_THAN_DATE_END_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator DATE_GREATER_THAN_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_DATE_GREATER_THAN_EQUAL", FormattedOperator.GREATER_THAN_EQUAL_DATE_START_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator DATE_LESS_THAN_OPERATOR = new MultiValueFormattedOperator("MULTI_DATE_LESS_THAN", FormattedOperator.LESS_THAN_DATE_START_OPERATOR, COMBINATION_OR);
    public static final MultiValueFormattedOperator DATE_LESS_THAN_EQUAL_OPERATOR = new MultiValueFormattedOperator("MULTI_DATE_LESS_THAN_EQUAL", FormattedOperator.LESS_THAN_EQUAL_DATE_END_OPERATOR, COMBINATION_OR);

    private final String name;
    private final FormattedOperator operator;
    private final String combination;

    protected MultiValueFormattedOperator(String name, FormattedOperator operator, String combination) {
        this.name = name;
        this.operator = operator;
        this.combination = combination;
        BY_NAME.put(name, this);
    }

    /** The operator of the name, or null. */
    public static MultiValueFormattedOperator forName(String name) {
        return (MultiValueFormattedOperator) BY_NAME.get(name);
    }

    public String getName() {
        return name;
    }

    /** The operator applied to each value. */
    public OperatorInterface getOperator() {
        return operator;
    }

    /** How the comparisons are joined: AND or OR. */
    public String getCombination() {
        return combination;
    }

    /** The first piece compared with each of the others; with no values, an OR is false and an AND true. */
    public SQLText format(List pieces) {
        if (pieces.size() < 2) {
            // Any combination other than the AND text gets the false form. An empty piece list is
            // handled the same way.
            return new SQLText(COMBINATION_AND.equals(combination) ? "1 = 1" : "1 = 0");
        }
        SQLText sql = new SQLText("(");
        // Trace: MULTI_CONTAINS with the pieces [name, ?, ?] gives "(name LIKE '%' || ? || '%') OR
        // (name LIKE '%' || ? || '%')", with the two values' parameters in order. The separator ")
        // OR (" closes one comparison and opens the next.
        for (int i = 1; i < pieces.size(); i++) {
            if (i > 1) {
                sql.append(") " + combination + " (");
            }
            List pair = new ArrayList(2);
            // The first piece is appended once per value. SQLText's append copies text and
            // parameters without changing its argument, so any parameters of the first piece come
            // again before each value's parameter.
            pair.add(pieces.get(0));
            pair.add(pieces.get(i));
            // The inner pattern sees exactly two pieces, as {0} and {1}.
            sql.append(operator.format(pair));
        }
        return sql.append(")");
    }

    private Object readResolve() throws ObjectStreamException {
        // Returns the registered constant, so Expression's identity checks still match after
        // deserialization. An unknown name keeps the deserialized object.
        MultiValueFormattedOperator known = forName(name);
        return known != null ? known : this;
    }

    public String toString() {
        return name;
    }
}
