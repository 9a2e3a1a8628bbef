package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.beans.PropertyChangeSource;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.find.FindSelectorInterface;
import com.ralnoro.dataselectors.find.OLAPFindSelectorAdapter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.log.LoggerRepository;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Command to present the find visual
 */
public class FindSelectorCommand extends BaseSelectorCommand implements CommandSupportedInterface, PropertyChangeListener {

	// holds the key/values for find options
	protected String  findType;
	protected String  findCondition;
	protected String  findValue;
	protected String  findDirection;
	protected FindSelectorInterface adapter;
	
	// row number of first viewer cell selected
	protected int     rowNumber;
	// column number of first viewer cell selected
	protected int     columnNumber;

	// used to listen for selection startColumn and startRow changes
	protected PropertyChangeSource viewerComponent;

	// row number of first found cell
	private int firstFoundRowNumber;
	// column number of first found cell
	private int firstFoundColumnNumber;
	// used to hold last found rowNumber
	private Object previousRowNumber;
	// used to hold last found columnNumber
	private Object previousColumnNumber;
	// options of the last find, used to detect a new find
	private String previousFindDirection;
	private String previousFindType;
	private String previousFindValue;
	private String previousFindCondition;
	// flag indicating the info found
	private boolean found;

	/**
	 * Only the no-argument constructor makes the command non-modal, so the find window can stay
	 * open while the viewer keeps taking selection events; the named constructors keep the base
	 * default.
	 */
	public FindSelectorCommand() {
		super();
		setModal(false);
	}

	/**
	 * @param name
	 */
	public FindSelectorCommand(String name) {
		super(name);
		
	}

	/**
	 * @param name
	 * @param actionClass
	 */
	public FindSelectorCommand(String name, String actionClass) {
		this(name);
        this.actionClass = actionClass;
	}

	/**
	 * Invokes selector and passes it to visual
	 * Does not set attributes
	 *
	 * @param object
	 */
	protected void show(Object object) {

        // The adapter is built only for an OLAP data set. For any other model the selector
        // receives a null model, and process would then fail when it calls find on it.
        model = getModel();
		if (model != null) {

			try {
				FindSelectorInterface adapter = null;
				if (model instanceof OLAPDataSetInterface) {
					OLAPDataSetInterface odsinterface = (OLAPDataSetInterface)model;
					adapter = createAdapter(odsinterface);
					// The search starts from the first viewer cell selected when the window opens;
					// propertyChange keeps this position current afterwards.
					adapter.setCurrentRow(getRowNumber());
					adapter.setCurrentColumn(getColumnNumber());
				}
				DataSelectorInterface rSelector = getSelector();
				rSelector.setSelectorModel(adapter);
			} catch (Exception e) {
				// A failure while building the adapter is logged rather than thrown, so the find
				// window is still shown.
				LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
			}
		}

		//  check to see if the viewComponent attribute is set, use it to listen for selection events
		PropertyChangeSource vwr = getViewerComponent();
		// Registering here is paired with the removal in cancel and commit; each show without one
		// of those adds another registration on the same viewer.
		if (vwr != null) {
			vwr.addPropertyChangeListener(this);
		} else {
			vwr = (PropertyChangeSource) getAttribute("viewComponent");
		}

		// Event data from an earlier cycle is dropped before the base class shows the window.
		eventInfo.clear();
		super.show(object);
	}

