package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.calculations.percent.BasePercentCalculationsSelectorAdapter;
import com.ralnoro.dataselectors.calculations.percent.OLAPPercentCalculationsSelectorAdapter;
import com.ralnoro.dataselectors.calculations.percent.PercentCalculationsSelectorDataSource;
import com.ralnoro.dataselectors.calculations.percent.PercentCalculationsSelectorDataSourceInterface;
import com.ralnoro.dataselectors.calculations.percent.PercentCalculationsSelectorInterface;
import com.ralnoro.dataselectors.calculations.percent.PercentCalculationsSelectorOLAPDataSource;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>A View Command that creates a percent calculation selector.  Supported models 
 * are:<ul><li>{@link com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter}
 * <li>{@link com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter}</ul></p>
 *
 */
public class PercentCalculationsCommand extends  BaseSelectorCommand implements CommandStatusInterface{
    private String RB_KEY = "PercentCalculationsCommand."; //$NON-NLS-1$
    private boolean swing;
    /**
     * Fractional items passed in by non-swing apps; commit hands them to the selector model.
     */
    private List fractionalItems;

    /**
     * Constructor
     */
    public  PercentCalculationsCommand(){
    }

    /**
     * Constructor
     * @param name
     */
    public  PercentCalculationsCommand(String name){
        super(name);
    }

    /**
     * Constructor
     * @param name
     * @param actionClass
     */
    public  PercentCalculationsCommand(String name, String actionClass){
        this(name);
        this.actionClass = actionClass;
    }
	
	/**
     * Constructor
     * @param name the command name
     * @param swing whether the app is a swing or jsp app
     */
    public PercentCalculationsCommand(String name, boolean swing) {
      this(name);
      this.setSwing(swing);
    }

    /**
     * This is called automatically when the appropriate menu item is activated.
     * Creates a {@link com.ralnoro.dataselectors.calculations.percent.PercentCalculationsSelectorInterface}
     * instance and sets it on the associated
     * {@link com.ralnoro.dataselectors.DataSelectorInterface} and on this command.
     * For swing apps the fractional items are taken from the data source.
     * @param arg the show command argument
     */
    protected void show(Object arg) {
        DataSelectorInterface selector = getSelector();
        if (selector == null) {
            throw new IllegalStateException(RB.getStringResource(RB_KEY, 
                    "noSelectorError.txt")); //$NON-NLS-1$
        }
 
        // A new adapter is built on every show, unlike commands that reuse an existing selector
        // model. It is null for unsupported models.
        PercentCalculationsSelectorInterface selectorModel = createAdapter(getModel());
        selector.setSelectorModel(selectorModel);
        setSelectorModel(selectorModel);
        // Swing apps take their fractional items from the data source made by createAdapter. The
        // reference is then dropped so that a later show cannot use a stale source.
        if(isSwing() && _dataSource != null){
        	selectorModel.setFractionalItems(_dataSource.getFractionalItems());
        	_dataSource = null;
        }
        eventInfo.clear();
        super.show(arg);
    }

    /**
     * Clears any model event held by the command and calls 
     * {@link BaseSelectorCommand#cancel(Object arg) BaseSelectorCommand cancel} 
     * @param arg the cancel command argument
     */
    public void cancel(Object arg) {
        eventInfo.clear();
        super.cancel(arg);
    }
    
    /**
     * Commits the selector model and sets the eventInfo. For non-swing apps the
     * fractional items of this command are passed to the selector model first.
     * @param arg the command argument
     * @throws IOException If an i/o exception occurs during the execution of the command.
     */
    protected void commit(Object arg) throws IOException{
    	// Assumes show has already set a selector model. A null model here causes a
    	// NullPointerException.
    	PercentCalculationsSelectorInterface selectorModel = (PercentCalculationsSelectorInterface) getSelectorModel();
    	// Non-swing apps set the fractional items from this command. Swing apps keep those loaded
    	// during show.
    	if(!isSwing())
    		selectorModel.setFractionalItems(getFractionalItems());
    	// The commit result map must be non-null; an "EXCEPTION_OCCURRED" entry in it is logged.
    	updateEventInfo(selectorModel.commit());
        super.commit(arg);
    }
    
