package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.filters.timebased.TimeBasedFilterAdapterInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapter;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterDataSource;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterDataSourceInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <code>OLAPTimeBasedFilterCommand</code> shows a time based filter selector
 * for an app that has an OLAP business query in its data model and applies
 * the resulting filter to the selected data item. Supported models are
 * {@link com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface}
 * implementations.
 * </P>
 * 
 */
public class OLAPTimeBasedFilterCommand extends BaseSelectorCommand implements CommandStatusInterface{
	/**
	 * Prefix for the resource-bundle keys of this command; the message name is appended, as in the
	 * "noSelectorError.txt" lookup in show.
	 */
	private String RB_KEY = "OLAPTimeBasedFilterCommand."; //$NON-NLS-1$
	
	protected String remoteAction;
	/** Do we need to refresh the business query when this command is committed? */
	 protected boolean isRefreshBusinessQueryOnCommit;
	 
	/**
	 * Charset used by setRemoteAction to URL-decode the incoming value.
	 */
	private static String ENCODING                               = "UTF-8"; //$NON-NLS-1$
	private boolean swing;
	
	/**
	 * Constructor
	 */
	public OLAPTimeBasedFilterCommand(){
		// The no-argument form refreshes the business query on commit by default.
		this(true);
	}
	
	/**
	 * Constructor
	 * @param isRefreshBusinessQueryOnCommit
	 */
	public OLAPTimeBasedFilterCommand(boolean isRefreshBusinessQueryOnCommit){
		super();
		this.isRefreshBusinessQueryOnCommit = isRefreshBusinessQueryOnCommit;

	}
	
	/**
	 * Constructor
	 * @param name
	 */
	public OLAPTimeBasedFilterCommand(String name){
		super(name);
		// Commands created by name always refresh the business query on commit.
		isRefreshBusinessQueryOnCommit = true;
	}

	/**
	 * Constructor
	 * @param name
	 * @param actionClass
	 */
	public OLAPTimeBasedFilterCommand(String name, String actionClass){
		// Delegating to the name constructor already sets the refresh flag; the later assignment
		// repeats it.
		this(name);
		this.actionClass = actionClass;
		isRefreshBusinessQueryOnCommit = true;
	}
	
	/**
     * Constructor
     * @param name the command name
     * @param swing whether the app is a swing or jsp app
     */
    public OLAPTimeBasedFilterCommand(String name, boolean swing) {
      this(name);
      this.setSwing(swing);
    }
	
	/**
	 * This is called automatically when the appropriate menu item is activated.
	 * It creates the selector model if needed and sets it on the
	 * {@link com.ralnoro.dataselectors.DataSelectorInterface} this command
	 * is connected to.
	 * @see com.ralnoro.commands.dataselectors.BaseSelectorCommand#show(java.lang.Object)
	 */
	protected void show(Object arg) {
		DataSelectorInterface selector = getSelector();
		if (selector == null) {
			throw new IllegalStateException(RB.getStringResource(RB_KEY, 
    	            "noSelectorError.txt")); //$NON-NLS-1$
		}
		
		// An existing selector model is reused across shows, so the adapter's state survives a
		// cancel. A new one is built only when none is set yet.
		Object selectorModel = getSelectorModel();
		if (selectorModel == null) {
			// For a model that is not a BusinessQueryProviderInterface this gives null, and null
			// is then set on the selector.
			selectorModel = createAdapter(getModel());
			setSelectorModel(selectorModel);
		}
		selector.setSelectorModel(selectorModel);
		
		// Clears event info left from an earlier round so that super.show does not report a stale
		// change.
		eventInfo.clear();
		super.show(arg);
	}
	
    /**
	 * @see com.ralnoro.actionprovider.commands.Command#cancel(java.lang.Object)
	 * @param arg the cancel command argument
	 */
	public void cancel(Object arg) {
		// Clears event info before the base cancel so that a cancelled dialog reports no change.
		eventInfo.clear();
		super.cancel(arg);
		closeSelector();
	}
	
