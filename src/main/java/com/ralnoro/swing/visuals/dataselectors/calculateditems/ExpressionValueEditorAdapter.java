/*
 * Configures the base editor adapter for expression values, giving its edit dialog a title read
 * from string resources before the base layout runs.
 */
package com.ralnoro.swing.visuals.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.swing.dataselectors.editors.ExpressionValueEditorInterface;
import com.ralnoro.swing.util.SASJavaHelp;

import java.awt.Dialog;
import java.awt.Frame;

public class ExpressionValueEditorAdapter extends BaseEditorAdapter implements
        ExpressionValueEditorInterface
{

    /**
     * Key prefix that is combined with "Title.txt" to look up the dialog title text.
     */
    public static String RB_KEY = "ExpressionValueEditorAdapter.";

    protected String m_labelTitle = RB.getStringResource(RB_KEY, "Title.txt");

    public ExpressionValueEditorAdapter(BusinessModel businessModel,
            SASJavaHelp javaHelp)
    {
        super(businessModel, javaHelp);
    }

    /**
     * Sets the dialog title, then lets the base class lay out the dialog.
     */

    protected void layoutDialog(Frame parent)
    {
        // The instanceof test is false both for a null dialog and for one that is not an AWT
        // Dialog, and either of these keeps its existing title.
        if( _editDialog instanceof Dialog )
            ((Dialog) _editDialog).setTitle(m_labelTitle);

        super.layoutDialog(parent);
    }

}
