package com.ralnoro.rpf.expr;

import java.util.List;

/**
 * A variable (a measure, at the levels given), a number or the missing value.
 */
public interface PrimitiveInterface extends ExpressionElementInterface {

    /** The variable's name; null for a number or the missing value. */
    String getName();

    /** The number's value; null for a variable or the missing value. */
    Double getNumber();

    /** The levels (rpf.data.Level) a variable is taken at; empty when none. */
    List getLevels();
}
