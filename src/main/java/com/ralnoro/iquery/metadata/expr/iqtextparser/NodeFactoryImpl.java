/*
 * Builds each node of a parsed expression tree as a ParsedNode carrying a type code, a value, the
 * keyword or punctuation tokens, the child nodes and a layout array. The layout lists the node's
 * text in order, mixing literal strings with Integer entries that are indices into the children
 * array. A node such as a BETWEEN predicate thus records both its structure and a text form with
 * single spaces. The fixed codes are declared here, while comments, operators, comparisons, quoted
 * texts, quoted literals and resource qualifiers take the type the caller passes. Private helpers
 * trim operator words, make word leaves, wrap optional arguments and lay out lists.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.List;

/**
 * Makes the parsed nodes of expression texts. The types of the nodes are codes whose high part
 * is the group (1 unary, 2 power, 3 multiplying, 4 adding operators, 5 terms, 6 comparisons,
 * 7 predicates) and whose low part tells the node within the group. The comparison and
 * operator codes are those NodeParserImpl passes; comments are 2, 3, 5 and 6, and an empty list
 * item is 0.
 */
public class NodeFactoryImpl implements NodeFactory {

    /**
     * An empty list item has code 0, outside every group, and newNothingNode gives it no value,
     * tokens or children.
     */
    public static final int NOTHING = 0;
    /**
     * Term codes are 5 * 65536 plus a small index: WORD is 327680 + 1 = 327681, and the term group
     * runs up to DISTINCT_FUNCTION at 327680 + 51 = 327731.
     */
    public static final int WORD = 327681;
    public static final int NUMBER = 327682;
    public static final int REFERENCE_NAME = 327683;
    public static final int DOUBLE_QUOTED_TEXT = 327684;
    public static final int SINGLE_QUOTED_TEXT = 327685;
    public static final int QUALIFIED_REFERENCE = 327686;
    public static final int NESTED = 327687;
    public static final int SET = 327688;
    public static final int FUNCTION = 327689;
    public static final int AGG_FUNCTION = 327690;
    public static final int PUT = 327691;
    public static final int INPUT = 327692;
    public static final int FORMAT = 327693;
    public static final int DATA_TYPE = 327694;
    public static final int ALL_COLUMN = 327695;
    public static final int LIST = 327700;
    public static final int TYPECAST_OPERATOR = 327701;
    public static final int TYPECAST_FUNCTION = 327702;
    public static final int MEMBER_OPERATION = 327703;
    public static final int TUPLE_NAME = 327704;
    public static final int QUALIFIED_TUPLE = 327705;
    public static final int QUALIFIED_RESOURCE = 327706;
    public static final int SET_RANGE = 327707;
    public static final int WHEN_SIMPLE = 327708;
    public static final int WHEN_SEARCH = 327709;
    public static final int THEN = 327710;
    public static final int ELSE = 327711;
    public static final int RESOURCE = 327712;
    public static final int ALL_MODIFIER = 327715;
    public static final int DISTINCT_MODIFIER = 327716;
    public static final int SIMPLE_CASE = 327728;
    public static final int SEARCH_CASE = 327729;
    public static final int ALL_FUNCTION = 327730;
    public static final int DISTINCT_FUNCTION = 327731;
    /**
     * Predicate codes are 7 * 65536 plus an index: AND is 458752 + 1 = 458753 and IS_NOT is 458752
     * + 13 = 458765. Each NOT_ form directly follows its plain form, as NOT_LIKE 458757 follows
     * LIKE 458756.
     */
    public static final int AND = 458753;
    public static final int OR = 458754;
    public static final int NOT = 458755;
    public static final int LIKE = 458756;
    public static final int NOT_LIKE = 458757;
    public static final int IN = 458758;
    public static final int NOT_IN = 458759;
    public static final int BETWEEN = 458760;
    public static final int NOT_BETWEEN = 458761;
    public static final int CONTAINS = 458762;
    public static final int NOT_CONTAINS = 458763;
    public static final int IS = 458764;
    public static final int IS_NOT = 458765;