	/**
	 * @see com.ralnoro.actionprovider.commands.Command#commit(java.lang.Object)
	 * @param arg the commit command argument
	 * @throws IOException
	 */
	protected void commit(Object arg) throws IOException{
		// Only a TimeBasedFilterAdapterInterface whose data item is a DataItem gets a filter. In
		// every other case the commit still reaches super.commit and closeSelector.
		Object adapter = getSelectorModel();
		if (adapter instanceof TimeBasedFilterAdapterInterface){
			Object dataItem = ((TimeBasedFilterAdapterInterface)adapter).getDataItem();
			if (dataItem instanceof DataItem){
				String showOption = getShowOption();
				if (showOption != null) {
					StepFilterInterface filter = null;
					// Show options: "NPERIODS" builds an N-periods or first/last filter, "ACROSS"
					// gives null today, and "RANGE" builds a range filter. Any other value adds
					// nothing.
					if (showOption.equals("NPERIODS")) { //$NON-NLS-1$
						filter = newNPeriodsFilter();
					}
					else if (showOption.equals("ACROSS")) { //$NON-NLS-1$
						filter = newNParallelPeriodsFilter();
					}
					else if (showOption.equals("RANGE")) { //$NON-NLS-1$
						filter = newRangeFilter();
					}
				
					// Earlier time and member filters are removed only when a new filter was
					// built. A failed build leaves the existing steps in place.
					if (filter != null) {
						List oldSteps = ((DataItem) dataItem).getSteps();
						removeNotCompatibleFilters((DataItem) dataItem);
						// A MetadataException from addStep is logged, the removed filters are put
						// back and the refresh below is skipped.
						boolean stepAdded = false;
						try {
							((DataItem) dataItem).addStep(filter);
							stepAdded = true;
						} catch (MetadataException e) {
							LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
							try {
								((DataItem) dataItem).setSteps(oldSteps);
							} catch (MetadataException me) {
								LoggerRepository.getLogger(this.getClass().getName(), null).error(me.getMessage(), me);
							}
						}
										
						
		        		// The query is handed back to the model only when refresh-on-commit is
		        		// set. Otherwise the step is added to the data item but the model is not
		        		// refreshed.
		        		if (stepAdded && isRefreshBusinessQueryOnCommit && model instanceof BusinessQueryProviderInterface){
		        			
		        			try {
		        				BusinessQuery businessQuery = getBusinessQuery(model);
						        //have the model handle the updated query.
		        				((BusinessQueryProviderInterface)model).refreshBusinessQuery(businessQuery);
		        				
						        // Event source and change flag are set only after a refresh
						        // succeeds. An IntelligentQueryException is thrown on as an
						        // IOException.
						        eventSource = model;
						        contentsChanged = true;
						    } catch (IntelligentQueryException e) {
						        throw (IOException) new IOException(e.getMessage()).initCause(e);
						    }
		        		}
						
					}
				}
			}
		}
		super.commit(arg);
		closeSelector();
	}
	
	/**
	 * Returns null when the model does not provide a business query.
	 */
	private BusinessQuery getBusinessQuery(Object model){
    	BusinessQuery businessQuery = null;
    	if (model instanceof BusinessQueryProviderInterface){
    		businessQuery = ((BusinessQueryProviderInterface)model).getBusinessQuery();
    	}
    	return businessQuery;
    }
	
	/**
	 * Removes previously defined filters which are not compatible with the
	 * new filters
	 * @param dataItem the data item
	 */
	private void removeNotCompatibleFilters(DataItem dataItem) {
		// Removes one step at a time and then scans again, because each removal shifts the indexes
		// of the later steps. It stops when no time or member filter is left.
		if (dataItem != null) {
			// A copy is scanned, so the index found is taken from the step list as it stands
			// before this removal.
			List steps = ListFactory.newList(dataItem.getSteps());
			if (steps != null && steps.size() > 0) {
				int found = indexOfNotCompatibleFilter(steps);
				if (found >= 0) {
					dataItem.removeStep(found);
					removeNotCompatibleFilters(dataItem);
				}
			}
		}
	}
	
