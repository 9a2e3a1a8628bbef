package com.ralnoro.storage.simplesqlmodel;

import java.util.List;

/**
 * An operator of a where clause expression: builds the SQL of the expression from the SQL
 * pieces of its operands.
 */
public interface OperatorInterface {

    /** The name under which the operator is written and read back. */
    String getName();

    /** The SQL of the operator applied to the pieces ({@link SQLText}) of the operands. */
    SQLText format(List pieces);
}