    /** An operator word is written as it is; the spaces around it come from the layout. */
    private static String op(String operator) {
        // Null becomes the empty string and surrounding blanks are dropped, because the layouts
        // that use this already put one space on each side. An operator given as " AND " thus lays
        // out as a AND b, without doubled spaces.
        return operator == null ? "" : operator.trim();
    }

    /**
     * Makes a childless node whose value is the text as given, possibly null, while its layout
     * holds the empty string in place of null, so the leaf's layout has no null entry.
     */
    private static ParsedNode leaf(int type, String text) {
        return new ParsedNode(type, text, null, null, new Object[] { text == null ? "" : text });
    }

    /**
     * Null gives no children array at all; otherwise the single argument node becomes child 0.
     */
    private static ParsedNode[] args(ParsedNode arguments) {
        return arguments == null ? null : new ParsedNode[] { arguments };
    }

    /**
     * Alternates child indices with separators: for size 3 and "," the result is [0, ", ", 1, ",
     * ", 2], a comma gaining a trailing space while dots and spaces are kept as given. Size 1
     * gives [0], and size 0 gives an empty array, which Math.max keeps from reaching length -1.
     */
    private static Object[] listLayout(String separator, int size) {
        String sep = ",".equals(separator) ? ", " : separator;
        Object[] layout = new Object[Math.max(0, size * 2 - 1)];
        for (int i = 0; i < size; i++) {
            layout[i * 2] = Integer.valueOf(i);
            if (i > 0) layout[i * 2 - 1] = sep;
        }
        return layout;
    }

    /**
     * Children are left then right. The token keeps the keyword as written, while the layout uses
     * the trimmed form between single spaces; AND below has the same shape.
     */
    public ParsedNode newOrPredicateNode(ParsedNode left, String keyword, ParsedNode right) {
        return new ParsedNode(OR, null, new String[] { keyword }, new ParsedNode[] { left, right }, new Object[] { Integer.valueOf(0), " ", op(keyword), " ", Integer.valueOf(1) });
    }

    public ParsedNode newAndPredicateNode(ParsedNode left, String keyword, ParsedNode right) {
        return new ParsedNode(AND, null, new String[] { keyword }, new ParsedNode[] { left, right }, new Object[] { Integer.valueOf(0), " ", op(keyword), " ", Integer.valueOf(1) });
    }

    /**
     * One child; the layout puts the trimmed keyword, a space and the operand, as in NOT x.
     */
    public ParsedNode newSimpleLogicalNegationNode(String keyword, ParsedNode value) {
        return new ParsedNode(NOT, null, new String[] { keyword }, new ParsedNode[] { value }, new Object[] { op(keyword), " ", Integer.valueOf(0) });
    }

    /**
     * The comment text is stored twice, as the node's value and as a WORD leaf at child 0, and the
     * commented term is child 1. The layout reads start, text, end, a space, then the term; the
     * type is the comment code chosen by the caller.
     */
    public ParsedNode newPrefixCommentNode(int type, String start, String text, String end, ParsedNode value) {
        return new ParsedNode(type, text, new String[] { start, end }, new ParsedNode[] { leaf(WORD, text), value }, new Object[] { start, Integer.valueOf(0), end, " ", Integer.valueOf(1) });
    }

    /**
     * Mirror of the prefix form: the term is child 0 and the WORD leaf child 1, so the comment
     * follows the term after one space.
     */
    public ParsedNode newSuffixCommentNode(int type, ParsedNode value, String start, String text, String end) {
        return new ParsedNode(type, text, new String[] { start, end }, new ParsedNode[] { value, leaf(WORD, text) }, new Object[] { Integer.valueOf(0), " ", start, Integer.valueOf(1), end });
    }

    /**
     * The type is the operator or comparison code from the caller; for operator "+" with operands
     * a and b the layout gives a + b.
     */
    public ParsedNode newSimpleTwoOperandNode(int type, ParsedNode left, String operator, ParsedNode right) {
        return new ParsedNode(type, null, new String[] { operator }, new ParsedNode[] { left, right }, new Object[] { Integer.valueOf(0), " ", op(operator), " ", Integer.valueOf(1) });
    }

