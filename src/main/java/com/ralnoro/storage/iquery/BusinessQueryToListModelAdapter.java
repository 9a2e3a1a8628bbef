package com.ralnoro.storage.iquery;

import com.ralnoro.beans.ExtendedBeanInfo;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.jdbc.JDBCAdapter;
import com.ralnoro.storage.jdbc.JDBCToListModelAdapter;

import java.sql.ResultSet;
import java.util.EventObject;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Adapts IQuery BusinessQuery instances to the ListModel interface.
 * @see javax.swing.ListModel
 * @see com.ralnoro.iquery.metadata.business.BusinessQuery
 * 
 */
public class BusinessQueryToListModelAdapter extends BusinessQueryAdapter implements ListModel, ListDataListener
{
	/**
	 * Registered list data listeners.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * ListModelAdapter to handle retrieval of rows from the result set.
	 */
	protected JDBCToListModelAdapter delegateAdapter;
	
	/**
	 * Template text passed on to the delegate adapter for string conversion
	 * from the selected result set.
	 */
	protected String templateText;

	/**
	 * No paramater constructor, only use if intending on manually setting the model.
	 */
	public BusinessQueryToListModelAdapter()
	{
		this(null);
	}

	/**
	 * @param model business query model to adapt
	 */
	public BusinessQueryToListModelAdapter(BusinessQuery model)
	{
		super(model);
	}
	
	/**
	 * @see com.ralnoro.storage.iquery.BusinessQueryAdapter#createDelegateAdapter(ResultSet)
	 */
	protected JDBCAdapter createDelegateAdapter(ResultSet resulSet)
	{
		//Stop listening to the old adapter
		if (delegateAdapter != null)
			delegateAdapter.removeListDataListener(this);
		//Create a new adapter
		delegateAdapter = new JDBCToListModelAdapter(resulSet);
		//Pass on any stored template text
		if (templateText != null)
			delegateAdapter.setTemplateText(templateText);
		//Listen to the new adapter to republish its events
		delegateAdapter.addListDataListener(this);
		return delegateAdapter;
	}

	/**
	 * Add a listener.
	 * @param l listener to add
	 */
	public void addListDataListener(ListDataListener l)
	{
		listenerList.add(ListDataListener.class, l);
	}

	/**
	 * Remove a listener.
	 * @param l listener to remove
	 */
	public void removeListDataListener(ListDataListener l)
	{
		listenerList.remove(ListDataListener.class, l);
	}

	/**
	 * Returns the number of elements in the list.
	 * <b>Note:</b> At design time, without a model, or when the business
	 * query has no result items this returns 0; otherwise the size is taken
	 * from the delegate adapter's result set.
	 * @return ListModel element count
	 */
	public int getSize()
	{
		int size = 0;
		BusinessQuery model = getModel();
		if (model != null)
		{
			// Result item count only decides whether to query; when it is 0 the result set is
			// never touched.
			size = model.getResultItems().size();
			if ((!designTime) && (size > 0))
			{
				//Ensure an update has been attempted to the result set before returning
				init();
				//Get the value from the result set
				return delegateAdapter.getSize();
			}
		}
		// Reached at design time, with no model, or with no result items.
		return 0;
	}

	/**
	 * This method forces the return of data from the result set as its value
	 * can not be observed directly.
	 * @see com.ralnoro.storage.iquery.BusinessQueryAdapter#setResultSetRequeryUsed(boolean)
	 */
	public Object getElementAt(int index)
	{
		//Ensure an update has been attempted to the result set
		init();
		//Get the value from the result set
		return delegateAdapter.getElementAt(index);
	}

	/**
	 * Template text to use for string conversion from selected result set.
	 * @return current template text
	 */
	public String getTemplateText()
	{
		return templateText;
	}

