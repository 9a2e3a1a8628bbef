package com.ralnoro.storage.iquery;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.jdbc.JDBCAdapter;
import com.ralnoro.storage.jdbc.JDBCToComboBoxModelAdapter;

import java.sql.ResultSet;

import javax.swing.ComboBoxModel;

/**
 * Adapts IQuery BusinessQuery instances to the ComboBoxModel interface.
 * @see com.ralnoro.iquery.metadata.business.BusinessQuery
 * @see javax.swing.ComboBoxModel
 * 
 */
public class BusinessQueryToComboBoxModelAdapter extends BusinessQueryToListModelAdapter implements ComboBoxModel
{
	/**
	 * Currently Selected Object.
	 * The value of this is only used at design time.
	 */
	protected Object selectedItem;

	/**
	 * No paramater constructor, only use if intending on manually setting the model.
	 */
	public BusinessQueryToComboBoxModelAdapter()
	{
		this(null);
	}

	/**
	 * @param businessQueryModel business query model to adapt
	 */
	public BusinessQueryToComboBoxModelAdapter(BusinessQuery businessQueryModel)
	{
		super(businessQueryModel);
	}
	
	/**
	 * @see com.ralnoro.storage.iquery.BusinessQueryToListModelAdapter#createDelegateAdapter(ResultSet)
	 */
	protected JDBCAdapter createDelegateAdapter(ResultSet resulSet)
	{
		//Stop listening to the old adapter
		if (delegateAdapter != null)
			delegateAdapter.removeListDataListener(this);
		//Create a new adapter
		delegateAdapter = new JDBCToComboBoxModelAdapter(resulSet);
		//Pass on any stored template text
		if (templateText != null)
			delegateAdapter.setTemplateText(templateText);
		//Listen to the new adapter to republish its events
		delegateAdapter.addListDataListener(this);
		return delegateAdapter;
	}

	/**
	 * Get the selected item. At design time the locally stored item is
	 * returned, otherwise the delegate adapter's selection.
	 * @return the selected item
	 */
	public Object getSelectedItem()
	{
		if (designTime)
		{
			return selectedItem;
		}
		else
		{
			init();
			// init runs first so the delegate adapter exists before it is cast and read.
			return ((JDBCToComboBoxModelAdapter) delegateAdapter).getSelectedItem();
		}
	}

	/**
	 * Set the selected item and fire a "selectedItem" property change
	 * if it differs from the current one.
	 * @param anItem the list object to select or null to clear the selection
	 */
	public void setSelectedItem(Object anItem)
	{
		Object oldSelectedItem = getSelectedItem();
		// This is an identity comparison, so an equal but distinct object is still treated as a
		// change and fires an event.
		if (oldSelectedItem != anItem)
		{
			if (designTime)
			{
				//Set the selected item.
				selectedItem = anItem;
			}
			else
			{
				//Set the selected item.
				((JDBCToComboBoxModelAdapter) delegateAdapter).setSelectedItem(anItem);
			}
			// The event fires in both modes, after the new selection is stored.
			spcs.firePropertyChange("selectedItem", oldSelectedItem, anItem);
		}
	}
}
