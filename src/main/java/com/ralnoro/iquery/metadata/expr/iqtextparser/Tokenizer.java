package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Gives the tokens of an expression text one at a time, and says whether sets in braces and
 * member references are accepted.
 */
public interface Tokenizer {

    /** The current token; the end token once the text is used up. */
    Token getToken();

    /** Moves to the next token. */
    void next() throws TokenError;

    /** Whether the current token is the end of the text. */
    boolean isEOF();

    /** A description of where a token stands in the text, for messages. */
    String tokenizerStatus(Token token);

    /**
     * Whether sets in braces are accepted.
     */
    boolean isSetsSupportEnabled();

    /**
     * Whether member references are accepted.
     */
    boolean isObjRefsSupportEnabled();
}
