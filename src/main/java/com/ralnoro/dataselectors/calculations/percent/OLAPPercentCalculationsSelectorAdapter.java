package com.ralnoro.dataselectors.calculations.percent;

import java.util.Map;

public class OLAPPercentCalculationsSelectorAdapter extends BasePercentCalculationsSelectorAdapter {

	private static final String RB_KEY = "OLAPPercentCalculationsSelectorAdapter."; //$NON-NLS-1$
	
	/**
	 * Creates a new selector adapter without a data source.
	 */
	public OLAPPercentCalculationsSelectorAdapter() {
		// A null data source is passed on to setDataSource; one may be supplied later.
		this(null);
	}
  
	/**
	 * Creates a new selector adapter which uses the provided data source.
	 */
	public OLAPPercentCalculationsSelectorAdapter(
			PercentCalculationsSelectorDataSourceInterface dataSource) {
		super();
		setDataSource(dataSource);
	}

	/**
	 * Identifies this percentile selector adapter as an OLAP-based or an SDN-based connector.
	 * @return <code>true</code> if based on OLAP; <code>false</code> if based on SDN.
	 */
	public boolean isOLAP() {
		// Always true, so this adapter reports itself as OLAP-based.
		return true;
	}
	/**
	 * Updates a hidden map parameter used by selectors to pass context-sensitive event information between the selector server and clients.
	 * @param infoMap a Map.
	 */
	protected void updateEventInfo(Map infoMap) {
		// Any existing entries are discarded, so the map carries only the ROW_COLUMN entry set
		// below.
		infoMap.clear();
		infoMap.put("ROW_COLUMN", "INITIALIZE");
	}
}
