package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

/**
 * An expression of the business model: a data item, a column, a constant, a function call, a
 * condition and so on. Each expression has an expression type (0 not set, 1 bit string, 2 numeric,
 * 3 character, 4 date, 5 time, 6 timestamp, 7 and 8 intervals, 9 boolean, 11 format text).
 */
public interface ExpressionInterface extends ModelItem, Base, PropertyChangeListenee, Cloneable {

    /** Returns the type of the value that the expression yields. */
    int getExpressionType();

    /**
     * Returns the resources of the given class that this expression references; the flags say how
     * deep the search goes (0 direct only, 0xffff through every level).
     */
    List getResources(Class resourceClass, int flags);

    /**
     * This is redeclared public so that callers can clone through the interface, since
     * Object.clone is protected.
     */
    Object clone() throws CloneNotSupportedException;
}