    /**
     * Copies an array of strings into a list. Arrays which are null will return a null list
     * @param array the strings
     * @return the list of strings, or null
     */
    private List transform(String[] array){
    	// A null array gives null rather than an empty list; otherwise the order is kept.
    	if (array==null)
    		return null;
    	List list = new ArrayList();
    	int size = array.length;
    	for (int i = 0; i < size; i++) {
    		list.add(array[i]);
		}
    	return  list;
    }

    /**
     * Updates the event info and logs any exception reported by the commit.
     * @param infoMap the info update map
     */
    private void updateEventInfo(Map infoMap) {
        // Marks the model as changed even when the commit reported an exception, which is only
        // logged.
        eventSource = model;
        contentsChanged = true;
        Exception e = (Exception)infoMap.get("EXCEPTION_OCCURRED"); //$NON-NLS-1$
        if (e != null) {
            LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
        }
	}
    
    
    /**
	 * Enables (0) or disables (2) the command based on the model property.
	 * @see com.ralnoro.actionprovider.CommandStatusInterface#getCommandStatus(com.ralnoro.actionprovider.ActionSupportFilter)
	 * @param actionFilter the action filter
	 * @return the command status
	 */
	public int getCommandStatus(ActionSupportFilter actionFilter) {
	    // Returns 0 (enabled) on the first result item that is a valid numerator, checked by the
	    // OLAP or relational data source to match the input structure. Returns 2 when there is
	    // none.
	    Object model = actionFilter.getAttribute("model"); //$NON-NLS-1$
	    
	    if (model instanceof BusinessQueryProviderInterface) {
	        BusinessQueryProviderInterface bqProvider = (BusinessQueryProviderInterface)model;
	        if (bqProvider.getBusinessQuery() instanceof DataSelection) {
	            
	            DataSelection ds = (DataSelection)bqProvider.getBusinessQuery();
	            boolean isOLAP = ds.getInputStructure().isOLAP();
	            
	            // Enable the command only if at least one result item is a valid numerator
	            Iterator dataItemIterator = ds.getResultItems().iterator();
	            while (dataItemIterator.hasNext()){
	            	DataItem dataItem = (DataItem)dataItemIterator.next();
	            	if (isOLAP){
	            		if (PercentCalculationsSelectorOLAPDataSource.isValidNumerator(dataItem, ds))
	            			return 0;
	            	}else{
	    	            if (PercentCalculationsSelectorDataSource.isValidNumerator(dataItem, ds))
	    	            	return 0;
    	            
	            	}
	            }            
	        }
	    }
	    return 2;
	}
    
    // data source, used by swing adapter
    private PercentCalculationsSelectorDataSourceInterface _dataSource = null;
    
    /**
     * Creates the proper {@link PercentCalculationsSelectorInterface} implementation
     * according to the given model. The following models are supported:
     * {@link com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter} and
     * {@link com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter}
     * @param model the command model
     * @return a {@link PercentCalculationsSelectorInterface} implementation, or null
     * if the model is not supported
     */
    protected PercentCalculationsSelectorInterface createAdapter(Object model)
    {
    	BasePercentCalculationsSelectorAdapter adapter = null;
		// The OLAP adapter is tested first. _dataSource is set as a side effect for show to read;
		// it stays unchanged for unsupported models.
		if (model instanceof BusinessQueryToOLAPDataSetAdapter) {
			_dataSource = new PercentCalculationsSelectorOLAPDataSource((BusinessQueryProviderInterface)model);
			adapter = new OLAPPercentCalculationsSelectorAdapter(_dataSource);
		} else if (model instanceof BusinessQueryToTableModelAdapter) {
			_dataSource = new PercentCalculationsSelectorDataSource((BusinessQueryProviderInterface)model);
			adapter = new BasePercentCalculationsSelectorAdapter(_dataSource);
		}
		return adapter;
    }
    
    /**
     * Sets the precalculation items
     * @param items list of column names
     */
    public void setFractionalItems(List items){
    	this.fractionalItems = items;
    }
    /**
     * Returns the precalculation items
     * @return list of column names
     */
    public List getFractionalItems(){
    	return this.fractionalItems;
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
}
