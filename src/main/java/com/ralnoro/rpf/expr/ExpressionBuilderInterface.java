/*
 * Declares factory methods for expression elements: variables, numbers and the missing value as
 * primitives, and operators that join two elements, or wrap one, into an expression, whose results
 * can be passed back in as operands to build a nested tree.
 */
package com.ralnoro.rpf.expr;

import java.util.List;

/**
 * Builds expressions.
 */
public interface ExpressionBuilderInterface {

    /** A variable of the name, at the levels (rpf.data.Level; null for none). */
    PrimitiveInterface newVariable(String name, List levels);

    PrimitiveInterface newNumber(Double value);

    /**
     * The missing value is a primitive whose name and number are both null.
     */
    PrimitiveInterface newMissing();

    /**
     * Either operand may be a primitive or another expression.
     */
    ExpressionInterface eq(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface ne(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface gt(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface ge(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface lt(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface le(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface and(ExpressionElementInterface left, ExpressionElementInterface right);

    ExpressionInterface or(ExpressionElementInterface left, ExpressionElementInterface right);

    /**
     * The content becomes the left operand of a "(" expression, whose right operand is null.
     */
    ExpressionInterface paren(ExpressionElementInterface content);
}
