/*
 * Declares the parsing entry points. Either kind of text, predicate or calculation, can come from
 * a String or a Reader, and each entry point takes the same four flags that switch comments,
 * tuples, sets and object references on.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.io.Reader;
import java.util.List;

/**
 * Parses the text of calculations (expressions) and predicates (conditions) into trees of
 * parsed nodes.
 */
public interface NodeParser {

    /**
     * ParseError extends RuntimeException, so callers are not forced to catch it even though it is
     * declared here.
     */
    ParsedNode parsePredicate(String text, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError;

    ParsedNode parseCalculation(String text, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError;

    ParsedNode parsePredicate(Reader reader, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError;

    ParsedNode parseCalculation(Reader reader, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError;

    /**
     * Returns a token stream over the text, set up by the same flags, for callers that want tokens
     * rather than a tree.
     */
    Tokenizer newTokenizer(String text, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError;

    Tokenizer newTokenizer(Reader reader, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError;

    /** The aggregate functions that the parser knows (a list of AggregateDefinition). */
    List getAggregateDefinitions();

    void setAggregateDefinitions(List aggregateDefinitions);

    /**
     * One form takes a tokenizer, whose tokenizerStatus can describe where it stands, and a key.
     * The other takes the bundle, key and arguments that the ParseError constructor itself takes.
     */
    ParseError parseerror(Tokenizer ts, String bundleName, String resourceKey);

    ParseError parseerror(String bundleName, String messageKey, Object[] messageObjects);
}
