package com.ralnoro.storage.iquery;

import com.ralnoro.MissingValues;
import com.ralnoro.beans.ExtendedBeanInfo;
import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.jdbc.JDBCAdapter;
import com.ralnoro.storage.jdbc.JDBCToTableModelAdapter;
import com.ralnoro.swing.event.SwingTableModelEvent;
import com.ralnoro.swing.visuals.tableview.TableColumnUniqueIDInterface;
import com.ralnoro.table.ColumnAlignmentInterface;
import com.ralnoro.table.FormattedInterface;
import com.ralnoro.table.MoveColumnInterface;
import com.ralnoro.table.SortException;
import com.ralnoro.table.SortableInterface;
import com.ralnoro.table.StaticColumnInfoInterface;
import com.ralnoro.table.TableException;
import com.ralnoro.table.TrueRowCountCalculatedInterface;
import com.ralnoro.util.Util;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * <code>BusinessQueryToTableModelAdapter</code>  is a <code>TableModel</code> adapter that exposes the tabular 
 * results of an instance of an <code>com.ralnoro.iquery.metadata.business.BusinessQuery</code> object. The model 
 * data is accessible after a query is submitted. The <code>BusinessQueryToTableModelAdapter</code> implements 
 * interfaces that allow control over association between the <code>BusinessQueryToTableModelAdapter</code> and 
 * the associated <code>QueryConnection</code> object.
 *
 * @see com.ralnoro.storage.iquery.BusinessQueryAdapter
 * @see javax.swing.table.TableModel
 */