    /**
     * Unlike the binary forms, the operator is neither trimmed nor followed by a space, so - and x
     * lay out as -x.
     */
    public ParsedNode newSimplePrefixOperandNode(int type, String operator, ParsedNode value) {
        return new ParsedNode(type, null, new String[] { operator }, new ParsedNode[] { value }, new Object[] { operator, Integer.valueOf(0) });
    }

    /**
     * The LIKE forms use their keywords as given, without trimming, each between single spaces.
     */
    public ParsedNode newLikePredicate(ParsedNode value, String likeKeyword, ParsedNode pattern) {
        return new ParsedNode(LIKE, null, new String[] { likeKeyword }, new ParsedNode[] { value, pattern }, new Object[] { Integer.valueOf(0), " ", likeKeyword, " ", Integer.valueOf(1) });
    }

    /**
     * With ESCAPE, the escape character becomes child 2, and both keywords are kept as tokens in
     * text order, LIKE then ESCAPE.
     */
    public ParsedNode newLikePredicate(ParsedNode value, String likeKeyword, ParsedNode pattern, String escapeKeyword, ParsedNode escape) {
        return new ParsedNode(LIKE, null, new String[] { likeKeyword, escapeKeyword }, new ParsedNode[] { value, pattern, escape }, new Object[] { Integer.valueOf(0), " ", likeKeyword, " ", Integer.valueOf(1), " ", escapeKeyword, " ", Integer.valueOf(2) });
    }

    /**
     * NOT and LIKE are separate tokens, giving the layout x NOT LIKE p with one space between each
     * part.
     */
    public ParsedNode newNotLikePredicate(ParsedNode value, String notKeyword, String likeKeyword, ParsedNode pattern) {
        return new ParsedNode(NOT_LIKE, null, new String[] { notKeyword, likeKeyword }, new ParsedNode[] { value, pattern }, new Object[] { Integer.valueOf(0), " ", notKeyword, " ", likeKeyword, " ", Integer.valueOf(1) });
    }

    public ParsedNode newNotLikePredicate(ParsedNode value, String notKeyword, String likeKeyword, ParsedNode pattern, String escapeKeyword, ParsedNode escape) {
        return new ParsedNode(NOT_LIKE, null, new String[] { notKeyword, likeKeyword, escapeKeyword }, new ParsedNode[] { value, pattern, escape }, new Object[] { Integer.valueOf(0), " ", notKeyword, " ", likeKeyword, " ", Integer.valueOf(1), " ", escapeKeyword, " ", Integer.valueOf(2) });
    }

    public ParsedNode newContainsPredicate(ParsedNode value, String keyword, ParsedNode contained) {
        return new ParsedNode(CONTAINS, null, new String[] { keyword }, new ParsedNode[] { value, contained }, new Object[] { Integer.valueOf(0), " ", keyword, " ", Integer.valueOf(1) });
    }

    public ParsedNode newNotContainsPredicate(ParsedNode value, String notKeyword, String keyword, ParsedNode contained) {
        return new ParsedNode(NOT_CONTAINS, null, new String[] { notKeyword, keyword }, new ParsedNode[] { value, contained }, new Object[] { Integer.valueOf(0), " ", notKeyword, " ", keyword, " ", Integer.valueOf(1) });
    }

    /**
     * The value, low bound and high bound are children 0, 1 and 2, with BETWEEN and AND as tokens,
     * so x BETWEEN 1 AND 5 keeps that order.
     */
    public ParsedNode newBetweenPredicate(ParsedNode value, String betweenKeyword, ParsedNode low, String andKeyword, ParsedNode high) {
        return new ParsedNode(BETWEEN, null, new String[] { betweenKeyword, andKeyword }, new ParsedNode[] { value, low, high }, new Object[] { Integer.valueOf(0), " ", betweenKeyword, " ", Integer.valueOf(1), " ", andKeyword, " ", Integer.valueOf(2) });
    }

