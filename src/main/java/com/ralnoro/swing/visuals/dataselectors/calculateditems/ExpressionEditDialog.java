package com.ralnoro.swing.visuals.dataselectors.calculateditems;

import com.ralnoro.dataselectors.calculateditems.BaseCalculatedObjectFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The modal dialog in which an editor adapter lets the user type an expression and choose
 * its type (numeric, character, date, time or date and time).
 */
public class ExpressionEditDialog extends JDialog {

    static final String RB_KEY = "ExpressionEditDialog.";

    /** The expression types offered, in the order of the type choice. */
    private static final int[] TYPES = {2, 3, 4, 5, 6};

    private final JTextField expressionField = new JTextField(30);
    private final JComboBox typeChoice = new JComboBox();
    /**
     * True by default, so an empty expression is accepted unless the editor turns this off.
     */
    private boolean saveInvalidExpressions = true;
    private boolean accepted;

    public ExpressionEditDialog(Frame parent) {
        // Modal, so setVisible(true) blocks the caller until OK or Cancel hides the dialog.
        super(parent, true);
        for (int i = 0; i < TYPES.length; i++) {
            // The labels are added in TYPES order, so the index of the choice is the index into
            // TYPES.
            typeChoice.addItem(BaseCalculatedObjectFactory.getExpressionTypeLabel(TYPES[i], false));
        }
        JPanel fields = new JPanel(new BorderLayout());
        fields.add(expressionField, BorderLayout.CENTER);
        fields.add(typeChoice, BorderLayout.EAST);
        JButton ok = new JButton(RB.getStringResource(RB_KEY, "OK.txt"));
        JButton cancel = new JButton(RB.getStringResource(RB_KEY, "Cancel.txt"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only a blank expression is refused, and only when saving invalid expressions is
                // off; the dialog then stays open.
                if (!saveInvalidExpressions && getExpressionText().trim().length() == 0) {
                    JOptionPane.showMessageDialog(ExpressionEditDialog.this,
                        RB.getStringResource(RB_KEY, "EmptyExpression.txt"));
                    return;
                }
                // Only OK sets this; Cancel and closing the window leave it false on a newly made
                // dialog.
                accepted = true;
                // The dialog is hidden, not disposed, so the caller can still read the text, type
                // and result; the caller disposes it.
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // All components are added before packing, and the dialog is placed after packing, since
        // placing it uses its size.
        pack();
        setLocationRelativeTo(parent);
    }

    public String getExpressionText() {
        return expressionField.getText();
    }

    public void setExpressionText(String text) {
        expressionField.setText(text == null ? "" : text);
    }

    /** @return the chosen expression type */
    public int getExpressionType() {
        // With nothing chosen, the index is -1 and maps to the first type, 2.
        return TYPES[Math.max(0, typeChoice.getSelectedIndex())];
    }

    /** Chooses the expression type (numeric for a type not offered). */
    public void setExpressionType(int type) {
        // The index stays 0 for a type not in TYPES, so such a type is shown as type 2.
        int index = 0;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                index = i;
            }
        }
        typeChoice.setSelectedIndex(index);
    }

    /** Sets whether the user may change the expression type. */
    public void setTypeEnabled(boolean enabled) {
        // With the choice disabled, getExpressionType still returns the type that was set.
        typeChoice.setEnabled(enabled);
    }

    /** Sets whether an empty (invalid) expression may be accepted. */
    public void setSaveInvalidExpressionsEnabled(boolean enabled) {
        saveInvalidExpressions = enabled;
    }

    /** @return true if the user closed the dialog with OK */
    public boolean isAccepted() {
        return accepted;
    }
}
