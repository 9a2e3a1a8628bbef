package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.List;

/**
 * Makes the nodes of a parsed expression text; NodeParserImpl calls one method for each
 * construct of the grammar.
 */
public interface NodeFactory {

    /** A condition OR another. */
    ParsedNode newOrPredicateNode(ParsedNode left, String keyword, ParsedNode right);

    /** A condition AND another. */
    ParsedNode newAndPredicateNode(ParsedNode left, String keyword, ParsedNode right);

    /** NOT a condition. */
    ParsedNode newSimpleLogicalNegationNode(String keyword, ParsedNode value);

    /** A comment written before a term; the term may be set later. */
    ParsedNode newPrefixCommentNode(int type, String start, String text, String end, ParsedNode value);

    /** A comment written after a term. */
    ParsedNode newSuffixCommentNode(int type, ParsedNode value, String start, String text, String end);

    /** A binary operation or comparison of the given type. */
    ParsedNode newSimpleTwoOperandNode(int type, ParsedNode left, String operator, ParsedNode right);

    /** A unary plus or minus. */
    ParsedNode newSimplePrefixOperandNode(int type, String operator, ParsedNode value);

    /** value LIKE pattern. */
    ParsedNode newLikePredicate(ParsedNode value, String likeKeyword, ParsedNode pattern);

    /** value LIKE pattern ESCAPE character. */
    ParsedNode newLikePredicate(ParsedNode value, String likeKeyword, ParsedNode pattern, String escapeKeyword, ParsedNode escape);

    /** value NOT LIKE pattern. */
    ParsedNode newNotLikePredicate(ParsedNode value, String notKeyword, String likeKeyword, ParsedNode pattern);

    /** value NOT LIKE pattern ESCAPE character. */
    ParsedNode newNotLikePredicate(ParsedNode value, String notKeyword, String likeKeyword, ParsedNode pattern, String escapeKeyword, ParsedNode escape);

    /** value CONTAINS text. */
    ParsedNode newContainsPredicate(ParsedNode value, String keyword, ParsedNode contained);

    /** value NOT CONTAINS text. */
    ParsedNode newNotContainsPredicate(ParsedNode value, String notKeyword, String keyword, ParsedNode contained);

    /** value BETWEEN low AND high. */
    ParsedNode newBetweenPredicate(ParsedNode value, String betweenKeyword, ParsedNode low, String andKeyword, ParsedNode high);

    /** value NOT BETWEEN low AND high. */
    ParsedNode newNotBetweenPredicate(ParsedNode value, String notKeyword, String betweenKeyword, ParsedNode low, String andKeyword, ParsedNode high);

    /** value IN (values). */
    ParsedNode newInValuesPredicate(ParsedNode value, String inKeyword, String open, ParsedNode values, String close);

    /** value NOT IN (values). */
    ParsedNode newNotInValuesPredicate(ParsedNode value, String notKeyword, String inKeyword, String open, ParsedNode values, String close);

    /** value IS NULL (or IS another value). */
    ParsedNode newIsPredicate(ParsedNode value, String isKeyword, ParsedNode right);

    /** value IS NOT NULL. */
    ParsedNode newIsPredicate(ParsedNode value, String isKeyword, String notKeyword, ParsedNode right);

    /** A plain word. */
    ParsedNode newWord(String word);

    /** A name that may refer to a column or item. */
    ParsedNode newReferenceName(String name);

    /** A number. */
    ParsedNode newNumber(Number number);

    /** Quoted text; the doubled quotes inside are kept. */
    ParsedNode newQuotedText(int type, String quote, String text);

    /** Quoted text with a suffix: n (a name), t, d or dt. */
    ParsedNode newQuotedLiteral(int type, String suffix, ParsedNode quoted);

    /** The * of all columns. */
    ParsedNode newAllColumn(String star);

    /** Nodes separated by commas, dots or spaces. */
    ParsedNode newListNode(String separator, List nodes);

    /** A dotted name such as table.column. */
    ParsedNode newQualifiedReference(ParsedNode names);

    /** A value in parentheses. */
    ParsedNode newNestedTerm(String open, ParsedNode value, String close);