    public ParsedNode newNotBetweenPredicate(ParsedNode value, String notKeyword, String betweenKeyword, ParsedNode low, String andKeyword, ParsedNode high) {
        return new ParsedNode(NOT_BETWEEN, null, new String[] { notKeyword, betweenKeyword, andKeyword }, new ParsedNode[] { value, low, high }, new Object[] { Integer.valueOf(0), " ", notKeyword, " ", betweenKeyword, " ", Integer.valueOf(1), " ", andKeyword, " ", Integer.valueOf(2) });
    }

    /**
     * The brackets appear only in the layout, not among the tokens, and no space goes inside them,
     * so a comma list of 1 and 2 gives x IN (1, 2).
     */
    public ParsedNode newInValuesPredicate(ParsedNode value, String inKeyword, String open, ParsedNode values, String close) {
        return new ParsedNode(IN, null, new String[] { inKeyword }, new ParsedNode[] { value, values }, new Object[] { Integer.valueOf(0), " ", inKeyword, " ", open, Integer.valueOf(1), close });
    }

    public ParsedNode newNotInValuesPredicate(ParsedNode value, String notKeyword, String inKeyword, String open, ParsedNode values, String close) {
        return new ParsedNode(NOT_IN, null, new String[] { notKeyword, inKeyword }, new ParsedNode[] { value, values }, new Object[] { Integer.valueOf(0), " ", notKeyword, " ", inKeyword, " ", open, Integer.valueOf(1), close });
    }

    /**
     * The right operand is any node, not only NULL, since the plain IS form also allows another
     * value.
     */
    public ParsedNode newIsPredicate(ParsedNode value, String isKeyword, ParsedNode right) {
        return new ParsedNode(IS, null, new String[] { isKeyword }, new ParsedNode[] { value, right }, new Object[] { Integer.valueOf(0), " ", isKeyword, " ", Integer.valueOf(1) });
    }

    /**
     * This overload gets code IS_NOT and keeps IS then NOT as tokens, laying out x IS NOT NULL.
     */
    public ParsedNode newIsPredicate(ParsedNode value, String isKeyword, String notKeyword, ParsedNode right) {
        return new ParsedNode(IS_NOT, null, new String[] { isKeyword, notKeyword }, new ParsedNode[] { value, right }, new Object[] { Integer.valueOf(0), " ", isKeyword, " ", notKeyword, " ", Integer.valueOf(1) });
    }

    /**
     * Words and reference names keep the string both as value and as their single layout entry,
     * with no tokens or children.
     */
    public ParsedNode newWord(String word) {
        return new ParsedNode(WORD, word, null, null, new Object[] { word });
    }

    public ParsedNode newReferenceName(String name) {
        return new ParsedNode(REFERENCE_NAME, name, null, null, new Object[] { name });
    }

    /**
     * The value keeps the Number object, while the layout holds String.valueOf of it, so the text
     * is Java's rendering, not the source: a Double 1000.0 lays out as 1000.0 however it was
     * written.
     */
    public ParsedNode newNumber(Number number) {
        return new ParsedNode(NUMBER, number, null, null, new Object[] { String.valueOf(number) });
    }

    /**
     * The quote is recorded once as a token and placed on both sides in the layout. The text is
     * placed as given, so doubled quotes inside stay doubled.
     */
    public ParsedNode newQuotedText(int type, String quote, String text) {
        return new ParsedNode(type, text, new String[] { quote }, null, new Object[] { quote, text, quote });
    }

    /**
     * The quoted text node is child 0 and the suffix follows with no space, as in 'abc'n; the type
     * comes from the caller.
     */
    public ParsedNode newQuotedLiteral(int type, String suffix, ParsedNode quoted) {
        return new ParsedNode(type, null, new String[] { suffix }, new ParsedNode[] { quoted }, new Object[] { Integer.valueOf(0), suffix });
    }

    public ParsedNode newAllColumn(String star) {
        return new ParsedNode(ALL_COLUMN, star, new String[] { star }, null, new Object[] { star });
    }

