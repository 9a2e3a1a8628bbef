package com.ralnoro.swing.visuals.dataselectors.calculateditems;

import com.ralnoro.dataselectors.filters.DefaultFilterValue;
import com.ralnoro.dataselectors.filters.FilterValueInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.swing.util.SASJavaHelp;

import java.awt.Frame;

/**
 * Base of the editors that let the user type a filter's expression in a dialog: it holds
 * the value and its expression type, opens the dialog on it, and keeps what the user
 * accepted as a filter value.
 */
public class BaseEditorAdapter {

    protected BusinessModel _businessModel;
    protected SASJavaHelp _javaHelp;
    /** The dialog while the editor is open; subclasses set it up in layoutDialog. */
    protected ExpressionEditDialog _editDialog;
    protected Object _expression;
    /**
     * Type 2 is the first type the dialog offers, which is also the one it falls back to.
     */
    protected int _expressionType = 2;

    public BaseEditorAdapter(BusinessModel businessModel, SASJavaHelp javaHelp) {
        _businessModel = businessModel;
        _javaHelp = javaHelp;
    }

    public BusinessModel getBusinessModel() {
        return _businessModel;
    }

    /** Sets the value to edit: a filter value or a plain value. */
    public void setExpression(Object expression) {
        _expression = expression;
    }

    /** @return the value (a filter value once the user has accepted an edit) */
    public Object getExpression() {
        return _expression;
    }

    public void setExpressionType(int expressionType) {
        _expressionType = expressionType;
    }

    public int getExpressionType() {
        return _expressionType;
    }

    /**
     * Opens the dialog on the value; if the user accepts, the typed text becomes the value,
     * as a filter value of the chosen type.
     * @return true if the user accepted
     */
    public boolean edit(Frame parent) {
        _editDialog = new ExpressionEditDialog(parent);
        // The dialog must be filled before setVisible, because the dialog is modal and setVisible
        // blocks until the user closes it.
        layoutDialog(parent);
        _editDialog.setVisible(true);
        // This is read only after setVisible returns, that is, once the dialog has been hidden.
        boolean accepted = _editDialog.isAccepted();
        if (accepted) {
            String text = _editDialog.getExpressionText();
            _expressionType = _editDialog.getExpressionType();
            // The accepted text replaces the old value entirely; nothing else held by an earlier
            // filter value is carried over.
            _expression = new DefaultFilterValue(text, text, _expressionType, null, text);
        }
        // The dialog is disposed whether the user accepted or not, and _editDialog is null again
        // once edit returns.
        _editDialog.dispose();
        _editDialog = null;
        return accepted;
    }

    /** Fills the dialog with the value and its type; subclasses add their settings first. */
    protected void layoutDialog(Frame parent) {
        Object value = _expression;
        if (value instanceof FilterValueInterface) {
            // A filter value is shown by its unformatted value, not by its shown form.
            value = ((FilterValueInterface) value).getUnformattedValue();
        }
        // A null value is shown as empty text.
        _editDialog.setExpressionText(value == null ? "" : value.toString());
        _editDialog.setExpressionType(_expressionType);
    }
}