	/**
	 * Template text to use for string conversion from selected result set.
	 * Outside design time it is passed on to the delegate adapter.
	 * @param templateText template text to use for the results of
	 *            {@link #getElementAt(int)}
	 */
	public void setTemplateText(String templateText)
	{
		String oldTemplateText = getTemplateText();
		// A null old value always counts as a change, so setting null over null still fires an
		// event and, outside design time, reaches the delegate.
		if ((oldTemplateText == null) || (!oldTemplateText.equals(templateText)))
		{
			this.templateText = templateText;
			// At design time the text is only stored locally and is not passed on to any delegate.
			if (!designTime)
			{
				//Ensure an update has been attempted to the result set
				init();
				//Pass the value on to the delegate adapter
				delegateAdapter.setTemplateText(templateText);
			}
			spcs.firePropertyChange("templateText", oldTemplateText, templateText);
		}
	}
	
	/**
	 * Simple and default BeanInfo object to use at design time.
	 * @return default beanInfo
	 */
	public static ExtendedBeanInfo getExtendedBeanInfo()
	{
		final String[][][] propertyMetadata =
			{
				{
					{ "Name", "model" },
					{ "Property editor class", "com.ralnoro.beans.editors._InstanceEditor" } },
				{
					{ "Name", "elementAt" },
					{ "Hidden", "true" } },
				{
					{ "Name", "resultSetRequeryUsed" },
					{ "Expert", "true" } },
				{
					{ "Name", "size" },
					{ "Expert", "true" } } };
		ExtendedBeanInfo ebi = new ExtendedBeanInfo();
		ebi.propertyMetadata = propertyMetadata;
		return ebi;
	}

	/**
	 * Fire an existing event as a list data notification event.
	 * @param event event to fire
	 */
	public void fireModelEvent(EventObject event)
	{
		// Only fire ListDataListener
		if (event instanceof ListDataEvent)
		{
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListeners(ListDataListener.class);
			// Notify each listener according to the event type
			int n = listeners.length;
			for (int i = 0; i < n; ++i)
			{
				// Events of any other type reach no listener.
				if (((ListDataEvent) event).getType() == ListDataEvent.CONTENTS_CHANGED)
					((ListDataListener) listeners[i]).contentsChanged((ListDataEvent) event);
				else if (((ListDataEvent) event).getType() == ListDataEvent.INTERVAL_ADDED)
					((ListDataListener) listeners[i]).intervalAdded((ListDataEvent) event);
				else if (((ListDataEvent) event).getType() == ListDataEvent.INTERVAL_REMOVED)
					((ListDataListener) listeners[i]).intervalRemoved((ListDataEvent) event);
			}
		}
	}

	/**
	 * Fire an event indicating that some data in the model has changed.
	 * @see com.ralnoro.storage.iquery.BusinessQueryAdapter#fireModelEvent()
	 */
	public void fireModelEvent()
	{
		if (designTime)
			return;
		// With no rows, lastRow is -1, so the event covers the range 0 to -1.
		int lastRow = getSize() - 1;
		fireModelEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, lastRow));
	}

	/**
	 * ListDataListener implementation.
	 * Sends the event on to this classes listeners.
	 * @param e event to republish
	 */
	public void contentsChanged(ListDataEvent e)
	{
		// The source is changed to this adapter while the type and range are kept, so listeners
		// see this model, not the delegate, as the source.
		ListDataEvent event = new ListDataEvent(this, e.getType(), e.getIndex0(), e.getIndex1());
		fireModelEvent(event);
	}

	/**
	 * ListDataListener implementation.
	 * Sends the event on to this classes listeners.
	 * @param e event to republish
	 */
	public void intervalRemoved(ListDataEvent e)
	{
		// It is routed through contentsChanged, but the original event type is kept, so listeners
		// still get intervalRemoved.
		contentsChanged(e);
	}

	/**
	 * ListDataListener implementation.
	 * Sends the event on to this classes listeners.
	 * @param e event to republish
	 */
	public void intervalAdded(ListDataEvent e)
	{
		// The original event type is kept, so listeners still get intervalAdded.
		contentsChanged(e);
	}
}