    /**
     * The separator is the node's value and only token, and the items become the children in
     * order. The list must hold only ParsedNode objects, since toArray into a ParsedNode array
     * throws ArrayStoreException otherwise.
     */
    public ParsedNode newListNode(String separator, List nodes) {
        return new ParsedNode(LIST, separator, new String[] { separator }, (ParsedNode[]) nodes.toArray(new ParsedNode[nodes.size()]), listLayout(separator, nodes.size()));
    }

    /**
     * The dotted names arrive as one list node, which becomes the only child, so the list's own
     * separator supplies the dots; newQualifiedTuple works the same way.
     */
    public ParsedNode newQualifiedReference(ParsedNode names) {
        return new ParsedNode(QUALIFIED_REFERENCE, null, null, new ParsedNode[] { names }, new Object[] { Integer.valueOf(0) });
    }

    /**
     * Both brackets are kept as tokens and hug the value without spaces; sets in braces below have
     * the same shape.
     */
    public ParsedNode newNestedTerm(String open, ParsedNode value, String close) {
        return new ParsedNode(NESTED, null, new String[] { open, close }, new ParsedNode[] { value }, new Object[] { open, Integer.valueOf(0), close });
    }

    public ParsedNode newSetOfExpressions(String open, ParsedNode values, String close) {
        return new ParsedNode(SET, null, new String[] { open, close }, new ParsedNode[] { values }, new Object[] { open, Integer.valueOf(0), close });
    }

    /**
     * The range operator is set between single spaces and is not trimmed.
     */
    public ParsedNode newSetRangeOperation(ParsedNode from, String operator, ParsedNode to) {
        return new ParsedNode(SET_RANGE, null, new String[] { operator }, new ParsedNode[] { from, to }, new Object[] { Integer.valueOf(0), " ", operator, " ", Integer.valueOf(1) });
    }

    /**
     * As with comments, the resource name is both the value and a WORD leaf at child 0, framed by
     * the two angle-bracket tokens.
     */
    public ParsedNode newResource(String open, String text, String close) {
        return new ParsedNode(RESOURCE, text, new String[] { open, close }, new ParsedNode[] { leaf(WORD, text) }, new Object[] { open, Integer.valueOf(0), close });
    }

    public ParsedNode newResourceQualifier(int type, String qualifier) {
        return new ParsedNode(type, qualifier, new String[] { qualifier }, null, new Object[] { qualifier });
    }

    /**
     * No spaces are added, so qualifier, operator and resource lay out as BUSINESS::<<name>>. The
     * type cast operator and the member operation below share this tight shape.
     */
    public ParsedNode newQualifiedResource(ParsedNode qualifier, String operator, ParsedNode resource) {
        return new ParsedNode(QUALIFIED_RESOURCE, null, new String[] { operator }, new ParsedNode[] { qualifier, resource }, new Object[] { Integer.valueOf(0), operator, Integer.valueOf(1) });
    }

    public ParsedNode newTypeCastOperator(ParsedNode value, String operator, ParsedNode dataType) {
        return new ParsedNode(TYPECAST_OPERATOR, null, new String[] { operator }, new ParsedNode[] { value, dataType }, new Object[] { Integer.valueOf(0), operator, Integer.valueOf(1) });
    }

    /**
     * CAST and AS are tokens, but the parentheses are fixed strings in the layout, so CAST(x AS
     * DATE) always gets them.
     */
    public ParsedNode newTypeCastFunction(String castKeyword, ParsedNode value, String asKeyword, ParsedNode dataType) {
        return new ParsedNode(TYPECAST_FUNCTION, null, new String[] { castKeyword, asKeyword }, new ParsedNode[] { value, dataType }, new Object[] { castKeyword, "(", Integer.valueOf(0), " ", asKeyword, " ", Integer.valueOf(1), ")" });
    }

    public ParsedNode newDataType(String name) {
        return new ParsedNode(DATA_TYPE, name, new String[] { name }, null, new Object[] { name });
    }