	/**
	 * Checks if the given steps contains a filter which is not compatible with
	 * the created ones.
	 * @param steps the steps list
	 * @return an integer which represents the found filter index (if any)
	 */
	private int indexOfNotCompatibleFilter(List steps){
		// Returns the index of the first time-first/last, time-N-periods, time-range or member
		// filter, or -1 when there is none. All four types count as conflicting with a new time
		// filter.
		int found = -1;
		if (steps != null) {
			int nSteps = steps.size();
			Object step = null;
			for (int i=0;i<nSteps;i++) {
				step = steps.get(i);
				if (step instanceof DataItemTimeFirstLastPeriodsFilter ||
					step instanceof DataItemTimeNPeriodsFilter ||
					step instanceof DataItemTimeRangeFilter ||
					step instanceof DataItemMemberFilter) {
					found = i;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Creates a {@link DataItemTimeNPeriodsFilter} or a
	 * {@link DataItemTimeFirstLastPeriodsFilter} according to the current
	 * settings.
	 * @return a {@link DataItemTimeNPeriodsFilter} or a
	 * {@link DataItemTimeFirstLastPeriodsFilter}
	 */
	private StepFilterInterface newNPeriodsFilter(){
		Object filter = null;
		String numberOfPeriods = getNumberOfPeriods();
		if (numberOfPeriods != null) {
			String selectOption = getSelectOption();
			if (selectOption != null) {
				// "STARTINGPERIOD" counts forward from the start. Any other select option counts
				// backward from the end.
				String direction = "STARTINGPERIOD".equals(selectOption) ?  //$NON-NLS-1$
						"FORWARD" : "BACKWARD"; //$NON-NLS-1$ //$NON-NLS-2$
				OLAPTimeBasedFilterAdapterInterface adapter = (OLAPTimeBasedFilterAdapterInterface) getSelectorModel();
				if (adapter != null) {
					String level = adapter.getPeriodType();
					// A date is used only when the period option on the side that matches the
					// direction is "SELECTEDPERIOD". Otherwise the filter is anchored on the
					// level.
					String date = null;
					if ("FORWARD".equals(direction) && //$NON-NLS-1$
						"SELECTEDPERIOD".equals(getStartingPeriodOption())) { //$NON-NLS-1$
						date = adapter.getSelectedStartingPeriod();
					}
					else if ("BACKWARD".equals(direction) && //$NON-NLS-1$
							"SELECTEDPERIOD".equals(getEndingPeriodOption())) { //$NON-NLS-1$
						date = adapter.getSelectedEndingPeriod();
					}
					// The text is parsed as a double and truncated, so "3.7" gives 3. Text that
					// cannot be parsed leaves -1, so no filter is built.
					int nPeriods = -1;
					try {
						nPeriods =  new Double(Double.parseDouble(numberOfPeriods)).intValue();
					} catch (NumberFormatException e) { }
					// A count of zero or less builds no filter. A given date wins over the level;
					// with neither, the result is null.
					if (nPeriods > 0) {
						if (date != null) {
							filter = new DataItemTimeNPeriodsFilter(nPeriods, direction, date);
						}
						else if (level != null) {
							filter = new DataItemTimeFirstLastPeriodsFilter(nPeriods, direction, level);
						}
					}
				}
			}
		}
		return (StepFilterInterface)filter;
	}
	
	/**
	 * Parallel periods filters are not supported; always returns null.
	 * @return null
	 */
	private StepFilterInterface newNParallelPeriodsFilter() {
		// Always null, so the "ACROSS" option leaves the data item's steps unchanged.
		StepFilterInterface filter = null;
		return filter;
	}
	
	/**
	 * Creates a DataItemTimeRangeFilter according to the current selector
	 * settings.
	 * @return a DataItemTimeRangeFilter
	 */
	private StepFilterInterface newRangeFilter() {
		StepFilterInterface filter = null;
		String startDate = null;
		String endDate = null;
		
		String startingPeriodOption = getStartingPeriodOption();
		String endingPeriodOption = getEndingPeriodOption();
		OLAPTimeBasedFilterAdapterInterface adapter = (OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		// The filter is built only when both period options are set. Its level is always set from
		// the adapter's period type.
		if (startingPeriodOption != null && endingPeriodOption != null && adapter != null) {
			filter = new DataItemTimeRangeFilter();
			((DataItemTimeRangeFilter)filter).setLevel (adapter.getPeriodType());
			// "FIRSTPERIOD" leaves the start open and "LASTPERIOD" leaves the end open. In each
			// case no bound member is set on that side.
			startDate = "FIRSTPERIOD".equals(startingPeriodOption) ? null : 
						 adapter.getSelectedStartingPeriod();
			endDate = "LASTPERIOD".equals(endingPeriodOption) ? null : 
					   adapter.getSelectedEndingPeriod();
			if (startDate != null) {
				((DataItemTimeRangeFilter)filter).setStartDateMember(startDate);
			}
			if (endDate != null) {
				((DataItemTimeRangeFilter)filter).setEndDateMember(endDate);
			}
		}
		return filter;
	}
	
	/**
	 * Creates the {@link OLAPTimeBasedFilterAdapterInterface} implementation
	 * for the given model. Models implementing
	 * {@link com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface}
	 * are supported; for others null is returned.
	 * @param model the command model
	 * @return an {@link OLAPTimeBasedFilterAdapterInterface} implementation or null
	 */
	protected OLAPTimeBasedFilterAdapterInterface createAdapter(Object model) {
		OLAPTimeBasedFilterAdapterInterface adapter = null;
		if (model instanceof BusinessQueryProviderInterface ) {
			OLAPTimeBasedFilterAdapterDataSourceInterface dataSource = 
                new OLAPTimeBasedFilterAdapterDataSource((BusinessQueryProviderInterface)model);
			adapter = new OLAPTimeBasedFilterAdapter(dataSource);
			
		}
		return adapter;
	}
	
	/**
	 * Updates the event info 
	 * @param infoMap the info update map
	 */
	private void updateEventInfo(Map infoMap) {
		// Marks the model as changed whatever the map holds. A reported exception is only logged.
		eventSource = model;
        contentsChanged = true;
        Exception e = (Exception)infoMap.get("EXCEPTION_OCCURRED"); //$NON-NLS-1$
        if (e != null) {
            LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
        }
    }
	
	
	/**
	 * Returns the command status: 0 (enabled) for an OLAP data selection,
	 * 2 (disabled) otherwise.
	 * @see com.ralnoro.actionprovider.CommandStatusInterface#getCommandStatus(com.ralnoro.actionprovider.ActionSupportFilter)
	 * @param actionFilter the action filter
	 * @return the command status
	 */
	public int getCommandStatus(ActionSupportFilter actionFilter) {
	    // Status 0 enables the command and 2 disables it. It is enabled only for a DataSelection
	    // whose input structure is OLAP.
	    Object model = actionFilter.getAttribute("model"); //$NON-NLS-1$
	    
	    if (model instanceof BusinessQueryProviderInterface) {
	        BusinessQueryProviderInterface bqProvider = (BusinessQueryProviderInterface)model;
	        if (bqProvider.getBusinessQuery() instanceof DataSelection) {
	            
	            DataSelection ds = (DataSelection)bqProvider.getBusinessQuery();
	            if (ds.getInputStructure().isOLAP()) {
	                return 0;
	            }
	        }
	    }
	    return 2;
	}
	
	/**
     * Sets if the command is for a swing application or not.
     * @param swing true if the application is swing; false, otherwise
     */
    public void setSwing(boolean swing) {
      this.swing = swing;
    }

    /**
     * Indicates if app is swing.
     * 
     * @return boolean - true if app is swing and false if it is jsp.
     */
    public boolean isSwing() {
      return swing;
    }

    /**
     * @see com.ralnoro.actionprovider.AbstractCommand#process(java.lang.Object)
     */
    protected void process(Object arg) {
	    eventInfo.clear();
		super.process(arg);
		// Each process round resets the remote action to an empty string.
		this.setRemoteAction("");
	}

	/**
	 * Throws when there is no selector model or it has the wrong type, unlike the accessors below,
	 * which do nothing when the model is null.
	 */
	public void setPanelVisible(boolean visible)
	{
		Object selectorModel = this.getSelectorModel();
		if (selectorModel == null) { 
			throw new IllegalStateException(RB.getStringResource(RB_KEY,
					"nullAdapter.txt", getLocale())); //$NON-NLS-1$
		}

		if (!(selectorModel instanceof OLAPTimeBasedFilterAdapterInterface))
		{
			throw new IllegalStateException(RB.getStringResource(RB_KEY,
					"invalidAdapterType.txt", getLocale())); //$NON-NLS-1$
		}
		
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) selectorModel;
		adapter.setPanelVisible(visible);
	}
	
	/**
	 * The accessors below pass straight to the adapter. They return null, or do nothing, until
	 * show has created the selector model.
	 */
	public String getPeriodType() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getPeriodType();
		}
		return value;
	}
	
	public void setPeriodType(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setPeriodType(value);
		}
	}
	
	public String getNumberOfPeriods() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getNumberOfPeriods();
		}
		return value;
	}
	
	public void setNumberOfPeriods(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setNumberOfPeriods(value);
		}
	}
	
	public String getSelectOption() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getSelectOption();
		}
		return value;
	}
	
	public void setSelectOption(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setSelectOption(value);
		}
	}
	
	public String getStartingPeriodOption() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getStartingPeriodOption();
		}
		return value;
	}
	
	public void setStartingPeriodOption(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setStartingPeriodOption(value);
		}
	}
	
	public String getEndingPeriodOption() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getEndingPeriodOption();
		}
		return value;
	}
	
	public void setEndingPeriodOption(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setEndingPeriodOption(value);
		}
	}
	
	public String[] getSelectedPeriods() {
		String[] value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getSelectedPeriods();
		}
		return value;
	}
	
	public void setSelectedPeriods(String [] values) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setSelectedPeriods(values);
		}
	}
	
	public String getShowOption() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getShowOption();
		}
		return value;
	}
	
	public void setShowOption(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setShowOption(value);
		}
	}
	
	public String getSelectedStartingPeriod() {	
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			value = adapter.getSelectedStartingPeriod();
		}
		return value;
	}
	
	public void setSelectedStartingPeriod(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setSelectedStartingPeriod(value);
		}
	}
	
	public String getSelectedEndingPeriod() {
		String value = null;
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if ( adapter != null ) {
			value = adapter.getSelectedEndingPeriod();
		}
		return value;
	}
	
	public void setSelectedEndingPeriod(String value) {
		OLAPTimeBasedFilterAdapterInterface adapter = 
			(OLAPTimeBasedFilterAdapterInterface) getSelectorModel(); 
		if (adapter != null) {
			adapter.setSelectedEndingPeriod(value);
		}
	}
	
	/**
	 * Defines the remote action to perform.
	 * @param value the remote action to perform
	 */
	public void setRemoteAction(String value){
		try {
			// The value is URL-decoded as UTF-8 and trimmed. If the charset is not supported, the
			// error is logged and the previous value is kept.
			remoteAction = URLDecoder.decode(value, ENCODING).trim();
		} catch (UnsupportedEncodingException e) {
			LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
		}
	}
	/**
	 * @return the remote action
	 */
	public String getRemoteAction(){
		return remoteAction;
	}
}