	/**
	 * Runs the find on the selector model and then puts out the goto command
	 * for the found rowNumber and columnNumber objects.
	 * Does not set attributes
	 * @param object
	 */
	protected void process(Object object) {

		// Each find request starts with empty event data, so keys from the last request such as
		// ROW or COLUMN never carry over.
		eventInfo.clear();

		FindSelectorInterface adapter = (FindSelectorInterface) selector.getSelectorModel();
        Map findMap = null;
        model = getModel();
		// -1 means the find map gave no number for that axis. The wrap test treats -1 as a match
		// for either axis.
		int rowNumInt = -1;
		int colNumInt = -1;
		String findDirection         = getFindDirection();
		String findType              = getFindType();
		String findValue             = getFindValue();
		String findCondition         = getFindCondition();

		try {
			// the first found row/column numbers are used to detect when wrapping back around to
			// the initial value found
			int firstFoundRowNumber    = getFirstFoundRowNumber();
			int firstFoundColumnNumber = getFirstFoundColumnNumber();

			// execute the find
				findMap = adapter.find(getFindType(), getFindCondition(), getFindValue(), getFindDirection());

				// The map may hold a row number, a column number or both. The values are parsed
				// from their string form, so any value whose toString is an integer works.
				Object rowNum = findMap.get("ROW_NUMBER");
				Object colNum = findMap.get("COLUMN_NUMBER");
			if (rowNum != null) {
				rowNumInt = new Integer(rowNum.toString()).intValue();
			}

			if (colNum != null) {
				colNumInt = new Integer(colNum.toString()).intValue();
			}

			// check last find; if it is a new find then reset the flag
			if (!findDirection.equals(previousFindDirection) ||
				!findType.equals(previousFindType) ||
				!findValue.equals(previousFindValue) ||
				!findCondition.equals(previousFindCondition)) {
				// set the found flag to false for a new find action
				found = false;
			}

			// An empty result counts as not found only when neither key is present, even if one of
			// the keys maps to null.
			if (!(findMap.containsKey("ROW_NUMBER") || findMap.containsKey("COLUMN_NUMBER"))) {
				// this will allow the viewer to maintain the selection on a not found
				found = false;
				// tell the request not to refresh the viewer
				Object request = getAttribute("request");
				if (request != null) {
					// setAttribute is looked up by reflection, so no servlet type is needed at
					// compile time. It is found only if the request class declares exactly
					// (String, Boolean), and any failure is ignored so a not-found result is still
					// reported.
					Class[] types = new Class[] { String.class, Boolean.class };
					try {
						Method method = request.getClass().getMethod("setAttribute", types);
						method.invoke(request, new Object[] {"REFRESH_VIEWER", Boolean.FALSE});
					} catch (Exception e) {}
				}

				// put out that we cant find the string
				eventInfo.put("action", "notfound");
                eventSource = model;
            } else if (found && (rowNumInt == -1 || firstFoundRowNumber == rowNumInt)
                         && (colNumInt == -1 || firstFoundColumnNumber == colNumInt)) {
            	// the search wrapped back around to the first found cell
            	found = false;               

				eventInfo.put("action", "searchwrapped");
                eventSource = model;
				// On a wrap the viewer is sent back to the last cell found before the wrap, not
				// the repeated first cell, and the adapter's position is reset to match it.
				if (rowNumInt != -1) {
					eventInfo.put("ROW", "GOTO");
					eventInfo.put("ROW_NUMBER", getPreviousRowNumber());
					adapter.setCurrentRow(new Integer(getPreviousRowNumber().toString()).intValue());
				}

				if (colNumInt != -1) {
					eventInfo.put("COLUMN", "GOTO");
					eventInfo.put("COLUMN_NUMBER", getPreviousColumnNumber());
					adapter.setCurrentColumn(new Integer(getPreviousColumnNumber().toString()).intValue());
				}
			} else {
								

				// In the find type, "1" searches rows and "2" searches columns; any other value
				// searches cells and uses both numbers.
				if (findType.equalsIgnoreCase("1")) {
					if (rowNum != null) {
						// save the values to set back when the search wraps
						setPreviousRowNumber(rowNum);
						// The first-found cell is recorded only at the first hit of a search.
						// Repeated hits leave it alone so the wrap test can still recognise it.
						if (!found) {
							setFirstFoundRowNumber(rowNumInt);				
						}
					}
					eventInfo.put("ROW", "GOTO");
					eventInfo.put("ROW_NUMBER", rowNum);					
				} else if (findType.equalsIgnoreCase("2")) {
					if (colNum != null) {
						// save the values to set back when the search wraps
						setPreviousColumnNumber(colNum);						
						if (!found) {
							setFirstFoundColumnNumber(colNumInt);				
						}
					}
					eventInfo.put("COLUMN", "GOTO");
					eventInfo.put("COLUMN_NUMBER", colNum);					
				} else {
					if (rowNum != null) {					
						// save the values to set back when the search wraps
						setPreviousRowNumber(rowNum);						
						if (!found) {
							setFirstFoundRowNumber(rowNumInt);				
				    }
				}

					if (colNum != null) {
						// save the values to set back when the search wraps
						setPreviousColumnNumber(colNum);						
					if (!found) {
							setFirstFoundColumnNumber(colNumInt);
		}
	}
					eventInfo.put("ROW_COLUMN", "GOTO");
					if(rowNum!=null)
						eventInfo.put("ROW_NUMBER", rowNum);
					if(colNum!=null)
						eventInfo.put("COLUMN_NUMBER", colNum);					
				}

                eventSource = model;
				
				// set the found flag to true so the firstFoundRowNumber or firstFoundColumnNumber does not get reset
				found = true;
			}
		}
		catch (OLAPException e){
			// put out that an error occurred
			eventInfo.put("action", "error");
            eventSource = model;
		}

		// These are stored on every path, including not found and error, so the new-search test in
		// the next call compares against this request.
		previousFindDirection = findDirection;
		previousFindType = findType;
		previousFindValue = findValue;
		previousFindCondition = findCondition;

		contentsChanged = true;
		
		// The request and response are passed on with the event so the receiver can render the
		// result.
		eventInfo.put("request", getAttribute("request"));
		eventInfo.put("response", getAttribute("response"));
		return;
	}