    public ParsedNode newDataType(String name, ParsedNode length) {
        return new ParsedNode(DATA_TYPE, name, new String[] { name }, new ParsedNode[] { length }, new Object[] { name, "(", Integer.valueOf(0), ")" });
    }

    /**
     * Precision and scale are children 0 and 1, joined by a comma and space, as in DECIMAL(10, 2).
     */
    public ParsedNode newDataType(String name, ParsedNode precision, ParsedNode scale) {
        return new ParsedNode(DATA_TYPE, name, new String[] { name }, new ParsedNode[] { precision, scale }, new Object[] { name, "(", Integer.valueOf(0), ", ", Integer.valueOf(1), ")" });
    }

    public ParsedNode newMemberOperation(ParsedNode value, String operator, ParsedNode member) {
        return new ParsedNode(MEMBER_OPERATION, null, new String[] { operator }, new ParsedNode[] { value, member }, new Object[] { Integer.valueOf(0), operator, Integer.valueOf(1) });
    }

    public ParsedNode newTupleName(String open, String name, String close) {
        return new ParsedNode(TUPLE_NAME, name, new String[] { open, close }, null, new Object[] { open, name, close });
    }

    public ParsedNode newQualifiedTuple(ParsedNode names) {
        return new ParsedNode(QUALIFIED_TUPLE, null, null, new ParsedNode[] { names }, new Object[] { Integer.valueOf(0) });
    }

    /**
     * The name is both value and token, and the arguments form the one child inside the
     * parentheses.
     */
    public ParsedNode newFunction(String name, ParsedNode arguments) {
        return new ParsedNode(FUNCTION, name, new String[] { name }, args(arguments), new Object[] { name, "(", Integer.valueOf(0), ")" });
    }

    public ParsedNode newAggFunction(String name, ParsedNode arguments, AggregateDefinition definition) {
        return new ParsedNode(AGG_FUNCTION, name, new String[] { name }, args(arguments), new Object[] { name, "(", Integer.valueOf(0), ")" });
    }

    /**
     * The modifier is child 0 and the arguments child 1, one space apart inside the parentheses,
     * as in COUNT(ALL x). The DISTINCT form below shares this layout and differs only in code.
     */
    public ParsedNode newAllFunction(String name, ParsedNode allModifier, ParsedNode arguments, AggregateDefinition definition) {
        return new ParsedNode(ALL_FUNCTION, name, new String[] { name }, new ParsedNode[] { allModifier, arguments }, new Object[] { name, "(", Integer.valueOf(0), " ", Integer.valueOf(1), ")" });
    }

    public ParsedNode newDistinctFunction(String name, ParsedNode distinctModifier, ParsedNode arguments, AggregateDefinition definition) {
        return new ParsedNode(DISTINCT_FUNCTION, name, new String[] { name }, new ParsedNode[] { distinctModifier, arguments }, new Object[] { name, "(", Integer.valueOf(0), " ", Integer.valueOf(1), ")" });
    }

    public ParsedNode newAllAggregationModifier(String keyword) {
        return new ParsedNode(ALL_MODIFIER, keyword, new String[] { keyword }, null, new Object[] { keyword });
    }

    public ParsedNode newDistinctAggregationModifier(String keyword) {
        return new ParsedNode(DISTINCT_MODIFIER, keyword, new String[] { keyword }, null, new Object[] { keyword });
    }

    /**
     * The layout is empty, so an omitted item adds no text: a comma list of a, nothing and b lays
     * out as a, , b.
     */
    public ParsedNode newNothingNode() {
        return new ParsedNode(NOTHING, null, null, null, new Object[] {  });
    }

    /**
     * Each PUT form and each INPUT form shares one code. The ? variants differ only by the extra
     * qmark token, which sits directly before the format: PUT(x, ?fmt).
     */
    public ParsedNode newPutFunction(String putKeyword, ParsedNode value, ParsedNode format) {
        return new ParsedNode(PUT, putKeyword, new String[] { putKeyword }, new ParsedNode[] { value, format }, new Object[] { putKeyword, "(", Integer.valueOf(0), ", ", Integer.valueOf(1), ")" });
    }

