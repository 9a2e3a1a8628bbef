/*
 * Builds, reads and writes a small expression language. Its trees are made of Primitive leaves
 * (variables, numbers, the missing value) and Expression nodes (a binary operator, or a
 * parenthesis with one operand). Builder makes these nodes directly. Parser makes the same classes
 * from text by recursive descent, from parseOr through parseAnd and parseComparison down to
 * parsePrimary. getExpressionString writes a tree back as text, adding parentheses where
 * precedence needs them. Util walks a tree to collect its variables and their levels. Operators
 * are compared by reference, so only the constants of this class count as AND, OR or PAREN.
 */
package com.ralnoro.rpf.expr;

import com.ralnoro.rpf.data.Level;
import com.ralnoro.rpf.exception.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands out the expression builder and utilities, and reads expressions from their text.
 * <p>
 * The text of an expression: operands joined by operators with a space on each side, as in
 * <code>$Sales{[Time].[Time].[Year]} &gt;= 10 &amp;&amp; $Sales &lt;= 20</code>; a variable is
 * <code>$name</code> (or <code>$"any name"</code>) with its levels in braces, a number is
 * written plainly, the missing value is <code>.</code>, and parentheses group. || binds
 * loosest, then &amp;&amp;, then the comparisons.
 */
public final class ExpressionBuilderFactory {

    /**
     * The order matters twice. parseComparison tries these in turn by prefix, so ">=" and "<="
     * must come before ">" and "<", or ">=" would be taken as ">" followed by a bad operand. The
     * Builder methods also pick their operator by index.
     */
    private static final String[] COMPARISONS = {"==", "!=", ">=", "<=", ">", "<"};
    private static final String AND = "&&";
    private static final String OR = "||";
    /**
     * Marks a parenthesis node, whose only operand is the left one.
     */
    private static final String PAREN = "(";

    /**
     * Stateless shared instances, handed out by the two getters.
     */
    private static final ExpressionBuilderInterface builder = new Builder();
    private static final ExpressionUtilInterface util = new Util();

    private ExpressionBuilderFactory() {
    }

    public static ExpressionBuilderInterface getExpressionBuilder() {
        return builder;
    }

    public static ExpressionUtilInterface getExpressionUtil() {
        return util;
    }

    /**
     * Reads an expression from its text.
     * @throws ParseException when the text is no expression
     */
    public static ExpressionInterface createExpression(String text) throws ParseException {
        // A null text fails at position 0 instead of with a NullPointerException.
        if (text == null) {
            throw new ParseException("No expression", 0);
        }
        Parser parser = new Parser(text);
        ExpressionElementInterface element = parser.parseOr();
        // After the longest expression has been read, only whitespace may remain: "1 == 2 3" fails
        // with "Unexpected text" at the "3".
        parser.skipSpaces();
        if (parser.pos < text.length()) {
            throw new ParseException("Unexpected text", parser.pos);
        }
        // A bare operand such as "$x" or "5" parses to a Primitive and is rejected here; "(5)" is
        // accepted because a parenthesis is an Expression.
        if (!(element instanceof ExpressionInterface)) {
            throw new ParseException("Not an expression", 0);
        }
        return (ExpressionInterface) element;
    }

    /** A variable, number or the missing value. */
    private static final class Primitive implements PrimitiveInterface {
        private final int type;
        private final String name;
        private final Double number;
        private final List levels;

        Primitive(int type, String name, Double number, List levels) {
            this.type = type;
            this.name = name;
            this.number = number;
            // Keeps an unmodifiable copy, so later changes to the caller's list do not show; null
            // becomes the empty list.
            this.levels = levels == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(new ArrayList(levels));
        }

        public int getType() {
            return type;
        }

        public boolean hasChildren() {
            return false;
        }

        public String getName() {
            return name;
        }

        public Double getNumber() {
            return number;
        }

        public List getLevels() {
            return levels;
        }

