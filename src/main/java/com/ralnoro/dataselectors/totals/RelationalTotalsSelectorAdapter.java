package com.ralnoro.dataselectors.totals;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Role;

/**
 * A class to implement {@link RelationalTotalsSelectorInterface}, as an adapter for
 * a relational UI control.
 */
public class RelationalTotalsSelectorAdapter extends BaseTotalsSelectorAdapter implements RelationalTotalsSelectorInterface {

	/**
	 * Is column totals should be show or not.
	 * Specifically...
	 * <ul>
	 * <li>When values come from the data model, the column total type of the
	 * {@link com.ralnoro.iquery.metadata.business.BusinessQuery} is read; if it is
	 * "ALLTOTAL", "AXISTOTAL" or "GRANDTOTAL" this value is set to true.
	 * Any other value will result in this value set to false.</li>
	 * </ul>
	 */
	public boolean columnTotals() {
		// Reading from the data model also stores the result in the held field. The column total
		// type must be non-null.
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			String role = dataModel.getTotalType(Role.COLUMN);
			// GRANDTOTAL counts here in addition to ALLTOTAL and AXISTOTAL, compared
			// case-insensitively.
			this.columnTotals(role.equalsIgnoreCase("ALLTOTAL") || role.equalsIgnoreCase("AXISTOTAL") || role.equalsIgnoreCase("GRANDTOTAL"));
		}
		return this.columnTotals;
	}

}
