package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * A token of an expression text: its kind (a negative code that the parser switches on), its
 * text (without the quotes, brackets or comment marks around it), its number for a numeric
 * token, and where it starts in the text.
 */
public class Token {

    /** The kind of the token after the last one. */
    public static final int EOF = -1;

    private final int _value;

    private final String _string;

    private final Number _number;

    private final int _position;

    /**
     * Nothing is checked; the token holds exactly the given values and never changes.
     */
    public Token(int value, String string, Number number, int position) {
        _value = value;
        _string = string;
        _number = number;
        _position = position;
    }

    /** The kind of the token. */
    public int getValue() {
        return _value;
    }

    /** The text of the token. */
    public String getString() {
        return _string;
    }

    /** The number of a numeric token, or null. */
    public Number getNumber() {
        return _number;
    }

    /** Where the token starts in the text, from 0. */
    public int getPosition() {
        return _position;
    }

    public String toString() {
        // The end token prints as <EOF> whatever text it holds.
        return _value == EOF ? "<EOF>" : _string;
    }
}
