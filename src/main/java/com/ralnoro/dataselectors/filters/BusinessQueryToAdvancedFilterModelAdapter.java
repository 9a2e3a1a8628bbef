package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterData;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.storage.iquery.BusinessQueryAdapter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This is an edit model that wraps around a Business Query model for supporting filters.
 */
public class BusinessQueryToAdvancedFilterModelAdapter extends DefaultAdvancedFilterModelAdapter {

	private static final boolean	DEBUG	= false;

	/**
	 * Constructor with a null SAS metadata model.
	 */
	public BusinessQueryToAdvancedFilterModelAdapter() {
		this((BusinessQuery) null);
	}

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the Data Model
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQuery model) {
		this(model, (Object) null);
	}

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the Data Model
	 * @param environment
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQuery model, int environment) {
		this(model, (Object) null, environment);
	}

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the BusinessQuery
	 * @param initialItem
	 *            the Initial Values
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQuery model, Object initialItem) {
		this(model, initialItem, (Locale) null);
	}

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the BusinessQuery
	 * @param initialItem
	 *            the Initial Values
	 * @param locale
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQuery model, Object initialItem, Locale locale) {
		super(model, initialItem, locale);
	}

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the BusinessQuery
	 * @param initialItem
	 *            the Initial Values
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQuery model, Object initialItem, int environment) {
		super(model, initialItem, environment);
	}

	/**
	 * Constructor.
	 * 
	 * @param queryAdapter
	 *            the business query adapter
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQueryAdapter queryAdapter) {
		this((queryAdapter).getModel());
	}

  	/**
  	 * Constructor.
  	 * 
     * @param provider
	 */
	public BusinessQueryToAdvancedFilterModelAdapter(BusinessQueryProviderInterface provider) {
		this((provider).getBusinessQuery());
	}

	/**
	 * This routine takes a DataItem and extracts out the Item ID to be used in the filter algorithms.
	 * 
	 * @param item
	 *            the SAS metadata object.
	 * @return the Item ID.
	 */
	protected String getFilterQualifierSkipID(final Object item) throws FilterException {
		String itemID = null;
		if (item instanceof DataItem) {
			DataItem dataItem = (DataItem) item;
			try {
				itemID = (dataItem).getID();
			} catch (Exception e) {
				throw new FilterException(e);
			}
		}
		return itemID;
	}

	/**
	 * Returns the root filter object, marking it hidden if it is a FilterItem.
	 * 
	 * @return the top-level object.
	 */
	public Object getRootFilterObject() {
		// A FilterItem root is marked hidden each time it is fetched, before it is returned for
		// saving.
		Object obj = super.getRootFilterObject();
		if (obj instanceof FilterItem) {
			((FilterItem) obj).setIsHidden(true);
		}
		return obj;
	}

	/**
	 * Util method to test if a filter logical test node is valid within the context of this data Model.
	 * 
	 * @param filterLogicNode
	 *            the logical test node for testing.
	 * @return true if its compatible with the current data model.
	 */
	public boolean isValidFilter(FilterLogicTestNodeInterface filterLogicNode) throws FilterException {
		boolean isValid = false;
		if (isOLAP()) {
			if (filterLogicNode != null) {
				// In OLAP mode the test node is turned into a step, placed alone on the source
				// data item, and checked through data services; a verification error becomes a
				// FilterException.
				StepInterface step = ((BaseAdvancedFilterObjectFactory) _filterObjectFactory)
						.newFilterStep(filterLogicNode);
				_filterObjectFactory.updateSimpleFilterFromTestNode(step, filterLogicNode);
				if (step != null) {
					// getSourceDataItem returns null when the first filter item is not a DataItem.
					DataItem item = getSourceDataItem();
					if (item == null) {
						return false;
					}
					List oldSteps = item.getSteps();
					try {
						item.setSteps(Collections.singletonList(step));
						IQDataServices newService = IQDataServicesFactory.newService();
						newService.verify(item);
						isValid = true;
					} catch (DataServicesException dse) {
					  throw new FilterException(dse);
					} catch (MetadataException dse) {
						throw new FilterException(dse);
					} finally {
						// The original steps are restored in finally so checking never leaves the
						// temporary step on the data item, whether verification succeeds or fails;
						// a restore failure is ignored.
						try {
							item.setSteps(oldSteps);
						} catch (MetadataException e) {
							// we really don't care at this stage.
						}
					}
				}
			}
		} else {
			// Relational models use the inherited check.
			isValid = super.isValidFilter(filterLogicNode);
		}
		return isValid;
	}

	/**
	 * Returns the DataItem behind the first filter item, or null if it is not a DataItem.
	 */
	private DataItem getSourceDataItem() {
		// Assumes the filter item list holds at least one entry; an empty list fails on get(0).
		FilterItemInterface firstFilter = (FilterItemInterface) getDataSource().getFilterItemList().get(0);
		Object item = firstFilter.getItem();
		DataItem di = (item instanceof DataItem) ? (DataItem) item : null;
		return di;
	}

	/**
	 * Util function to determine whether the filter expression is compatible with the known design.
	 * 
	 * @param filterList
	 *            the logical Test Node list to test.
	 * @return true if this is compatible with this application.
	 */
	protected boolean isFilterImportable(List filterList) {
		for (Iterator iter = filterList.iterator(); iter.hasNext();) {
			FilterLogicTestNodeInterface testNode = (FilterLogicTestNodeInterface) iter.next();
			// these item types are checked for relative time values, the others for the editor condition
			long testNodeType = testNode.getFilterItem().getItemType();
			// Item types 4 and 6 are rejected when any test value, or the unformatted value behind
			// a FilterValueInterface, is relative time data.
			if (testNodeType == 4L || testNodeType == 6L || testNodeType == 4L) {
				List tl = testNode.getTestValuesList();
				if (tl != null) {
					for (Iterator i = tl.iterator(); i.hasNext();) {
						Object o = i.next();
						if (o instanceof FilterValueInterface) {
							o = ((FilterValueInterface) o).getUnformattedValue();
						}
						if (o instanceof RelativeTimeFilterData) {
							return false;
						}
					}
				}
			} else {
	        	// Other types are rejected when their condition is the swing filter item editor
	        	// interface, which is loaded lazily and cached in a static field.
	        	if ((testNode.getCondition() != null)
		      	  && (testNode.getCondition().getCondition() == (filterItemEditorInterfaceClass == null ? (filterItemEditorInterfaceClass = classForName("com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface")) : filterItemEditorInterfaceClass))) {
			    	return false;
		    	}
			}
		}
		// Nodes that pass these checks are still subject to the inherited import rules.
		return super.isFilterImportable(filterList);
	}

   static Class filterItemEditorInterfaceClass;
	/**
	 * A missing class is rethrown as NoClassDefFoundError with the original exception as its
	 * cause.
	 */
	static Class classForName(String string) {
		try {
      			return Class.forName(string);
	} catch (ClassNotFoundException n) {
      			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(n);
		}
	}

}
