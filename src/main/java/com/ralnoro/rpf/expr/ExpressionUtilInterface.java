package com.ralnoro.rpf.expr;

import java.util.List;

/**
 * Reads the parts of expressions.
 */
public interface ExpressionUtilInterface {

    /** The levels (rpf.data.Level) of the variables in the element, each once, in order. */
    List getLevels(ExpressionElementInterface element);

    /** The element when it is a variable, else the first variable in it; null when there is none. */
    PrimitiveInterface getVariable(ExpressionElementInterface element);
}
