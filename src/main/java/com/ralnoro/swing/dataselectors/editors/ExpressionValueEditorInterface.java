package com.ralnoro.swing.dataselectors.editors;

/**
 * An editor of a filter value given as an expression.
 */
public interface ExpressionValueEditorInterface extends EditorInterface {

    /** Sets the expression type (the data type) of the value. */
    public void setExpressionType(int expressionType);

    /** Sets the value to edit: a filter value or a plain value. */
    public void setExpression(Object expression);

    /** @return the edited value (a filter value), or null if nothing was edited */
    public Object getExpression();
}
