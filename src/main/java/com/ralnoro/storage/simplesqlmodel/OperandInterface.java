package com.ralnoro.storage.simplesqlmodel;

import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.List;
import java.util.Map;

/**
 * An operand of a where clause: a column, a constant, a prompt's value or a nested expression.
 * The context map carries what building the SQL needs, such as {@link #NEED_QUOTING}.
 */
public interface OperandInterface extends PersistenceInterface, Cloneable {

    /** Context key: Boolean.TRUE when column names must be quoted. */
    String NEED_QUOTING = "NEED_QUOTING";

    /** The operand as text: the value of a constant, the name of a column. */
    String getOperandAsString(Map context);

    /**
     * The SQL of the operand as pieces: one piece a value (a '?' marker with its value as
     * parameter), one for a column or expression, as many as a prompt has values.
     */
    List getSQLPieces(Map context);

    /**
     * Declared public so that callers such as WhereClause.clone can copy through the interface.
     * Cloneable alone leaves Object.clone protected.
     */
    Object clone() throws CloneNotSupportedException;
}
