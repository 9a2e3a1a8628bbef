package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * This adapter, uses a DataSelection as its metadata storage location for calculated items
 * implied by the selector.
 */
public class DataSelectionToCalculatedItemListAdapter extends BaseCalculatedItemListAdapter {

	public DataSelectionToCalculatedItemListAdapter(DataSelection dataSelection) {
		this(dataSelection, new DataSelectionCalculatedObjectFactory(dataSelection));
	}

	/**
	 * The DataSelection is not kept; the factory holds it.
	 */
	private DataSelectionToCalculatedItemListAdapter(DataSelection dataSelection,
		CalculatedObjectFactoryInterface calculateObjectFactory) {
		super(calculateObjectFactory);
	}

	/**
	 * @return true if TimeDimension is present in the result items.
	 */
	public boolean isTimeDimensionPresent() {
		return false;
	}

	/**
	 * @return Returns the time hierarchy.
	 */
	public Object getTimeHierarchy() {
		return null;
	}


}