	/**
	 * @param object
	 */
	public void cancel(Object object) {

		eventInfo.clear();
		// The viewer listener is removed so that a closed find window no longer moves the
		// adapter's current position.
		adapter = null;
		
		PropertyChangeSource vwr = getViewerComponent();
		if (vwr != null) {
			vwr.removePropertyChangeListener(this);
		}
		
		super.cancel(object);
	}

	/**
	 * Commits selector data
	 * @param object
	 */
	protected void commit(Object object) throws IOException{


		// Unlike cancel, commit does not call the base class.
		eventInfo.clear();
		adapter = null;
		
		PropertyChangeSource vwr = getViewerComponent();
		if (vwr != null) {
			vwr.removePropertyChangeListener(this);
		}
	}

	/**
	 * @param ods
	 * @return FindSelectorInterface
	 */
	protected FindSelectorInterface createAdapter(OLAPDataSetInterface ods) {

		return new OLAPFindSelectorAdapter(ods);
	}

	/**
	 *
	 * @param actionFilter ActionSupportFilter
	 * @return boolean
	 */
	public boolean isSupported(ActionSupportFilter actionFilter) {
        boolean isSupported = false;

		// Find is offered only for a model that supplies a business query allowing result-item
		// actions. Any other model, including null, is reported as unsupported.
		Object dataModel = actionFilter.getAttribute("model");
		if (dataModel instanceof BusinessQueryProviderInterface) {
			BusinessQuery bq = ((BusinessQueryProviderInterface)dataModel).getBusinessQuery();
			isSupported = bq.isActionSupported(BusinessQueryActionType.RESULT_ITEM);
		}
        return isSupported;
	}

	/**
	 * Get the condition used with finding
	 *
	 * @return String
	 */
	public String getFindCondition() {
		return findCondition;
	}

	/**
	 * Get the direction of the find
	 *
	 * @return String
	 */
	public String getFindDirection() {
		return findDirection;
	}

	/**
	 * Get the find type - either find in a row or column
	 * @return String
	 */
	public String getFindType() {
		return findType;
	}

	/**
	 * Get the value to find
	 *
	 * @return String
	 */
	public String getFindValue() {
		return findValue;
	}

