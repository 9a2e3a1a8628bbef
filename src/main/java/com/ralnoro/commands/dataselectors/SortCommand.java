package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.dataselectors.sort.SortSelectorFactory;
import com.ralnoro.dataselectors.sort.SortSelectorInterface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.swing.visuals.dataselectors.sort.SortedItem;
import com.ralnoro.table.SortException;
import com.ralnoro.table.SortableInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * The Sort command is a command for loading and managing the sorting of datasets
 */
public class SortCommand extends BaseSelectorCommand implements
		CommandSupportedInterface, CommandStatusInterface {
	/**
	 * <code>adapter</code> contains the representation of the model used by
	 * the selector
	 */
	private Object adapter = null;

	private String sortByChoiceBox;
	private String sortByRadioBox;
	private String [] thenByChoiceBox;
	private String [] thenByRadioBox;
	private DefaultListModel sortedListModel;
	private DefaultListModel sortedDirections;
	private DefaultListModel choiceBoxLocations;
	
	/**
	 * SORT_SELECTOR_COMMAND_COMMITTED is a public String constant indicating
	 * that the Sort selector command has been committed
	 */
	public static final String SORT_SELECTOR_COMMAND_COMMITTED = "SORT_SELECTOR_COMMAND_COMMITTED";

	/**
	 * <code>isJSP</code> indicates whether the current
	 * session is JSP or ADS
	 */
	private boolean isJSP;

	
	/**
	 * Constructs a <code>SortCommand</code>.
	 * Constructs a default SortCommand
	 */
	public SortCommand() {
		initializeFlags();
	}

	/**
	 * Constructs a <code>SortCommand</code>
	 * @param aSortCommandName
	 */
	public SortCommand(String aSortCommandName) {
		super(aSortCommandName);
		initializeFlags();
	}

	/**
	 * Constructs a <code>SortCommand</code> and sets the actionClass
	 * @param aSortCommandName
	 * @param actionClass
	 */
	public SortCommand(String aSortCommandName, String actionClass) {
		this(aSortCommandName);
		this.actionClass = actionClass;
	}
	/**
	 * Initializes the state for default values
	 */
	private void initializeFlags() {
		isJSP = true;
	}

	/**
	 * Shows the sort selector for the current model
	 * @param dataObject
	 */
	protected void show(Object dataObject) {
		// The business query result is not used here; show only needs the adapter that is built
		// from the model.
		getDataModel(model);

		adapter = SortSelectorFactory.getAdapter(model);
		setSelectorModel(adapter);
		// The adapter is given both to this command and to its selector, so commit can read it
		// from either one.
		selector.setSelectorModel(adapter);
		super.show(dataObject);
	}

	/**
	 * This method is called during a committal of data from the user
	 * @param dataObject
	 * @throws java.io.IOException
	 */
	protected void commit(Object dataObject) throws IOException {
		// A model set through setSelectorModel takes precedence over the one held by the selector.
		if (selectorModel != null) {
			adapter = selectorModel;
		} else {
			adapter = getSelector().getSelectorModel();
		}

		if(isJSP) {
			updateAdapter();
		}
		//get the business query of the model, if any
		BusinessQuery dataModel = getDataModel(model);

		//A column may only be sorted on once: drop then-by selections that
		//repeat the sort-by selection or an earlier then-by selection
		if(thenByChoiceBox != null) {
			for(int i=0;i<thenByChoiceBox.length;i++) {
				if(thenByChoiceBox[i] != null && thenByChoiceBox[i].equals(sortByChoiceBox)) {
					thenByChoiceBox[i] = null;
				}
				// Each then-by entry is also compared with every later entry, so only its first
				// occurrence survives. For example, a sort-by of "2" with then-by {"2","3","3"}
				// leaves {null,"3",null}.
				for(int k=i+1;k<thenByChoiceBox.length;k++) {
					if(thenByChoiceBox[k] != null && (thenByChoiceBox[k].equals(sortByChoiceBox) || thenByChoiceBox[k].equals(thenByChoiceBox[i]))) {
						thenByChoiceBox[k] = null;
					}
				}
			}
		}

		Object [] items = null;
		int [] dirs = null;

		// Both lists are rebuilt on every commit, so the new sort fully replaces the previous one
		// rather than adding to it.
		sortedListModel = new DefaultListModel();
		sortedDirections = new DefaultListModel();
		if(adapter instanceof SortSelectorInterface) {
			Object [] allCols = ((SortSelectorInterface)adapter).getAllItems();
			Object [] sortedCols = ((SortSelectorInterface)adapter).getSortedItems();

			//get the filtered list of items used on the query from MDBQ
			//This is used to match up ids selected in sort order and add them to the result set
			List allItems = new ArrayList();
			if (dataModel!=null) {
				// The DataItem class is loaded once and cached in a static field for later
				// commits.
				allItems = Utils.filterObjects(dataModel.getBusinessModel(), false, (dataItemClass == null ? (dataItemClass = classForName("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
			}

			if(sortByChoiceBox != null && sortByChoiceBox.length() > 0 && !sortByChoiceBox.equalsIgnoreCase("None")) {
				// Choice box values are decimal indexes into the adapter's getAllItems array. A
				// value that is not numeric throws NumberFormatException, and one outside the
				// array throws ArrayIndexOutOfBoundsException.
				Integer sortByIndex = new Integer(sortByChoiceBox);
				SortedItem dataItem = (SortedItem)allCols[sortByIndex.intValue()];

				for(int i=0;i < allItems.size();i++) {
					// Query items are matched to the selected column by display name, not by ID,
					// so every item with that name is considered.
					if(allItems.get(i).toString().equals(dataItem.getName())) {
						if(allItems.get(i) instanceof DataItem) {
							try {
								// A sorted column that is not yet in the result set is added as a
								// HIDDEN result item, so the query can sort on it without
								// displaying it.
								if(dataModel != null && dataModel.getResultSetIndex(((DataItem)allItems.get(i)).getID())==-1) {
									try {
										DataItemReference referenceItem;
										if (allItems.get(i) instanceof DataItemReference) {
											referenceItem = (DataItemReference)allItems.get(i);
										} else {
											referenceItem = dataModel.getBusinessModel().newDataItemReference((DataItem)allItems.get(i));
										}
										dataModel.getBusinessModel().addBusinessItem(referenceItem);
										dataModel.addResultItem(referenceItem, Role.HIDDEN);
									}catch(com.ralnoro.iquery.metadata.MetadataException me) {}
								}
							}catch(InvalidIDException ie) {}
						}
					}
				}
				sortedListModel.addElement(allCols[sortByIndex.intValue()]);
				if(sortByRadioBox != null && sortByRadioBox.equalsIgnoreCase("DESCENDING")) {
					// Directions are encoded as 1 for descending and 0 for ascending. Any value
					// other than "DESCENDING", including null, sorts ascending.
					sortedDirections.addElement(new Integer(1));
				}else {
					sortedDirections.addElement(new Integer(0));
				}
			}

			//This sort allows for nested sorts.
			if(thenByChoiceBox != null) {
				for(int j=0;j < thenByChoiceBox.length;j++) {
					if(thenByChoiceBox[j] != null && thenByChoiceBox[j].length() > 0 && !thenByChoiceBox[j].equalsIgnoreCase("None")) {
						// The same index rules as for the sort-by value apply to each remaining
						// then-by entry.
						Integer thenByIndex = new Integer(thenByChoiceBox[j]);
						SortedItem dataItem = (SortedItem)allCols[thenByIndex.intValue()];			

						for(int i=0;i < allItems.size();i++) {
							if(allItems.get(i).toString().equals(dataItem.getName())) {
								if(allItems.get(i) instanceof DataItem) {
									try {
										if(dataModel != null && dataModel.getResultSetIndex(((DataItem)allItems.get(i)).getID())==-1) {
											try {
												DataItemReference referenceItem;
												if (allItems.get(i) instanceof DataItemReference) {
													referenceItem = (DataItemReference)allItems.get(i);
												} else {
													referenceItem = dataModel.getBusinessModel().newDataItemReference((DataItem)allItems.get(i));
												}
												dataModel.getBusinessModel().addBusinessItem(referenceItem);
												dataModel.addResultItem(referenceItem, Role.HIDDEN);
											}catch(com.ralnoro.iquery.metadata.MetadataException me) {}
										}
									}catch(InvalidIDException ie) {}
								}
							}
						}  
						sortedListModel.addElement(allCols[thenByIndex.intValue()]);
						// Directions are read from the radio box array at the same position as the
						// choice box entry, so the two arrays are expected to line up.
						if(thenByRadioBox[j] != null && thenByRadioBox[j].equalsIgnoreCase("DESCENDING")) {
							sortedDirections.addElement(new Integer(1));
						} else {
							sortedDirections.addElement(new Integer(0));
						}			  
					}
				}
			}

			//remove hidden result items of columns that are no longer sorted on
			for(int l=0;l<sortedCols.length;l++) { 
				// A column that was sorted before this commit but is no longer in the new sort
				// list is looked up by name to undo its hidden result item.
				boolean found = false;
				for(int k=0;k<sortedListModel.getSize();k++) { 
					if(sortedCols[l].toString().equals(sortedListModel.get(k).toString())) {
						found = true; 
						break;
					} 
				}
				if(found == false) {
					for(int m=0;m < allItems.size();m++) {
						if(allItems.get(m).toString().equals(sortedCols[l].toString())) {
							try {
								// Only HIDDEN result items are removed, so a column the user
								// placed in the result set stays visible after it stops being
								// sorted on.
								if(allItems.get(m) instanceof DataItem && dataModel != null && dataModel.getResultItemRole((DataItem)allItems.get(m)) == Role.HIDDEN) {
									dataModel.removeResultItem((DataItem)allItems.get(m));
								}
							}catch(com.ralnoro.iquery.metadata.MetadataException me) {}
						}
					}
				}
			}
		}
		//get the sorted columns for the sort selector interface
		items = sortedListModel.toArray();
		// The dirs array has one slot per sorted column, kept index-aligned with columnNames.
		dirs = new int[sortedListModel.size()];

		//this string array is used for the ads sorting of the model	
		String [] columnNames = new String[items.length];
		for( int i=0;i < items.length;i++) {            
			if(items[i] instanceof SortedItem){
				// The ADS sort is keyed by item ID, while the other items fall back to their
				// string form.
				columnNames[i] = (String)((SortedItem)items[i]).getID();
			}else {
				columnNames[i] =  items[i].toString();
			}

			// The guard keeps a missing direction from failing the loop. Such a slot keeps the int
			// default of 0, which means ascending.
			if(i < sortedDirections.size()) {
				dirs[i] = ((Integer)sortedDirections.get(i)).intValue();
			}
		}

		//store the sort settings in the adapter
		((SortSelectorInterface)adapter).setSortedItems(items);
		((SortSelectorInterface)adapter).setSortedDirections(dirs);

		//sort the model ADS Command
		if(model instanceof SortableInterface) {
			try { 
				((SortableInterface)model).sort(columnNames, dirs);
			}catch(SortException se) {
				// The checked SortException is rethrown unchecked, keeping only its message.
				throw new IllegalStateException(se.getMessage());
			}
		}

		//sort the JSP model
		try {
			if(model instanceof BusinessQueryProviderInterface) {
				((BusinessQueryProviderInterface)model).refreshBusinessQuery(dataModel);
				// After a business-query refresh the flag is reset to its default, so the next
				// commit again takes the JSP path.
				initializeFlags();
				eventSource = model;
				contentsChanged = true;
				// Listeners can use this key in eventInfo to recognise that the change came from a
				// sort commit.
				eventInfo.put(SORT_SELECTOR_COMMAND_COMMITTED,SORT_SELECTOR_COMMAND_COMMITTED);
			}
		}catch(IntelligentQueryException iqe) {
			throw (IOException) new IOException(iqe.getMessage()).initCause(iqe);
		}
		// Runs last, so the event source, the change flag and eventInfo are already set when the
		// base commit runs.
		super.commit(dataObject); 
	}

	/**
	 * Returns the command status: not applicable when the query is OLAP,
	 * enabled otherwise.
	 */
	public int getCommandStatus(ActionSupportFilter actionFilter) {
		Object model = actionFilter.getAttribute("model");
		if(model instanceof BusinessQueryProviderInterface) {
			BusinessQueryProviderInterface bqProvider = (BusinessQueryProviderInterface)model;
			if ((bqProvider.getBusinessQuery() instanceof com.ralnoro.iquery.metadata.business.DataSelection)) {
				com.ralnoro.iquery.metadata.business.DataSelection ds = (com.ralnoro.iquery.metadata.business.DataSelection)bqProvider.getBusinessQuery();
				boolean isOLAP = ds.getInputStructure().isOLAP();
				if(isOLAP) {
					// Returns status 2 when the model's query is an OLAP data selection, and 0 in
					// every other case, including when there is no query at all.
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Retrieve the <code>BusinessQuery</code> from the underlying model.
	 * If the model does not provide a business query, the method returns null.
	 * 
	 * @param model The data model
	 * @return BusinessQuery The <code>BusinessQuery</code> of the model, if any
	 */
	private BusinessQuery getDataModel(Object model) {
		BusinessQuery dataModel = null;
		if(model instanceof BusinessQueryProviderInterface) {
			dataModel = ((BusinessQueryProviderInterface)model).getBusinessQuery();
		}        
		return dataModel;
	}

	private void updateAdapter() {
		if(adapter != null) {
		}
	}

	/**
	 * Cancels the command
	 */
	public void cancel() {
		super.cancel();
	}

	/**
	 * implement the isSupported method in CommandSupportedInterface
	 */
	public boolean isSupported(ActionSupportFilter actionFilter) {
		// A business query provider with a query decides by itself. Otherwise a sortable model
		// decides, and any other model is not supported.
		Object dataModel = actionFilter.getAttribute("model");
		if(dataModel instanceof BusinessQueryProviderInterface) {
			BusinessQuery bq = ((BusinessQueryProviderInterface)dataModel).getBusinessQuery();
			if(bq != null) {
				return bq.isActionSupported(BusinessQueryActionType.SORT_CRITERIA);
			}
		}
		if(dataModel instanceof SortableInterface) {
			return((SortableInterface)dataModel).isSortAllowed(); 
		}        
		return false;
	}

	/* 
	 * Sort By
	 */
	public void setSortByChoiceBox(String value) {
		sortByChoiceBox = value;
	}
	public String getSortByChoiceBox() {
		return sortByChoiceBox;
	}
	public void setSortByRadioBox(String value) {
		sortByRadioBox = value;
	}
	public String getSortByRadioBox() {
		return sortByRadioBox;
	}

	/*
	 * Then By
	 */
	public void setThenByChoiceBox(String [] values) {
		thenByChoiceBox = values;
	}
	public String [] getThenByChoiceBox() {
		return thenByChoiceBox;
	}
	public void setThenByRadioBox(String [] values) {
		thenByRadioBox = values;
	}
	public String [] getThenByRadioBox() {
		return thenByRadioBox;
	}
    static Class dataItemClass;

/**
	 * Loads the named class, reporting a missing class as a
	 * <code>NoClassDefFoundError</code>.
	 */	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into an Error, with the original exception kept as its
			// cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