    public ParsedNode newPutQFunction(String putKeyword, ParsedNode value, String qmark, ParsedNode format) {
        return new ParsedNode(PUT, putKeyword, new String[] { putKeyword, qmark }, new ParsedNode[] { value, format }, new Object[] { putKeyword, "(", Integer.valueOf(0), ", ", qmark, Integer.valueOf(1), ")" });
    }

    public ParsedNode newInputFunction(String inputKeyword, ParsedNode value, ParsedNode format) {
        return new ParsedNode(INPUT, inputKeyword, new String[] { inputKeyword }, new ParsedNode[] { value, format }, new Object[] { inputKeyword, "(", Integer.valueOf(0), ", ", Integer.valueOf(1), ")" });
    }

    public ParsedNode newInputQFunction(String inputKeyword, ParsedNode value, String qmark, ParsedNode format) {
        return new ParsedNode(INPUT, inputKeyword, new String[] { inputKeyword, qmark }, new ParsedNode[] { value, format }, new Object[] { inputKeyword, "(", Integer.valueOf(0), ", ", qmark, Integer.valueOf(1), ")" });
    }

    /**
     * The format text is kept whole, including any trailing dot as in DATE9., and it has no
     * tokens.
     */
    public ParsedNode newFormat(String format) {
        return new ParsedNode(FORMAT, format, null, null, new Object[] { format });
    }

    /**
     * The compared value is child 0 and the WHEN and ELSE clauses, held in one node, are child 1,
     * each between single spaces before END.
     */
    public ParsedNode newSimpleCaseExpression(String caseKeyword, ParsedNode value, ParsedNode clauses, String endKeyword) {
        return new ParsedNode(SIMPLE_CASE, null, new String[] { caseKeyword, endKeyword }, new ParsedNode[] { value, clauses }, new Object[] { caseKeyword, " ", Integer.valueOf(0), " ", Integer.valueOf(1), " ", endKeyword });
    }

    /**
     * Without a compared value, the clauses node is the only child.
     */
    public ParsedNode newSearchCaseExpression(String caseKeyword, ParsedNode clauses, String endKeyword) {
        return new ParsedNode(SEARCH_CASE, null, new String[] { caseKeyword, endKeyword }, new ParsedNode[] { clauses }, new Object[] { caseKeyword, " ", Integer.valueOf(0), " ", endKeyword });
    }

    /**
     * The THEN clause is its own node, nested as child 1, so the clause lays out as WHEN v THEN r.
     */
    public ParsedNode newSimpleCaseWhenClause(String whenKeyword, ParsedNode value, ParsedNode thenClause) {
        return new ParsedNode(WHEN_SIMPLE, null, new String[] { whenKeyword }, new ParsedNode[] { value, thenClause }, new Object[] { whenKeyword, " ", Integer.valueOf(0), " ", Integer.valueOf(1) });
    }

    public ParsedNode newSearchCaseWhenClause(String whenKeyword, ParsedNode condition, ParsedNode thenClause) {
        return new ParsedNode(WHEN_SEARCH, null, new String[] { whenKeyword }, new ParsedNode[] { condition, thenClause }, new Object[] { whenKeyword, " ", Integer.valueOf(0), " ", Integer.valueOf(1) });
    }

    public ParsedNode newCaseThenClause(String thenKeyword, ParsedNode value) {
        return new ParsedNode(THEN, null, new String[] { thenKeyword }, new ParsedNode[] { value }, new Object[] { thenKeyword, " ", Integer.valueOf(0) });
    }

    /**
     * ELSE has the same shape as THEN: the keyword, a space, then the one child.
     */
    public ParsedNode newElseReturnClause(String elseKeyword, ParsedNode value) {
        return new ParsedNode(ELSE, null, new String[] { elseKeyword }, new ParsedNode[] { value }, new Object[] { elseKeyword, " ", Integer.valueOf(0) });
    }
}
