package com.ralnoro.rpf.expr;

/**
 * A part of an exception-highlighting expression: a variable, a number, the missing value, or an
 * expression of an operator over such parts.
 */
public interface ExpressionElementInterface {

    /**
     * Expressions are 1 and primitives 16 to 18; a primitive's type tells variable, number and
     * missing apart.
     */
    int TYPE_EXPRESSION = 1;
    int TYPE_NUMBER = 16;
    int TYPE_MISSING = 17;
    int TYPE_VARIABLE = 18;

    /** One of the TYPE_ constants. */
    int getType();

    /** True for an expression (which has operands), false for a primitive. */
    boolean hasChildren();

    /** The text of the element, which {@link ExpressionBuilderFactory#createExpression} reads back. */
    String getExpressionString() throws SerializationException;
}