	/**
	 * Set the condition used to find
	 * @param string
	 */
	public void setFindCondition(String string) {
		findCondition = string;
	}

	/**
	 * Set the direction of the find
	 * @param string
	 */
	public void setFindDirection(String string) {
		findDirection = string;
	}

	/**
	 * Set the type to find in - either row or column
	 * @param string
	 */
	public void setFindType(String string) {
		findType = string;
	}

	/**
	 * Set the value to find
	 * @param string
	 */
	public void setFindValue(String string) {
		findValue = string;
	}

	/**
	 * Gives the column number associated with the first selected cell in the viewer
	 * when the find window is displayed
	 *
	 * @return int
	 */
	public int getColumnNumber() {
		return columnNumber;
	}

	/**
	 * Gives the row number associated with the first selected cell in the viewer
	 * when the find window is displayed
	 *
	 * @return int
	 */
	public int getRowNumber() {
		return rowNumber;
	}

	/**
	 * Set the columnNumber associated with the first selected cell in the viewer
	 *
	 * @param column
	 */
	public void setColumnNumber(int column) {
		columnNumber = column;
	}

	/**
	 * Set the rowNumber associated with the first selected cell in the viewer
	 *
	 * @param row
	 */
	public void setRowNumber(int row) {
		rowNumber = row;
	}

	/**
	 * Sets the viewer that is listened to for property change events from
	 *
	 * @param viewer
	 */
	public void setViewerComponent(PropertyChangeSource viewer) {

		viewerComponent = viewer;
	}

	/**
	 * Gets the viewer from which the property change events are listened to
	 *
	 * @return PropertyChangeSource
	 */
	public PropertyChangeSource getViewerComponent() {

		return viewerComponent;
	}

	/**
	 * Listens to the startRow and startColumn property changes and updates the
	 * appropriate row or column number
	 *
	 * @see com.ralnoro.beans.PropertyChangeSource
	 */
	public void propertyChange(PropertyChangeEvent event) {

		// Only startColumn and startRow are acted on, matched without regard to case, and their
		// new value must be an Integer. Other property names are ignored, whatever their value.
		Integer roworcolumn = (event.getNewValue() instanceof Integer) ? (Integer) event.getNewValue() : null;

		FindSelectorInterface adapter = (FindSelectorInterface) selector.getSelectorModel();
		if (event.getPropertyName().equalsIgnoreCase("startColumn")) {

			setColumnNumber(roworcolumn.intValue());
			adapter.setCurrentColumn(getColumnNumber());
		} else if (event.getPropertyName().equalsIgnoreCase("startRow")) {

			setRowNumber(roworcolumn.intValue());
			adapter.setCurrentRow(getRowNumber());
		}
	}

	/**
	 * @return column number of the first column found in the find command
	 */
	private int getFirstFoundColumnNumber(){
		return firstFoundColumnNumber;
	}

	/**
	 * @return row number of the first row found in the find command
	 */
	private int getFirstFoundRowNumber(){
		return firstFoundRowNumber;
	}


	/**
	 * @param number column number of the first column found in the find command
	 */
	private void setFirstFoundColumnNumber(int number){
		firstFoundColumnNumber = number;
	}

	/**
	 * @param number row number of the first row found in the find command
	 */
	private void setFirstFoundRowNumber(int number){
		firstFoundRowNumber = number;
	}


	/**
	 * @return column number of the last column found in the find command
	 */
	private Object getPreviousColumnNumber(){
		return previousColumnNumber;
	}

	/**
	 * @return row number of the last row found in the find command
	 */
	private Object getPreviousRowNumber(){
		return previousRowNumber;
	}


	/**
	 * @param number column number of the last column found in the find command
	 */
	private void setPreviousColumnNumber(Object number){
		previousColumnNumber = number;
	}

	/**
	 * @param number row number of the last row found in the find command
	 */
	private void setPreviousRowNumber(Object number){
		previousRowNumber = number;
	}
}