public class BusinessQueryToTableModelAdapter extends BusinessQueryAdapter implements TableModel, TableModelListener,
		TrueRowCountCalculatedInterface, SortableInterface, FormattedInterface, StaticColumnInfoInterface, MoveColumnInterface,
		PropertyChangeListener, ColumnAlignmentInterface, TableColumnUniqueIDInterface {

	public static final String RB_KEY = "BusinessQueryToTableModelAdapter.";

	/* list of listeners for the model events */
	protected EventListenerList listenerList = new EventListenerList();

	/** The TableModel that is the delegate. **/
	protected JDBCToTableModelAdapter delegateAdapter;

	/** The row count of the table model. **/
	protected int rowCount;

	/** The type of column info to be used. */
	protected String columnInfoUsed;

	/** The actual amount to read ahead. */
	protected int readAheadAmount;

	/** Determines whether accurate row count should be calculated. */
	protected boolean trueRowCountCalculated;

	/** Indicates whether sorting is allowed. **/
	protected boolean sortAllowed;

	/** Indicates whether to return any predefined sorts from the BQ model. **/
	protected boolean predefinedSortsReturned;

	/** The flag that is true if formatted data is used and false otherwise. */
	protected boolean formattedDataUsed;

	/** Indicates the locale used to format data. by default uses the locale of the execution environment. */
	protected Locale formatLocale;

	/** This object is used in the process of formatting data. */
	protected ObjectToStringTransform objectToStringTransform;

	/** Column info name for labels. */
	public static final String LABEL = "LABEL";

	/** This list indicates the order in which sorted columns have taken */
	private List sortedDataItemList;

	/** The sorted column names **/
	private String[] sortedColumns;

	/** The current sort direction types **/
	private int[] sortDirections;

	/** If true ignores events generated as a result of a request in this adapter. */
	private boolean ignoreTableModelEvents;

	/** If true then table model events are being stored in this adapter. */
	private boolean storeTableModelEvents;

	/** This list maintains the TableModelEvents stored for later firing. */
	private List storedTableEvents;

	/**
	 * This list holds a list of DataItems to avoid getDataItem retrievals resulting in a null to be stored multiple times if it
	 * cannot be found in the business model.
	 */
	private Map modelDataItems;

	/**
	 * Flag to indicate whether dual ResultSets are used or not dual resultsets(ResultSets having formatted ad unformatted data
	 * for wuaery items) are used if true.
	 */
	private boolean useDualResultSets;

	/** flag to inidicate whether retrieving dual resultSet's formatted data */
	private boolean retrievingFormattedDualResultSetData;

	/** flag to inidicate whether retrieving dual resultSet's unformatted data */
	private boolean retrievingUnformattedDualResultSetData;

	/** list of label change events for data items in business model */
	private List labelChangeEventList;

	/** default value of useDualResultSets Flag . set to true by default. */
	public static final boolean DEFAULT_POLICY_ON_USING_DUAL_RESULT_SETS = true;

	/**
	 * Basic constructor for <code>BusinessQueryToTableModelAdapter</code>. The adapter is not associated with a business query
	 * model or a <code>QueryConnectionInterface</code> object.
	 */
	public BusinessQueryToTableModelAdapter() {
		this(null);
	}

	/**
	 * Initialize the adapter with a <code>BusinessQuery</code> model.
	 * 
	 * @param model the <code>BusinessQuery</code> model that this adapter is associated with.
	 */
	public BusinessQueryToTableModelAdapter(BusinessQuery model) {
		this(model, null);
	}

	/**
	 * Initialize the adapter with a <code>BusinessQuery</code> model and a <code>QueryConnection</code> object.
	 * 
	 * @param model the <code>BusinessQuery</code> model that this adapter is associated with.
	 * @param queryConnection The <code>QueryConnection</code> object that this adapter is associated with.
	 */
	public BusinessQueryToTableModelAdapter(BusinessQuery model, QueryConnectionInterface queryConnection) {
		super(model, queryConnection);
		useDualResultSets = DEFAULT_POLICY_ON_USING_DUAL_RESULT_SETS;
		initFields();
		setupDualFormatResultSet();
	}

	/**
	 * Create a BusinessQueryToTableModelAdapter from a BusinessQuery model and a query connector with a retrievalPolicy.
	 * 
	 * @param model The BusinessQuery model that this adapter is associated with.
	 * @param queryConnector The QueryConnector object that this adapter is associated with.
	 * @param retrievalPolicy The RetrievalPolicy object that controls the behavior of this adapter.
	 */
	public BusinessQueryToTableModelAdapter(BusinessQuery model, QueryConnectorInterface queryConnector,
			RetrievalPolicy retrievalPolicy) {
		this(model, queryConnector, retrievalPolicy, DEFAULT_POLICY_ON_USING_DUAL_RESULT_SETS);
	}

	/**
	 * Create a BusinessQueryToTableModelAdapter from a BusinessQuery model and a query connector with a retrievalPolicy, with a
	 * flag to specify whether to use dual result sets or not.
	 * 
	 * @param model the <code>BusinessQuery</code> model that this adapter is associated with.
	 * @param queryConnector The <code>QueryConnector</code> object that this adapter is associated with.
	 * @param retrievalPolicy The <code>RetrievalPolicy</code> object that controls the behavior of this adapter.
	 * @param useDualResultSets Flag to specigy whether dual resultSets are used or not.
	 */
	public BusinessQueryToTableModelAdapter(BusinessQuery model, QueryConnectorInterface queryConnector,
			RetrievalPolicy retrievalPolicy, boolean useDualResultSets) {
		super(model, queryConnector, retrievalPolicy);
		this.useDualResultSets = useDualResultSets;
		initFields();
		setupDualFormatResultSet();

		if (retrievalPolicy != null) {
			OfflineResultSetConfiguration offlineConfig = retrievalPolicy.getOfflineResultSetConfiguration();
			if (offlineConfig != null && offlineConfig.isOfflineResultSetsEnabled()) {
				// An offline result set starts without an exact row count and reads ahead by the
				// configured memory block size.
				trueRowCountCalculated = false; // default to false
				// readAheadAmount is only required in the case of offline resultSet
				readAheadAmount = offlineConfig.getMemoryBlockSize();
			}
		}
	}

	/*
	 * flag to set formattedLiteral data columns in dual resultSet will always return formatted data
	 */
	private void setupDualFormatResultSet() {
		// if dual resultSets are used then by default
		if (getBusinessQuery() != null && useDualResultSets) {
			List resultItems = getBusinessQuery().getSelectedItems();
			Iterator iter = resultItems.iterator();
			while (iter.hasNext()) {
				SelectedItem selectedItem = (SelectedItem) iter.next();
				DataItem dataItem = selectedItem.getItem();
				// Only column-structured items are forced; other structures and items without a
				// structure are skipped.
				if (dataItem == null || dataItem.getStructure() == null || !(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_COLUMN))) {
					continue;
				}
				int formatType = selectedItem.getFormatType();
				if (formatType != 1) {
					// always force formatting for data items in dual resultSet
					selectedItem.setFormatType(1);
				}

			}
		}
	}

	/**
	 * This method inits the fields to their default values.
	 */
	private void initFields() {
		columnInfoUsed = LABEL;
		sortedDataItemList = new ArrayList();
		modelDataItems = new HashMap();
		sortAllowed = true;
		sortedColumns = new String[0];
		sortDirections = new int[0];
		readAheadAmount = 1000; // default on creation
		formattedDataUsed = true; // default on creation
		ignoreTableModelEvents = false;
		storeTableModelEvents = false;
		storedTableEvents = new ArrayList(2);
		labelChangeEventList = new ArrayList();
		formatLocale = Locale.getDefault();
		// use default transform
		objectToStringTransform = ObjectToStringTransform.defaultInstance;
	}

	/**
	 * Creates the delegate TableModel adapter.
	 * 
	 * @return the newly created <code>TableModel</code> adapter.
	 */
	protected JDBCAdapter createDelegateAdapter(ResultSet resulSet) {
		// The old delegate stops forwarding to this adapter before it is replaced, so its events
		// are not delivered twice.
		if (delegateAdapter != null) {
			delegateAdapter.removeTableModelListener(this);
		}

		// Delegate that reads formatted or unformatted values when dual result sets are in use
		delegateAdapter = new JDBCToTableModelAdapter(resulSet) {
			protected Object retrieveValueAt(int col, ResultSet result) throws SQLException {
				// if required retireve data from formatted resultSet
				if (retrievingFormattedDualResultSetData) {

					String value = result.getString(col);

					// We need to check against wasNull for dual result sets because we have forced formatting on every DI in
					// a BQ with duallresult sets
					// Only consider this case when item has a formatted value. This will typically be the case when the item
					// has a double value.
					List resultItems = getVisibleResultItems(getBusinessQuery());
					// Result set columns are 1-based while the visible item list is 0-based, so
					// column 1 maps to list index 0.
					DataItem di = (DataItem) resultItems.get(col - 1);
					boolean isFormattingForced = di.isFormattingForced();
					// With dual result sets every column item is forced to format type 1, so a
					// null here is mapped to a missing value unless the item forces formatting and
					// the string itself is present.
					if (result.wasNull() && (!isFormattingForced || value == null)) {
						int colType = this.meta.getColumnType(col);
						// Character columns show an empty string for a missing value; all other
						// types show the transformed missing-value dot.
						if (colType == Types.CHAR || colType == Types.VARCHAR) {
							return "";
						}
						// Dot is the missing value indicator
						return ObjectToStringTransform.defaultInstance.transform(MissingValues.Dot);
					}
					if (value != null && isTrimUsed()) {
						return value.trim();
					}
					return value;
				} else if (retrievingUnformattedDualResultSetData) {
					// if retrieving unformatted data, handle the call here
					Object value = result.getObject(col);
					if (result.wasNull()) {
						// Dot is the missing value indicator
						value = MissingValues.Dot;
					}
					return value;
				}
				// When neither dual retrieval flag is set, the delegate reads the value in its
				// usual way.
				return super.retrieveValueAt(col, result);
			}
		};

		// The delegate receives every cached property, because setters only push values to it once
		// the adapter is initialized.
		delegateAdapter.setReadAheadAmount(readAheadAmount);
		delegateAdapter.setFormattedDataUsed(formattedDataUsed);
		delegateAdapter.setColumnInfoUsed(columnInfoUsed);
		delegateAdapter.setTrueRowCountCalculated(trueRowCountCalculated);
		delegateAdapter.setFormatLocale(formatLocale);
		delegateAdapter.addTableModelListener(this);
		return delegateAdapter;
	}

	/**
	 * Sets or stores an object in the table model at the given row and column.
	 * 
	 * @param object the object to store
	 * @param row the row in which the <code>value</code> is placed
	 * @param col the column in which the <code>value</code> is placed
	 */
	public void setValueAt(Object object, int row, int col) {
		init();
		delegateAdapter.setValueAt(object, row, col);
	}

	/**
	 * Returns the name of the column at the specified index.
	 * 
	 * @param index the column index
	 * @return the name of the column at the specified index
	 */
	public String getColumnName(int index) {
		// At design time the name comes from the item label, and null is returned when there is no
		// model.
		if (designTime) {
			BusinessQuery model = getModel();
			String name = null;
			if (model != null) {
				name = ((DataItem) getVisibleResultItems(model).get(index)).getLabel();
			}
			return name;
		}
		else {
			init();
			return delegateAdapter.getColumnName(index);
		}
	}

	/**
	 * Returns the number of columns in the model.
	 * 
	 * @return the number of columns in the model
	 */
	public int getColumnCount() {
		BusinessQuery model = getModel();
		if(model != null) {
			int size = getVisibleResultItems(model).size(); 
			// At design time, or when no column is visible, the count is 0 and the delegate is
			// never initialized.
			if(designTime || size <= 0) {
				return 0;
			}
			init();
			return delegateAdapter.getColumnCount();
		}
		return 0;
	}

	/**
	 * Returns the class corresponding to the table column at the specified index.
	 * 
	 * @param col the column index
	 * @return the class corresponding to the table column at the specified index
	 */
	public Class getColumnClass(int col) {
		init();
		return delegateAdapter.getColumnClass(col);
	}

	/**
	 * The same as <code>getColumnClass</code> except that the return value of this method ignores any property state values
	 * (such as <code>formattedDataUsed</code> and <code>formatLocale</code>) that would normal cause the return value of
	 * <code>getColumnClass</code> to be <code>String.class</code>.
	 * 
	 * @see #getColumnClass
	 * @param col the column index
	 * @return the class corresponding to the table column at the specified index
	 */
	public Class getUnformattedColumnClass(int col) {
		init();
		return delegateAdapter.getUnformattedColumnClass(col);
	}

	/**
	 * Implements <code>ColumnAlignmentInterface</code>.
	 */
	public int getColumnAlignment(int columnIndex) {
		DataItem di = getDataItem(columnIndex);
		if (di != null) {
			int exprType = di.getExpressionTypeIgnoringFormattingForced();
			// these expression types are right aligned, all others left aligned
			if (exprType == 4 || exprType == 2 || exprType == 5 || exprType == 6) {
				return 4;
			}
		}
		return 2;
	}

	/**
	 * Returns the row count.
	 * 
	 * @return the row count
	 */
	public int getRowCount() {
		BusinessQuery model = getModel();
		if(model != null) {
			int size = getVisibleResultItems(model).size(); 
			if(designTime || size <= 0) {
				return 0;
			}
			init();
			return delegateAdapter.getRowCount();
		}
		return 0;
	}

	/**
	 * Returns the value of the cell specified by <code>row</code> and <code>col</code>.
	 * 
	 * @param row the row index
	 * @param col the column index
	 * @return the value of the table cell specified by <code>row</code> and <code>col</code>
	 */
	public Object getValueAt(int row, int col) {
		init();
		if (isFormattedDataUsed()) {
			return getFormattedValueAt(row, col);
		}
		else if (!isDualResultSetsAvailable() && isFormattedDataReturned()) {
			// If we have dual results sets, getUnformattedValueAt will always return unformatted data
			return delegateAdapter.getValueAt(row, col);
		}
		else {
			return getUnformattedValueAt(row, col);
		}
	}

	/**
	 * Returns whether the cell at the specified row/column is editable.
	 * 
	 * @param row the row index
	 * @param col the column index
	 * @return whether the cell at the specified row/column is editable
	 */
	public boolean isCellEditable(int row, int col) {
		init();
		return delegateAdapter.isCellEditable(row, col);
	}

	/**
	 * Returns the value for <code>columnInfoUsed</code>.
	 * 
	 * @return the value for <code>columnInfoUsed</code>
	 */
	public String getColumnInfoUsed() {
		return columnInfoUsed;
	}

	/**
	 * Sets the value for <code>columnInfoUsed</code>.
	 * 
	 * @param info the new value for <code>columnInfoUsed</code>
	 */
	public void setColumnInfoUsed(String info) {
		String oldInfo = getColumnInfoUsed();
		// The comparison ignores case, so a change of case alone is not applied or reported.
		if (!oldInfo.equalsIgnoreCase(info)) {
			columnInfoUsed = info;
			if (initialized) {
				delegateAdapter.setColumnInfoUsed(info);
				fireModelEvent();
			}
			spcs.firePropertyChange("columnInfoUsed", oldInfo, info);
		}
	}

	/**
	 * Returns the column informationfrom a column position.
	 * 
	 * @param index the column index
	 * @param columnInfoName the name of the column information
	 * @return the column information
	 */
	public Object getColumnInfo(int index, String columnInfoName) throws TableException {
		return delegateAdapter.getColumnInfo(index, columnInfoName);
	}

	public String[] getColumnInfoNames() throws TableException {
		return delegateAdapter.getColumnInfoNames();
	}

	/**
	 * Sets the value for <code>trueRowCountCalculated</code>.
	 * 
	 * @param calculated the new value for <code>trueRowCountCalculated</code>
	 */
	public void setTrueRowCountCalculated(boolean calculated) {
		boolean oldValue = isTrueRowCountCalculated();
		if (oldValue != calculated) {
			trueRowCountCalculated = calculated;
			if (!designTime) {
				init();
				delegateAdapter.setTrueRowCountCalculated(calculated);
			}
			// The old value sent with the event is the opposite of the new one, which holds
			// because this runs only on a change.
			spcs.firePropertyChange("trueRowCountCalculated",
					calculated ? Boolean.FALSE : Boolean.TRUE,
					calculated ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/**
	 * Gets if the true row count is calculated.
	 * 
	 * @return the current value of <code>trueRowCountCalculated</code>
	 */
	public boolean isTrueRowCountCalculated() {
		return trueRowCountCalculated;
	}

	/**
	 * Sets the true read-ahead amount.
	 * 
	 * @param readAheadAmount The amount to read ahead.
	 */
	public void setReadAheadAmount(int readAheadAmount) {
		int oldReadAheadAmount = getReadAheadAmount();
		if (oldReadAheadAmount != readAheadAmount) {
			this.readAheadAmount = readAheadAmount;
			if (!designTime) {
				init();
				delegateAdapter.setReadAheadAmount(readAheadAmount);
			}
			spcs.firePropertyChange("readAheadAmount", oldReadAheadAmount, readAheadAmount);
		}
	}

	/**
	 * Returns the read-ahead amount.
	 * 
	 * @return the value for <code>readAheadAmount</code>
	 */
	public int getReadAheadAmount() {
		return readAheadAmount;
	}

	/**
	 * Sorts the specified columns in the direction indicated.
	 * 
	 * @param columnNames a <code>java.lang.String</code> array of columns
	 * @param direction an integer array containing the direction for each column
	 */
	public void sort(String[] columnNames, int[] direction) throws SortException {

		try {
			// Set before the validation checks so the finally block always resets it; the
			// delegate's events during the re-query are replaced by the explicit events fired
			// below.
			ignoreTableModelEvents = true;
			if (!isSortAllowed()) {
				throw new IllegalStateException(RB.getStringResource(RB_KEY, "sortNotAllowed.ex.txt"));
			}

			if (columnNames.length != direction.length) {
				throw new SortException();
			}

			//verify values of direction array
			for (int i = 0; i < direction.length - 1; i++) {
				if (direction[i] != 0 && direction[i] != 1) {
					throw new SortException();
				}
			}

			//verify column names
			if (columnNames.length > 0) {

				//First, clear existing sort directions, then add new listing
				clearSort();

				//store new sort directions and columns
				sortedColumns = new String[columnNames.length];
				System.arraycopy(columnNames, 0, sortedColumns, 0, columnNames.length);
				sortDirections = new int[direction.length];
				System.arraycopy(direction, 0, sortDirections, 0, direction.length);

				//set the sort properties for the corresponding columns
				for (int i = 0; i < columnNames.length; i++) {
					String columnName = columnNames[i];
					if (columnName != null && columnName.length() > 0) {
						DataItemActionType sortDirection = (direction[i] == 0) ?
								DataItemActionType.SORT_ASCENDING : DataItemActionType.SORT_DESCENDING;

						// Modify BQ's DataItem
						DataItem dataItem = getDataItem(columnName);
						if (dataItem != null) {
							try {
								dataItem.setSortDirection(sortDirection);
							}
							catch (MetadataException mdex) {
								// do nothing;
							}
							sortedDataItemList.add(dataItem);
						}
					}
				}

				if (!sortedDataItemList.isEmpty()) {
					try {
						// Metadata failures are swallowed, so a column that rejects sorting is
						// skipped and the rest of the sort still applies.
						businessQueryModel.setSortOrderPrecedence(sortedDataItemList);
					}
					catch (MetadataException mdex) {
						//do nothing;
					}

					// Update data in the JDBCToTableModelAdapter
					int oldRowCount = getRowCount();
					initialized = false;
					init();

					// fire event
					int newRowCount = getRowCount();
					if (newRowCount < oldRowCount) {
						// Example: 10 rows before and 7 after gives a delete for rows 7 to 9,
						// followed by an update of rows 0 to 6.
						fireModelEvent(new TableModelEvent(this, newRowCount, oldRowCount - 1,
								TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
					}
					fireModelEvent(new TableModelEvent(this, 0, newRowCount - 1));
				}
			} // clear existing sort only
			else if (!sortedDataItemList.isEmpty()) {
				clearSort();

				sortedColumns = new String[0];
				sortDirections = new int[0];

				// Update data in the JDBCToTableModelAdapter
				initialized = false;
				init();

				// fire event
				fireModelEvent(new TableModelEvent(this, 0, getRowCount() - 1));
			}
		}
		finally {
			ignoreTableModelEvents = false;
		}
	}

	/**
	 * Initializes the sortedColumns and sortDirections array based on the BusinessQuery model.
	 * 
	 */
	private void initializeSortedColumns() {
		sortedDataItemList.clear();

		BusinessQuery model = getModel();
		if(model != null) {
			// Only items whose direction is ascending or descending are kept, so sortedColumns and
			// sortDirections stay index-aligned with sortedDataItemList.
			List sortList = model.getEffectiveSortOrderPrecedence();
			int sortSize = sortList.size();
			List sortedColumnsList = new ArrayList();
			List sortDirectionsList = new ArrayList();

			// go through the sort list and take only those items that are sorted
			for (int i = 0; i < sortSize; i++) {
				DataItem di = (DataItem) sortList.get(i);
				DataItemActionType at = di.getSortDirection();

				if (at == DataItemActionType.SORT_ASCENDING) {
					sortDirectionsList.add(new Integer(0));
					sortedColumnsList.add(di.getResultSetID());
					sortedDataItemList.add(di);
				}
				else if (at == DataItemActionType.SORT_DESCENDING) {
					sortDirectionsList.add(new Integer(1));
					sortedColumnsList.add(di.getResultSetID());
					sortedDataItemList.add(di);
				}
			}

			// now copy info from list to arrays
			int size = sortDirectionsList.size();
			sortedColumns = new String[size];
			sortDirections = new int[size];

			for (int i = 0; i < size; i++) {
				sortDirections[i] = ((Integer) sortDirectionsList.get(i)).intValue();
				sortedColumns[i] = (String) sortedColumnsList.get(i);
			}
		}
		else {
			sortedColumns = new String[0];
			sortDirections = new int[0];
		}
	}

	/**
	 * @param columnName
	 * @return true if DataItem corresponding to column supports sorting in both directions
	 */
	public boolean isColumnSortable(String columnName) {
		DataItem di = getDataItem(columnName);
		if (isSortAllowed() && di != null && di.isActionSupported(DataItemActionType.SORT_ASCENDING) &&
				di.isActionSupported(DataItemActionType.SORT_DESCENDING)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether sorting is allowed.
	 * 
	 * @return whether sorting is allowed
	 */
	public boolean isSortAllowed() {
		return sortAllowed;
	}

	/**
	 * Sets whether the server can allow sorting.
	 * 
	 * @param sortAllowed whether the server can allow sorting
	 */
	public void setSortAllowed(boolean sortAllowed) {
		// no-op
		if (this.sortAllowed == sortAllowed) {
			return;
		}
		this.sortAllowed = sortAllowed;
		spcs.firePropertyChange("sortAllowed", sortAllowed ? Boolean.FALSE : Boolean.TRUE, sortAllowed ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Returns which columns the data is sorted on.
	 * 
	 * @return the columns that the data is sorted on
	 */
	public String[] getSortedColumns() {
		// When predefined sorts are returned, the arrays are rebuilt from the model on each call
		// and replace any sort state held here.
		if (isPredefinedSortsReturned()) {
			initializeSortedColumns();
		}
		return sortedColumns;
	}

	/**
	 * Returns an integer array containing the sort direction of each sorted column (0 ascending, 1 descending).
	 * 
	 * @return an integer array of sort directions.
	 */
	public int[] getSortedDirections() {
		if (isPredefinedSortsReturned()) {
			initializeSortedColumns();
		}
		return sortDirections;
	}

	/**
	 * Clears sort directives from BusinessQuery model, JDBCToTableModelAdaper and from itself.
	 * 
	 */
	private void clearSort() {
		if (!sortedDataItemList.isEmpty()) {
			Iterator listIter = sortedDataItemList.iterator();
			try {
				while (listIter.hasNext()) {
					DataItem dataItem = (DataItem) listIter.next();
					dataItem.setSortDirection(DataItemActionType.SORT_NONE);
				}
				// clear sort list
				businessQueryModel.setSortOrderPrecedence(new ArrayList());
			}
			catch (MetadataException mdex) {
				//do nothing
			}
			sortedDataItemList.clear();
		}
	}

	/**
	 * Return the DataItem corresponding to the specified index.
	 * 
	 * @param columnIndex
	 */
	private DataItem getDataItem(int columnIndex) {
		try {
			// The delegate's column info is 1-based, so table column 0 is looked up at info index
			// 1.
			return getDataItem((String) getColumnInfo(columnIndex + 1, "NAME"));
		}
		catch (TableException te) {
			LoggerRepository.getLogger(this.getClass().getName(), null).error(te.getMessage(), te);
		}
		return null;
	}

	/**
	 * Retrieves the data item based on column name
	 * 
	 * @param columnName
	 */
	private DataItem getDataItem(String columnName) {
		DataItem dataItem = null;
		//check if the data item is already cached
		dataItem = (DataItem) modelDataItems.get(columnName);
		if (dataItem != null) {
			return dataItem;
		}

		// retrieve the data from the model
		BusinessModel businessModel = businessQueryModel.getBusinessModel();
		List dataItems;
		if (businessModel != null) {
			// Names are looked up across all DataItems of the business model when one is present,
			// not only the visible columns.
			dataItems = businessModel.getObjects(1, DataItem.class);
		}
		else {
			dataItems = getVisibleResultItems(businessQueryModel);
		}

		for (int j = 0; j < dataItems.size(); j++) {
			DataItem currItem = (DataItem) dataItems.get(j);
			if (currItem != null && currItem.getResultSetID().equals(columnName)) {
				dataItem = currItem;
				break;
			}
		}

		// store for later retrievals
		modelDataItems.put(columnName, dataItem);
		return dataItem;
	}

	/**
	 * Wraps the delegates isAccurateRowCountAvailable method. See JDBCToTableModelAdapter.isAccurateRowCountAvailable.
	 */
	public boolean isAccurateRowCountAvailable() {
		init();
		return delegateAdapter.isAccurateRowCountAvailable();
	}

	/**
	 * Retrieves the current ExtendedBeanInfo
	 * 
	 * @return the extended bean info associated with this table model adapter
	 */
	public static ExtendedBeanInfo getExtendedBeanInfo() {
		String[][][] propertyMetadata = {
				{
						{ "Name", "model" },
						/*
						 * make sure that the "model" property on this model gets the correct property editor which will create
						 * an _InstanceEditor (tree editor) and match the BusinessQuery type
						 */
						{ "Property editor class", "com.ralnoro.beans.editors._InstanceEditor" }
				},
				/*
				 * make columnClass property hidden since this value depends on whether formattedDataUsed is true or false as
				 * well as what is contained in the record
				 */
				{ { "Name", "columnClass" }, { "Hidden", "true" } },
				// make these properties expert since most of the time they will not need to be set
				{ { "Name", "columnCount" }, { "Expert", "true" } }, { { "Name", "columnName" }, { "Hidden", "true" } },
				{ { "Name", "rowCount" }, { "Expert", "true" } } };

		ExtendedBeanInfo ebi = new ExtendedBeanInfo();
		ebi.propertyMetadata = propertyMetadata;
		return ebi;
	}

	/**
	 * Sets up the items to be notified when a bound property change event occurs on a DataItem in the BusinessQuery model.
	 * 
	 * @param evt PropertyChangeEvent from one of the DataItems
	 */
	public void propertyChange(PropertyChangeEvent evt) {

		if (evt.getPropertyName().equals("label changed")) {
			labelChangeEventList.add(evt);
		}
	}

	/**
	 * Refreshes the adapter with the given BusinessQuery and fires the corresponding model events.
	 * 
	 * @param businessQuery the new BusinessQuery
	 */
	public void refreshBusinessQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
		// cleanup source to avoid problem later
		BusinessQueryAdapterUtil.cleanRelationalQuery(businessQuery);
		// Before first initialization there is no previous state to diff, so the model is simply
		// set and a full header event is fired.
		if (!initialized) {
			setModel(businessQuery);
			init();
			fireModelEvent();
			return;
		}

		int colCount = getColumnCount();
		int rowCount = getRowCount();

		// The old column items are captured before the model changes, so the metadata check below
		// can compare them by result set ID.
		DataItem[] dataItems = new DataItem[colCount];
		for (int i = 0; i < colCount; i++) {
			dataItems[i] = getDataItem(i);
		}

		try {
			isRefreshingBusinessQuery = true;
			setModel(businessQuery);

			// clear the BQObjects associated with old BQ
			modelDataItems.clear();

			// Reset delegate model
			initialized = false;
			init();

			// any internal action from this point onwards cannot fire events
			// we will be firing events
			ignoreTableModelEvents = true;

			int newColCount = getColumnCount();

			// update sortedDataItemList
			int sortedDataItemListSize = sortedDataItemList.size();
			if (sortedDataItemListSize > 0) {
				List newSortedColumns = new ArrayList();
				List newSortedDataItems = new ArrayList();
				List newSortDirections = new ArrayList();

				for (int j = 0; j < sortedDataItemListSize; j++) {
					boolean found = false;
					DataItem sortedDataItem = (DataItem) sortedDataItemList.get(j);

					// A background or hidden item keeps its sort even though it is not a visible column.
					Role role = businessQuery.getResultItemRole(sortedDataItem);
					if (role != Role.BACKGROUND && role != Role.HIDDEN) {
						for (int k = 0; k < newColCount; k++) {
							DataItem di = getDataItem(k);
							if (Util.equal(sortedDataItem.getResultSetID(), di.getResultSetID())) {
								found = true;
								break;
							}
						}
					}
					else { // in the background, in order to be sorted on
						found = true;
					}

					if (found) {
						if (sortedDataItem.getSortDirection() != DataItemActionType.SORT_NONE) {
							// sortedColumns and sortDirections are indexed by the same j as
							// sortedDataItemList, which holds only while the three stay aligned.
							newSortedColumns.add(sortedColumns[j]);
							newSortDirections.add(new Integer(sortDirections[j]));
							newSortedDataItems.add(sortedDataItem);
						}
					}
					else { // if the sorted item is not there anymore, then no need for a sort
						// A sorted item that is no longer a visible column is removed from the
						// query's sort order and unsorted.
						List sortOrder = businessQuery.getSortOrderPrecedence();
						sortOrder.remove(sortedDataItem);
						businessQuery.setSortOrderPrecedence(sortOrder);
						sortedDataItem.setSortDirection(DataItemActionType.SORT_NONE);
					}
				}

				// if no change, no need to reset sortedDataItemList
				if (sortedDataItemList.size() != newSortedDataItems.size()) {
					sortedDataItemList = newSortedDataItems;
					// update sortedColumns
					int sortedColumnsSize = newSortedColumns.size();
					sortedColumns = new String[sortedColumnsSize];
					for (int i = 0; i < sortedColumnsSize; i++) {
						sortedColumns[i] = (String) newSortedColumns.get(i);
					}

					// update sortDirections
					int sortDirectionsSize = newSortDirections.size();
					sortDirections = new int[sortDirectionsSize];
					for (int i = 0; i < sortDirectionsSize; i++) {
						sortDirections[i] = ((Integer) newSortDirections.get(i)).intValue();
					}
					
					fireModelEvent();
					return;
				}
			}

			if (colCount == newColCount) {
				// metadata check
				for (int i = 0; i < newColCount; i++) {
					DataItem di = getDataItem(i);
					// Any column whose result set ID differs means the structure changed, so a
					// full header event is fired.
					if (di == null || !Util.equal(dataItems[i].getResultSetID(), di.getResultSetID())) {
						fireModelEvent();
						return;
					}
				}

				if (!labelChangeEventList.isEmpty()) {
					List items = getVisibleResultItems(getModel());
					int size = items.size();

					Iterator iter = labelChangeEventList.iterator();
					while (iter.hasNext()) {
						PropertyChangeEvent labelChangeEvent = (PropertyChangeEvent) iter.next();
						DataItem source = (DataItem) labelChangeEvent.getSource();
						for (int i = 0; i < size; i++) {
							DataItem di = (DataItem) items.get(i);
							if (di == source) {
								// A label change fires a header event per changed column, and the
								// method returns without firing any row events.
								fireModelEvent(new SwingTableModelEvent(this, -2, -2, i, 17,
										(String) labelChangeEvent.getOldValue(),
										(String) labelChangeEvent.getNewValue()));
								break;
							}
						}
					}

					// update the column names
					initialized = false;
					init();
					return;
				}

				int newRowCount = getRowCount();
				if (rowCount == newRowCount) {
					fireModelEvent(new TableModelEvent(this, 0, newRowCount - 1));
					return;
				}
				if (rowCount > newRowCount) {
					// A shrink reports the removed tail rows as deleted, and a growth reports the
					// new tail rows as inserted; both are followed by an update of all current
					// rows.
					fireModelEvent(new TableModelEvent(this, newRowCount, rowCount - 1, TableModelEvent.ALL_COLUMNS,
							TableModelEvent.DELETE));
				}
				else {
					fireModelEvent(new TableModelEvent(this, rowCount, newRowCount - 1, TableModelEvent.ALL_COLUMNS,
							TableModelEvent.INSERT));
				}
				fireModelEvent(new TableModelEvent(this, 0, newRowCount - 1));
			}
			else {
				fireModelEvent();
			}
		}
		catch (Exception ex) {
			fireModelEvent();
		}
		finally {
			isRefreshingBusinessQuery = false;
			ignoreTableModelEvents = false;
			// Label events are cleared on every exit so they are not applied to the next refresh.
			labelChangeEventList.clear();
		}
	}

	/** This method provides access to the result items that should be visible on the BusinessModel */
	private List getVisibleResultItems(BusinessQuery model) {
		List resultItems = new ArrayList();

		if (model != null) {
			try {
				resultItems = model.getResultItems(Role.COLUMN);

			}
			catch (MetadataException mdex) {
				LoggerRepository.getLogger(this.getClass().getName(), null).error(mdex.getMessage(), mdex);
			}
		}

		return resultItems;
	}

	/**
	 * Sets the BusinessQuery model, moving the DataItem listeners and resetting the sort state.
	 */
	public void setModel(BusinessQuery businessQuery) {

		BusinessQuery oldModel = getModel();

		// Cached lookups and sort state belong to the old query, so they are reset only when the
		// model actually changes.
		if (oldModel != businessQuery) {
			modelDataItems.clear();
			// check if the BQ has Sorts
			if (isPredefinedSortsReturned()) {
				initializeSortedColumns();
			}
			else {
				sortedDataItemList.clear();
				sortedColumns = new String[0];
				sortDirections = new int[0];
			}
		}

		// Remove property-change listeners from DataItems
		if (oldModel != null) {
			List oldDataItems = getVisibleResultItems(oldModel);
			java.util.Iterator it = oldDataItems.iterator();
			while (it.hasNext()) {
				DataItem dItem = (DataItem) it.next();
				// Listeners move from the old visible items to the new ones, so label changes are
				// collected only from current columns.
				dItem.removeListener(this);
			}
		}

		// Add property-change listeners to DataItems
		if (businessQuery != null) {
			List dataItems = getVisibleResultItems(businessQuery);
			java.util.Iterator it = dataItems.iterator();
			while (it.hasNext()) {
				DataItem dItem = (DataItem) it.next();
				dItem.addListener(this);
			}
		}
		super.setModel(businessQuery);

		// always initialize dualResultset configuration .
		setupDualFormatResultSet();

	}

	/**
	 * Fires a new event to listeners.
	 * 
	 * @param e the <code>TableModelEvent</code>
	 */
	public void fireModelEvent(EventObject e) {
		// Only TableModelEvent instances reach listeners; other EventObject types are dropped.
		if (e instanceof TableModelEvent) {
			Object[] listeners = listenerList.getListeners(TableModelListener.class);
			int numListeners = listeners.length;
			for (int i = 0; i < numListeners; i++) {
				((TableModelListener) listeners[i]).tableChanged((TableModelEvent) e);
			}
		}
	}

	/**
	 * Fires a new event to listeners.
	 */
	public void fireModelEvent() {
		fireModelEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}

	/**
	 * Adds a <code>TableModelListener</code> to the listener list.
	 * 
	 * @param l the <code>TableModelListener</code> to add
	 */
	public void addTableModelListener(TableModelListener l) {
		listenerList.add(TableModelListener.class, l);
	}

	/**
	 * Removes the specified <code>TableModelListener</code> from the listener list.
	 * 
	 * @param l the <code>TableModelListener</code> to remove
	 */
	public void removeTableModelListener(TableModelListener l) {
		listenerList.remove(TableModelListener.class, l);
	}

	/**
	 * Forwards the event to the listeners.
	 */
	public void tableChanged(TableModelEvent e) {
		//generate a new event to forward to listeners (don't send the
		//event that we get from the delegate since the source may not be set
		// correctly.
		if (!ignoreTableModelEvents) {
			TableModelEvent event = new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType());
			if (storeTableModelEvents) {
				storedTableEvents.add(event);
			}
			else {
				fireModelEvent(event);
			}
		}
	}

	/**
	 * Fires all table model events stored from the underlying delegate model. Clears the list after firing.
	 */
	private void fireStoredTableEvents() {
		// The list is copied and cleared before firing, so events a listener causes during firing
		// go into a fresh list and are not lost or looped over.
		List eventList = (List) ((ArrayList) storedTableEvents).clone();
		storedTableEvents.clear();
		Iterator iter = eventList.iterator();
		while (iter.hasNext()) {
			TableModelEvent event = (TableModelEvent) iter.next();
			iter.remove();
			fireModelEvent(event);
		}
	}

	/**
	 * Returns the formatted value for a given row and column index.
	 * 
	 * @param rowIndex the row index
	 * @param columnIndex the column index
	 * @return the value of the table at the row/column specified formatted as a String value
	 */
	public String getFormattedValueAt(int rowIndex, int columnIndex) {
		init();
		try {
			Object value = null;

			//if dual resultSet incase is available
			//then get formatted data from the apropriate resultSet
			if (isDualResultSetsAvailable()) {
				try {
					// This flag sends the delegate's retrieveValueAt into the formatted branch; it
					// is cleared in finally so later reads take the default path.
					retrievingFormattedDualResultSetData = true;
					value = delegateAdapter.getValueAt(rowIndex, columnIndex);
				}
				finally {
					retrievingFormattedDualResultSetData = false;
				}
			}
			// if resultSet does not have a second resultSet and data is formatted,
			// then get the data from delegate as it is formatted
			else if (isFormattedDataReturned()) {
				if (isFormattedDataUsed()) {
					// Events fired by the delegate are stored until its
					// settings are restored to their original state.
					storeTableModelEvents = true;

					// If formattedDataUsed is true, turn off for delegate, get value, reset delegate
					try {
						delegateAdapter.setFormattedDataUsed(false);
						value = delegateAdapter.getValueAt(rowIndex, columnIndex);
					}
					finally {
						// The delegate flag is always restored from this adapter's own field, even
						// if the read throws.
						delegateAdapter.setFormattedDataUsed(formattedDataUsed);
					}
				}
				else {
					value = delegateAdapter.getValueAt(rowIndex, columnIndex);
				}
			}
			else {
				value = delegateAdapter.getFormattedValueAt(rowIndex, columnIndex);
			}

			// A null value is returned as an empty string rather than null.
			if (value == null) {
				return "";
			}
			else {
				return (String) objectToStringTransform.transform(value);
			}

		}
		finally {
			// Fire the events stored while the delegate settings were changed.
			if (storeTableModelEvents) {
				storeTableModelEvents = false;
				fireStoredTableEvents();
			}
		}
	}

	/**
	 * This method returns true if each value in the SAS data set is already formatted based on how it should appear in a table
	 * view.
	 * 
	 * @see getColumnClass
	 * @return a boolean that indicates if formatted data is returned from the SAS server
	 */
	public boolean isFormattedDataReturned() {
		if (isDualResultSetsAvailable()) {
			return true;
		}
		else {
			return super.isFormattedDataReturned();
		}
	}

	/**
	 * Indicates the format that is applied to the indicated column.
	 * 
	 * @param columnIndex the column index
	 * @return returns a format String object for the given column that can be passed to <code>SASDateFormat</code>
	 * @see com.ralnoro.util.SASDateFormat
	 * @see com.ralnoro.util.SASDateTimeFormat
	 */
	public String getFormat(int columnIndex) {
		init();
		return delegateAdapter.getFormat(columnIndex);
	}

	/**
	 * Sets the flag that indicates how the column value associated with a given row and column is obtained. If
	 * <code>useFormattedData</code> is true then use the formatted value returned by <code>getFormattedValueAt</code> otherwise
	 * use the value returned by <code>getUnformattedValueAt</code>.
	 * 
	 * @see javax.swing.table.TableModel#getValueAt
	 * @see #getFormattedValueAt
	 * @see #getUnformattedValueAt
	 * @param useFormattedData <code>true</code> if formatted data is used
	 */
	public void setFormattedDataUsed(boolean useFormattedData) {
		if (useFormattedData != formattedDataUsed) {
			boolean old = formattedDataUsed;
			formattedDataUsed = useFormattedData;
			if (initialized) {
				delegateAdapter.setFormattedDataUsed(formattedDataUsed);
			}
			// Events are sent as old and not-old, which matches the new value since this runs only
			// on a change.
			spcs.firePropertyChange("formattedDataUsed", old ? Boolean.TRUE : Boolean.FALSE, old ? Boolean.FALSE
					: Boolean.TRUE);
		}

	}

	/**
	 * Indicates whether the value returned by <code>getValueAt</code> uses formatted data or unformatted data.
	 * 
	 * @see javax.swing.table.TableModel#getValueAt
	 * @return <code>true</code> if formatted data is used
	 */
	public boolean isFormattedDataUsed() {
		return formattedDataUsed;
	}

	/**
	 * This method returns the unformatted data associated with a given row and column.
	 * 
	 * @param rowIndex the row position
	 * @param columnIndex the column position
	 * @return the unformatted data that is associated with the given row and column pair
	 */
	public Object getUnformattedValueAt(int rowIndex, int columnIndex) {
		init();
		try {
			boolean isDualResultSetsAvailable = isDualResultSetsAvailable();

			// Without dual result sets, a server that returns only formatted data has no
			// unformatted value to give.
			if (isFormattedDataReturned() && !isDualResultSetsAvailable) {
				throw new IllegalStateException(RB.getStringResource(RB_KEY, "getUnformattedData.ex.txt"));
			}

			//if the right resultset to handle the call based on dual resultSetConfiguration;
			if (isDualResultSetsAvailable) {
				// This flag sends the delegate's retrieveValueAt into the unformatted branch for
				// this read only.
				retrievingUnformattedDualResultSetData = true;
			}

			if (isFormattedDataUsed()) {
				// Events fired by the delegate are stored until its
				// settings are restored to their original state.
				storeTableModelEvents = true;
				try {
					delegateAdapter.setFormattedDataUsed(false);
					return delegateAdapter.getValueAt(rowIndex, columnIndex);
				}
				finally {
					delegateAdapter.setFormattedDataUsed(formattedDataUsed);
				}
			}
			else {
				return delegateAdapter.getValueAt(rowIndex, columnIndex);
			}
		}
		finally {
			// Fire the events stored while the delegate settings were changed.
			if (storeTableModelEvents) {
				storeTableModelEvents = false;
				fireStoredTableEvents();
			}
			// The unformatted flag is cleared on every exit path, so a later formatted read is not
			// misrouted.
			retrievingUnformattedDualResultSetData = false;
		}
	}

	/**
	 * This method sets the locale value.
	 * 
	 * @param locale the locale based on <code>formatLocale</code> for formatting and parsing the <code>NumberFormat</code>
	 */
	public void setFormatLocale(Locale locale) {
		// This is a reference comparison, so passing an equal but distinct Locale still counts as
		// a change.
		if (formatLocale != locale) {
			Locale oldFormatLocale = formatLocale;
			formatLocale = (locale == null) ? Locale.getDefault() : locale;
			// update objectToStringTransform if locales change
			objectToStringTransform = new ObjectToStringTransform(locale);

			if (initialized) {
				delegateAdapter.setFormatLocale(formatLocale);
			}

			spcs.firePropertyChange("formatLocale", oldFormatLocale, formatLocale);
		}
	}

	/**
	 * This method retrieves the locale value.
	 * 
	 * @return the locale based on <code>formatLocale</code>
	 */
	public Locale getFormatLocale() {
		return formatLocale;
	}

	/**
	 * @param columnIndex the index of the column that is moved
	 * @param newIndex the column index that the column should move to
	 */
	public void moveColumn(int columnIndex, int newIndex) {
		try {
			ignoreTableModelEvents = true;

			if (columnIndex == newIndex) {
				return;
			}

			try {
				BusinessQuery businessQuery = getModel();
				List list = getVisibleResultItems(businessQuery);
				// Both indexes must fall within the visible columns, and the check runs before the
				// query is changed.
				if (columnIndex < 0 || columnIndex >= list.size() || newIndex < 0 || newIndex >= list.size()) {
					throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidColumnIndex.txt"));
				}

				DataItem dataItem = (DataItem) list.get(columnIndex);
				// The role is read before removal so the item is reinserted with the same role.
				Role role = businessQuery.getResultItemRole(dataItem);
				businessQuery.removeResultItem(dataItem);

				// Insert the DataItem of interest relative to the model
				businessQuery.insertResultItemsAt(dataItem, role, newIndex);

				// Update data in the JDBCToTableModelAdapter
				initialized = false;
				init();

				// Fire a new event to the listeners
				fireModelEvent(new SwingTableModelEvent(this, -2, -2, columnIndex, 44, newIndex));

				// The row count is read after the move so that the re-initialized delegate fetches
				// its rows.
				getRowCount();

			}
			catch (Exception ex) {
				LoggerRepository.getLogger(this.getClass().getName(), null).error(ex.getMessage(), ex);
			}
		}
		finally {
			ignoreTableModelEvents = false;
		}
	}

	/*
	 * This method indicates if columns can be moved.
	 * 
	 * @param columnIndex the index of the column that will be moved
	 * 
	 * @param newIndex the column index that should be moved to
	 * 
	 * @returns Returns TRUE if columns may be moved; FALSE otherwise.
	 */
	public boolean isColumnMoveAllowed(int columnIndex, int newIndex) {
		BusinessQuery businessQuery = getModel();
		// A move is allowed only when the query supports result item actions and both indexes fall
		// within the column count.
		if (businessQuery != null && businessQuery.isActionSupported(BusinessQueryActionType.RESULT_ITEM) && columnIndex >= 0 &&
				columnIndex < getColumnCount() && newIndex >= 0 && newIndex < getColumnCount()) {
			return true;
		}
		return false;
	}

	/**
	 * @param predefinedSortsReturned a boolean value indicating whether predefined sorts should be returned
	 */
	public void setPredefinedSortsReturned(boolean predefinedSortsReturned) {
		if (this.predefinedSortsReturned != predefinedSortsReturned) {
			this.predefinedSortsReturned = predefinedSortsReturned;
			if (this.predefinedSortsReturned) {
				initializeSortedColumns();
			}
			spcs.firePropertyChange("predefinedSortsReturned", this.predefinedSortsReturned ? Boolean.FALSE : Boolean.TRUE,
					this.predefinedSortsReturned ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/**
	 * @return a boolean indicating if predefined sorts should be returned
	 */
	public boolean isPredefinedSortsReturned() {
		return this.predefinedSortsReturned;
	}

	/*
	 * Returns true if dual resultSets returning formatted and unformatted data for DataItems are needed. Returns true if the
	 * useDualResultSetFlag is set to true or if BQ contains dataItems with values and formatted values
	 */
	private boolean isDualResultSetsAvailable() {

		// With the flag set this always returns true; otherwise dual sets are detected from any
		// column item that has format type 1.
		if (useDualResultSets) {
			return true;
		}

		boolean dualRSAvailable = false;

		if (getBusinessQuery() != null) {
			List resultItems = getBusinessQuery().getSelectedItems();
			Iterator iter = resultItems.iterator();

			while (iter.hasNext()) {
				SelectedItem selectedItem = (SelectedItem) iter.next();

				DataItem dataItem = selectedItem.getItem();

				if (dataItem == null || dataItem.getStructure() == null ||
						!(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_COLUMN))) {
					continue;
				}

				int formatType = selectedItem.getFormatType();
				if (formatType == 1) {
					// first found data item in business query with format literal--> dual resultSets are required
					dualRSAvailable = true;
					break;
				}
			}
		}

		return dualRSAvailable;
	}

	/* @return the DataItem ResultSetID associated with a given columnIndex */
	public Object getColumnUniqueID(int columnIndex) {
		DataItem di = getDataItem(columnIndex);
		if(di != null) {
			return di.getResultSetID();
		}
		return null;
	}

	
}