        public String getExpressionString() throws SerializationException {
            if (type == TYPE_MISSING) {
                return ".";
            }
            if (type == TYPE_NUMBER) {
                // NaN and infinities have no text form, since the reader accepts only digits,
                // signs, points and exponents.
                double d = number.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    throw new SerializationException("Cannot write the number " + d);
                }
                // Whole numbers under 1e15 drop the fraction, so 10.0 gives "10", while 2.5 gives
                // "2.5" and 1e20 gives "1.0E20".
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
            }
            if (name == null || name.length() == 0) {
                throw new SerializationException("A variable has no name");
            }
            StringBuffer sb = new StringBuffer("$");
            // A plain identifier is written bare; any other name is quoted with inner quotes
            // doubled, so my "x" becomes $"my ""x""", which readName turns back into the same
            // name.
            if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                sb.append(name);
            } else {
                sb.append('"').append(name.replace("\"", "\"\"")).append('"');
            }
            // Levels go in braces, separated by commas, in Level.toString form, which is the
            // layout parsePrimary reads.
            if (!levels.isEmpty()) {
                sb.append('{');
                for (int i = 0; i < levels.size(); i++) {
                    Level level = (Level) levels.get(i);
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(level.toString());
                }
                sb.append('}');
            }
            return sb.toString();
        }

        public String toString() {
            try {
                return getExpressionString();
            } catch (SerializationException e) {
                // Falls back to the name, or "null", when the element has no text form.
                return String.valueOf(name);
            }
        }
    }

    /** An operator over its operands. */
    private static final class Expression implements ExpressionInterface {
        private final String operator;
        private final ExpressionElementInterface left;
        private final ExpressionElementInterface right;

        Expression(String operator, ExpressionElementInterface left, ExpressionElementInterface right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        public int getType() {
            return TYPE_EXPRESSION;
        }

        public boolean hasChildren() {
            return true;
        }

        public String getOperator() {
            return operator;
        }

        public ExpressionElementInterface getLeftExpression() {
            return left;
        }

        public ExpressionElementInterface getRightExpression() {
            return right;
        }

        public String getExpressionString() throws SerializationException {
            // PAREN is compared by reference and is the only operator allowed a null right
            // operand.
            if (left == null || (right == null && operator != PAREN)) {
                throw new SerializationException("The operator " + operator + " lacks an operand");
            }
            if (operator == PAREN) {
                return "(" + left.getExpressionString() + ")";
            }
            // Operands are wrapped only where needed: or(a, and(b, c)) gives "a || b && c", while
            // and(or(a, b), c) gives "(a || b) && c".
            return operand(left, false) + " " + operator + " " + operand(right, true);
        }

        /** An operand's text, in parentheses when it binds looser than this operator. */
        private String operand(ExpressionElementInterface e, boolean rightSide) throws SerializationException {
            String text = e.getExpressionString();
            if (e instanceof Expression) {
                int inner = precedence(((Expression) e).operator);
                int outer = precedence(operator);
                // A right operand of equal precedence is wrapped because the parser groups from
                // the left: or(a, or(b, c)) becomes "a || (b || c)", whereas or(or(a, b), c)
                // prints as "a || b || c".
                if (inner < outer || rightSide && inner == outer) {
                    return "(" + text + ")";
                }
            }
            return text;
        }

        public String toString() {
            try {
                return getExpressionString();
            } catch (SerializationException e) {
                return operator;
            }
        }
    }

    private static int precedence(String operator) {
        // The operators are compared by identity. OR binds loosest at 1 and AND is 2. Any other
        // operator, including each comparison, gets 3, and a parenthesis gets 4, so it is never
        // wrapped again.
        return operator == OR ? 1 : operator == AND ? 2 : operator == PAREN ? 4 : 3;
    }

    private static final class Builder implements ExpressionBuilderInterface {
        /**
         * Level objects in the list must be Level instances, because getExpressionString casts
         * each one.
         */
        public PrimitiveInterface newVariable(String name, List levels) {
            return new Primitive(ExpressionElementInterface.TYPE_VARIABLE, name, null, levels);
        }

        public PrimitiveInterface newNumber(Double value) {
            return new Primitive(ExpressionElementInterface.TYPE_NUMBER, null, value, null);
        }

        public PrimitiveInterface newMissing() {
            return new Primitive(ExpressionElementInterface.TYPE_MISSING, null, null, null);
        }

        /**
         * Each comparison takes its operator from COMPARISONS by position, so these indexes must
         * follow that array's order.
         */
        public ExpressionInterface eq(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(COMPARISONS[0], l, r);
        }

        public ExpressionInterface ne(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(COMPARISONS[1], l, r);
        }

        public ExpressionInterface ge(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(COMPARISONS[2], l, r);
        }

        public ExpressionInterface le(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(COMPARISONS[3], l, r);
        }

        public ExpressionInterface gt(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(COMPARISONS[4], l, r);
        }

        public ExpressionInterface lt(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(COMPARISONS[5], l, r);
        }

        public ExpressionInterface and(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(AND, l, r);
        }

        public ExpressionInterface or(ExpressionElementInterface l, ExpressionElementInterface r) {
            return new Expression(OR, l, r);
        }

        /**
         * The right operand stays null; getExpressionString and Util accept that only for PAREN.
         */
        public ExpressionInterface paren(ExpressionElementInterface content) {
            return new Expression(PAREN, content, null);
        }
    }

    private static final class Util implements ExpressionUtilInterface {
        public List getLevels(ExpressionElementInterface element) {
            List levels = new ArrayList();
            // Collects distinct levels by Level.equals, in the left-to-right order of the
            // variables that use them.
            collect(element, levels, null);
            return levels;
        }

        public PrimitiveInterface getVariable(ExpressionElementInterface element) {
            List variables = new ArrayList();
            collect(element, null, variables);
            // Returns the leftmost variable in the tree, or null when there is none.
            return variables.isEmpty() ? null : (PrimitiveInterface) variables.get(0);
        }

        /**
         * Either list may be null to skip collecting it; left is visited before right, and null
         * children, such as a parenthesis's right side, are passed over.
         */
        private static void collect(ExpressionElementInterface e, List levels, List variables) {
            if (e instanceof ExpressionInterface) {
                collect(((ExpressionInterface) e).getLeftExpression(), levels, variables);
                collect(((ExpressionInterface) e).getRightExpression(), levels, variables);
            } else if (e != null && e.getType() == ExpressionElementInterface.TYPE_VARIABLE) {
                if (variables != null) {
                    variables.add(e);
                }
                if (levels != null) {
                    List own = ((PrimitiveInterface) e).getLevels();
                    for (int i = 0; i < own.size(); i++) {
                        if (!levels.contains(own.get(i))) {
                            levels.add(own.get(i));
                        }
                    }
                }
            }
        }
    }

    /** Reads the text of an expression (see the class comment). */
    private static final class Parser {
        private final String text;
        /**
         * The index of the next unread character; it is package-visible so createExpression can
         * check for leftover text.
         */
        int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Skips whitespace first, so on a failed match pos has still moved past the spaces; the
         * match is a plain prefix test.
         */
        private boolean take(String token) {
            skipSpaces();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        ExpressionElementInterface parseOr() throws ParseException {
            ExpressionElementInterface left = parseAnd();
            // The loop builds a left-leaning tree: "a || b || c" gives or(or(a, b), c), and &&
            // does the same one level down.
            while (take(OR)) {
                left = new Expression(OR, left, parseAnd());
            }
            return left;
        }

        private ExpressionElementInterface parseAnd() throws ParseException {
            ExpressionElementInterface left = parseComparison();
            while (take(AND)) {
                left = new Expression(AND, left, parseComparison());
            }
            return left;
        }

        private ExpressionElementInterface parseComparison() throws ParseException {
            ExpressionElementInterface left = parsePrimary();
            // Only one comparison is taken, so "a == b == c" leaves "== c" unread for
            // createExpression to reject.
            for (int i = 0; i < COMPARISONS.length; i++) {
                if (take(COMPARISONS[i])) {
                    return new Expression(COMPARISONS[i], left, parsePrimary());
                }
            }
            return left;
        }

        private ExpressionElementInterface parsePrimary() throws ParseException {
            skipSpaces();
            if (pos >= text.length()) {
                throw new ParseException("Missing operand", pos);
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                // Inside parentheses the reading starts again at the loosest operator.
                ExpressionElementInterface inner = parseOr();
                if (!take(")")) {
                    throw new ParseException("Missing )", pos);
                }
                return new Expression(PAREN, inner, null);
            }
            if (c == '$') {
                pos++;
                String name = readName();
                List levels = null;
                // The brace must follow the name directly, with no space before it; "{}" gives an
                // empty level list, and spaces are allowed before commas, dots, brackets and the
                // closing brace.
                if (pos < text.length() && text.charAt(pos) == '{') {
                    pos++;
                    levels = new ArrayList();
                    while (!take("}")) {
                        if (!levels.isEmpty() && !take(",")) {
                            throw new ParseException("Missing , between levels", pos);
                        }
                        String d = readBracketed();
                        expect('.');
                        String h = readBracketed();
                        expect('.');
                        levels.add(new Level(d, h, readBracketed()));
                    }
                }
                return new Primitive(ExpressionElementInterface.TYPE_VARIABLE, name, null, levels);
            }
            // A number or the missing value. An optional sign comes first, then digits and points;
            // an E or e counts after the first character, and a sign only right after an exponent
            // letter. So "-1.5e-3" is read whole, and Double.valueOf decides whether the token is
            // valid.
            int start = pos;
            if (c == '-' || c == '+') {
                pos++;
            }
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                || (text.charAt(pos) == 'E' || text.charAt(pos) == 'e') && pos > start
                || (text.charAt(pos) == '-' || text.charAt(pos) == '+') && pos > start
                    && Character.toUpperCase(text.charAt(pos - 1)) == 'E')) {
                pos++;
            }
            String token = text.substring(start, pos);
            // A lone point is the missing value, while "1.2.3" fails below with the position of
            // its start.
            if (".".equals(token)) {
                return new Primitive(ExpressionElementInterface.TYPE_MISSING, null, null, null);
            }
            try {
                return new Primitive(ExpressionElementInterface.TYPE_NUMBER, null, Double.valueOf(token), null);
            } catch (NumberFormatException e) {
                throw new ParseException("Not an operand: " + token, start);
            }
        }

        private String readName() throws ParseException {
            // In a quoted name a doubled quote stands for one quote, so $"a ""b""" gives a "b"; a
            // bare name is letters, digits and underscores and must not be empty.
            if (pos < text.length() && text.charAt(pos) == '"') {
                StringBuffer sb = new StringBuffer();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw new ParseException("Missing \"", pos);
                    }
                    char c = text.charAt(pos++);
                    if (c == '"') {
                        if (pos < text.length() && text.charAt(pos) == '"') {
                            // The second quote of a pair is skipped, and the first is appended
                            // below as a single quote.
                            pos++;
                        } else {
                            return sb.toString();
                        }
                    }
                    sb.append(c);
                }
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            if (pos == start) {
                throw new ParseException("Missing variable name", pos);
            }
            return text.substring(start, pos);
        }

        private String readBracketed() throws ParseException {
            expect('[');
            // There is no escape for ']': the name is everything up to the next ']', spaces
            // included, and may be empty.
            int end = text.indexOf(']', pos);
            if (end < 0) {
                throw new ParseException("Missing ]", pos);
            }
            String name = text.substring(pos, end);
            pos = end + 1;
            return name;
        }

        private void expect(char c) throws ParseException {
            // Leading whitespace is allowed before the expected character.
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new ParseException("Missing " + c, pos);
            }
            pos++;
        }
    }
}
