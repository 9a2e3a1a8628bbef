/*
 * Adapts the base editor to filter items: filter data is stored as the base class's expression, a
 * filter item type is narrowed to an expression type, and a flag that is set before layout decides
 * whether the dialog lets the user change the type.
 */
package com.ralnoro.swing.visuals.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface;
import com.ralnoro.swing.util.SASJavaHelp;

import java.awt.Dialog;
import java.awt.Frame;

public class FilterItemEditorAdapter extends BaseEditorAdapter implements
        FilterItemEditorInterface
{

    public static String RB_KEY = "FilterItemEditorAdapter.";
    protected String m_labelTitle = RB.getStringResource(RB_KEY, "Title.txt");;
    /**
     * Defaults to allowing type changes and is read only in layoutDialog, so a new value takes
     * effect at the next layout.
     */
    protected boolean _canChangeType=true;

    public FilterItemEditorAdapter(BusinessModel businessModel,
            SASJavaHelp javaHelp)
    {
        super(businessModel, javaHelp);
    }

    public void setFilterItemData(Object filterItemData)
    {
       // Filter data and expression are one stored value, so this replaces whatever expression was
       // set before.
       super.setExpression(filterItemData);
    }

    public Object getFilterItemData()
    {
       return super.getExpression();
    }

    public void setFilterItemType(int editableDataItemType)
    {
        int expType = 0;

        // Map the filter item type to an expression type; unknown types become 2
        switch (editableDataItemType)
        {
        case 3:
            expType = 3;
            break;
        case 4:
            expType = 4;
            break;
        case 5:
            expType = 5;
            break;
        case 6:
            expType = 6;
            break;
        default:
            expType = 2;
        }

        this.setExpressionType(expType);

    }

    public void setUserCanChangeType(boolean enabled)
    {
        this._canChangeType = enabled;
    }

    /**
     * Sets the dialog title and whether the type can be changed, then lets
     * the base class lay out the dialog.
     */

    protected void layoutDialog(Frame parent)
    {
        if (_editDialog instanceof Dialog)
            ((Dialog) _editDialog).setTitle(m_labelTitle);
        // Applied on every layout, whether or not the title could be set.
        _editDialog.setTypeEnabled(_canChangeType);
        super.layoutDialog(parent);
    }

}
