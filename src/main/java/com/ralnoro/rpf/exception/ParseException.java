package com.ralnoro.rpf.exception;

/**
 * Thrown when the text of an expression cannot be read.
 */
public class ParseException extends Exception {

    private final int position;

    public ParseException(String message, int position) {
        // The position is put into the message, so getMessage already names it.
        super(message + " (at " + position + ")");
        this.position = position;
    }

    /** The index in the text where reading failed. */
    public int getPosition() {
        return position;
    }
}