    /** A set in braces. */
    ParsedNode newSetOfExpressions(String open, ParsedNode values, String close);

    /** A range from : to within a set. */
    ParsedNode newSetRangeOperation(ParsedNode from, String operator, ParsedNode to);

    /** A resource named between double angle brackets; its child is the name. */
    ParsedNode newResource(String open, String text, String close);

    /** The qualifier (BUSINESS or PHYSICAL) before a typecast to a resource. */
    ParsedNode newResourceQualifier(int type, String qualifier);

    /** A resource with a qualifier, as in BUSINESS::<<name>>. */
    ParsedNode newQualifiedResource(ParsedNode qualifier, String operator, ParsedNode resource);

    /** value::type. */
    ParsedNode newTypeCastOperator(ParsedNode value, String operator, ParsedNode dataType);

    /** CAST(value AS type). */
    ParsedNode newTypeCastFunction(String castKeyword, ParsedNode value, String asKeyword, ParsedNode dataType);

    /** A data type name. */
    ParsedNode newDataType(String name);

    /** A data type with a length. */
    ParsedNode newDataType(String name, ParsedNode length);

    /** A data type with a precision and a scale. */
    ParsedNode newDataType(String name, ParsedNode precision, ParsedNode scale);

    /** A member of a value, as in value.member. */
    ParsedNode newMemberOperation(ParsedNode value, String operator, ParsedNode member);

    /** A name in brackets, part of an OLAP tuple. */
    ParsedNode newTupleName(String open, String name, String close);

    /** A dotted OLAP tuple such as [Time].[2004]. */
    ParsedNode newQualifiedTuple(ParsedNode names);

    /** A function call. */
    ParsedNode newFunction(String name, ParsedNode arguments);

    /** A call of an aggregate function. */
    ParsedNode newAggFunction(String name, ParsedNode arguments, AggregateDefinition definition);

    /** An aggregate over ALL values. */
    ParsedNode newAllFunction(String name, ParsedNode allModifier, ParsedNode arguments, AggregateDefinition definition);

    /** An aggregate over DISTINCT values. */
    ParsedNode newDistinctFunction(String name, ParsedNode distinctModifier, ParsedNode arguments, AggregateDefinition definition);

    /** The ALL modifier of an aggregate. */
    ParsedNode newAllAggregationModifier(String keyword);

    /** The DISTINCT (or UNIQUE) modifier of an aggregate. */
    ParsedNode newDistinctAggregationModifier(String keyword);

    /** An empty item of a list. */
    ParsedNode newNothingNode();

    /** PUT(value, format). */
    ParsedNode newPutFunction(String putKeyword, ParsedNode value, ParsedNode format);

    /** PUT(value, ?format). */
    ParsedNode newPutQFunction(String putKeyword, ParsedNode value, String qmark, ParsedNode format);

    /** INPUT(value, format). */
    ParsedNode newInputFunction(String inputKeyword, ParsedNode value, ParsedNode format);

    /** INPUT(value, ?format). */
    ParsedNode newInputQFunction(String inputKeyword, ParsedNode value, String qmark, ParsedNode format);

    /** A format such as DATE9. or $10. */
    ParsedNode newFormat(String format);

    /** CASE value WHEN ... END; the compared value is the first child. */
    ParsedNode newSimpleCaseExpression(String caseKeyword, ParsedNode value, ParsedNode clauses, String endKeyword);

    /** CASE WHEN condition ... END. */
    ParsedNode newSearchCaseExpression(String caseKeyword, ParsedNode clauses, String endKeyword);

    /** WHEN value THEN result. */
    ParsedNode newSimpleCaseWhenClause(String whenKeyword, ParsedNode value, ParsedNode thenClause);

    /** WHEN condition THEN result. */
    ParsedNode newSearchCaseWhenClause(String whenKeyword, ParsedNode condition, ParsedNode thenClause);

    /** THEN result. */
    ParsedNode newCaseThenClause(String thenKeyword, ParsedNode value);

    /** ELSE result. */
    ParsedNode newElseReturnClause(String elseKeyword, ParsedNode value);
}
