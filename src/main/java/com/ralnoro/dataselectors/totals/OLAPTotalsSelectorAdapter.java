package com.ralnoro.dataselectors.totals;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.Iterator;

/**
 * A class to implement {@link OLAPTotalsSelectorInterface}, as an adapter for
 * a OLAP UI control.
 */
public class OLAPTotalsSelectorAdapter extends BaseTotalsSelectorAdapter implements OLAPTotalsSelectorInterface {

	protected boolean rowSubtotals;
	protected boolean rowTotals;
	protected boolean columnSubtotals;

//Holds the totals type for loading and saving in the data model.      
	public String totalsType;
//Holds the totals position for loading and saving in the data model.      
	public String totalsPosition;

//Holds if the query result display displays expanded totals or not.      
	protected boolean expandedTotals;
//Holds what percent of totals has been applied in the query.      
	protected int percentOfTotalsApplied;

	/**
		 * Is subtotals on rows or not.
		 * Specifically...
		 * <ul>
		 * <li>When values come from the data model, the column total type of the
		 * {@link com.ralnoro.iquery.metadata.business.BusinessQuery} is read; if it is
		 * either "ALLTOTAL" or "SUBTOTAL" this value is set to true.  Any other
		 * value will result in this value set to false.</li>
		 * </ul>
		 */
	public boolean rowSubtotals() {
		// When reading from the data model, the held field is overwritten as a side effect, so the
		// getter also refreshes state. getTotalType must return non-null here, or equalsIgnoreCase
		// throws.
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			// Row subtotals are derived from the COLUMN total type, with the role reversed as in
			// the method comment.
			String role = dataModel.getTotalType(Role.COLUMN);
			rowSubtotals(role.equalsIgnoreCase("ALLTOTAL") || role.equalsIgnoreCase("SUBTOTAL"));
		}
		return this.rowSubtotals;
	}

	/**
		 * Set to determine if up  to have subtotals on rows or not.
		 * @param rowSubtotals True if set to have subtotals on rows, false otherwise.
		 */
	public void rowSubtotals(boolean rowSubtotals) {
		this.rowSubtotals = rowSubtotals;
	}

	/**
		 * Is row totals should be show or not.
		 * Specifically...
		 * <ul>
		 * <li>When values come from the data model, the column total type of the
		 * {@link com.ralnoro.iquery.metadata.business.BusinessQuery} is read; if it is
		 * either "ALLTOTAL" or "AXISTOTAL" this value is set to true.  Any other
		 * value will result in this value set to false.</li>
		 * </ul>
		 */
	public boolean rowTotals() {
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			// Row totals also read the COLUMN total type. They are true for ALLTOTAL or AXISTOTAL,
			// compared case-insensitively.
			String role = dataModel.getTotalType(Role.COLUMN);
			rowTotals(role.equalsIgnoreCase("ALLTOTAL") || role.equalsIgnoreCase("AXISTOTAL"));
		}
		return this.rowTotals;
	}

	/**
		 * Should rows totals be show or not.
		 * @param rowTotals True if show row totals, false otherwise.
		 */
	public void rowTotals(boolean rowTotals) {
		this.rowTotals = rowTotals;
	}

	/**
		 * Is subtotals should be show on columns or not.
		 * Specifically...
		 * <ul>
		 * <li>When values come from the data model, the row total type of the
		 * {@link com.ralnoro.iquery.metadata.business.BusinessQuery} is read; if it is
		 * either "ALLTOTAL" or "SUBTOTAL" this value is set to true.  Any other
		 * value will result in this value set to false.</li>
		 * </ul>
		 */
	public boolean columnSubtotals() {
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			// Column subtotals read the ROW total type. They are true for ALLTOTAL or SUBTOTAL.
			String role = dataModel.getTotalType(Role.ROW);
			columnSubtotals(role.equalsIgnoreCase("ALLTOTAL") || role.equalsIgnoreCase("SUBTOTAL"));
		}
		return this.columnSubtotals;
	}

	/**
		 * Set to determine if up  to have subtotals on columns or not.
		 * @param columnSubtotals True if set to have subtotals on columns, false otherwise.
		 */
	public void columnSubtotals(boolean columnSubtotals) {
		this.columnSubtotals = columnSubtotals;
	}

	/**
		 * Does the query result return expanded totals or just total columns.
		 * When values come from the data model, this is true if the
		 * {@link com.ralnoro.iquery.metadata.business.BusinessQuery} does not
		 * coalesce axis values.
		 * @return boolean - true if expanded result, false otherwise.
		 */
	public boolean isExpandedTotals() {
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			// Expanded totals are the inverse of the query's coalesced-axis flag.
			setExpandedTotals(!dataModel.isAxisValuesCoalesced());
		}
		return this.expandedTotals;
	}

	/**
		 * Must use  method to set before using the resulting OLAPQueryInterface or
		 * {@link #valuesToDataModel()}
		 * @param expanded Set to true to use expanded totals result.
		 */
	public void setExpandedTotals(boolean expanded) {
		this.expandedTotals = expanded;
	}

	/**
		 * Returns the valid string Totals field value for the UI.
		 * The total position may be any of:<br>
		 * T:the total location of the BusinessQuery is
		 * {@link com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType#TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT}.<br>
		 * B:any other total location.
		 * @return String of total position information.
		 */
	public String getTotalsPosition() {
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			String tPos = null;
			// Only the top/left location maps to "T". Every other location, including null, maps
			// to "B".
			if (BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT.equals(dataModel.getTotalLocation()))
				tPos = "T";
			else
				tPos = "B";
			this.setTotalsPosition(tPos);
		}

		return this.totalsPosition;
	}

	/**
		 * Must use  method to set before using the resulting
		 * OLAPQueryInterface or
		 * {@link #valuesToDataModel()}
		 * @param position The valid totals position for the UI control.  Please see
		 * {@link #getTotalsPosition()}
		 * for more details.
		 */
	public void setTotalsPosition(String position) {
		// Values other than "B" or "T", including null, are ignored silently and the previous
		// position is kept.
		if ("B".equals(position) || "T".equals(position))
			this.totalsPosition = position;
	}

	/**
		 * Returns the valid string Totals field value for the UI.
		 * The totals type may be one of:<br>
		 * U:the total mode of the BusinessQuery is
		 * {@link com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType#CUBE_VALUES}.<br>
		 * V:any other total mode.
		 * @return The string of total type information.
		 */
	public String getTotalsType() {
		if (valuesFromDataModel()) {
			BusinessQuery dataModel = dataModel();
			String tType = null;
			// Only CUBE_VALUES maps to "U". Any other mode, including null, maps to "V".
			if (BusinessQueryTotalModeType.CUBE_VALUES.equals(dataModel.getTotalMode()))
				tType = "U";
			else
				tType = "V";
			this.setTotalsType(tType);
		}

		return this.totalsType;
	}

	/**
		 * Must use  method to set before using the resulting
		 * OLAPQueryInterface or
		 * {@link #valuesToDataModel()}
		 * @param type The valid totals type for the UI control.  Please see
		 * {@link #getTotalsType()}
		 * for more details.
		 */
	public void setTotalsType(String type) {
		// Values other than "U" or "V", including null, are ignored and leave the previous type
		// unchanged.
		if ("U".equals(type) || "V".equals(type))
			this.totalsType = type;
	}

	/**
	 * Returns the applied percents.
	 * This method looks through all of the {@link BusinessQuery}'s
	 * fraction of total data items and determines what total options
	 * they depend on.
	 * @return Bit mask of the total options the fraction of total data items depend on
	 * (1: column totals, 2: column subtotals, 4: row totals, 8: row subtotals).
	 */
	public int getAppliedPercentOfTotals() {
		// Save the caller's flag and force reads from the data model for this scan. The flag is
		// restored just before returning.
		boolean vfdm = valuesFromDataModel();
		valuesFromDataModel(true);
		int pct = 0;
		BusinessQuery model = dataModel();
		// The DataItem class is looked up once and cached in the static field. A failed lookup
		// surfaces as NoClassDefFoundError rather than a checked exception. Every data item in the
		// business model is scanned, not only those in the query's roles.
		Iterator dataItemIterator = model.getBusinessModel().getObjects(true, dataItemClass != null ? dataItemClass : (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem"))).iterator();
		while (dataItemIterator.hasNext()) {
			DataItem dataItem = (DataItem) dataItemIterator.next();
			ExpressionInterface exp = dataItem.getExpression();
			if (exp instanceof FractionOfTotalExpression) {
				FractionOfTotalExpression fract = (FractionOfTotalExpression) exp;
				// map the denominator type to the total option bits it needs
				switch (fract.getDenominatorType()) {
					case 1 :
						{
							pct = pct | 5;
							break;
						}
					case 2 :
						{
							pct = pct | 4;
							break;
						}
					case 3 :
						{
							pct = pct | 1;
							break;
						}
					case 4 :
						{
							pct = pct | 8;
							break;
						}
					case 5 :
						{
							pct = pct | 2;
							break;
						}
				}
			}

		}
		// The mask is an OR over all fraction items. For example, items with denominator types 3
		// and 4 give 1 | 8 = 9.
		percentOfTotalsApplied = pct;
		valuesFromDataModel(vfdm);
		return percentOfTotalsApplied;
	}

	/**
	 * By checking the internal data values, returns whether or not this
	 * control is going to remove any percents of totals from the 'BusinessQuery'.
	 * In order to determine if percents should be removed, it reads the percents
	 * data items that are in the query.  With in each percent the
	 * denominatorType value is looked at, if a column total is used in a percent
	 * and the control will no longer be set to show the column totals when
	 * the query is executed then this method returns true.
	 * @return boolean true if percents of totals are being removed with settings,
	 * false otherwise.
	 * @see #getAppliedPercentOfTotals()
	 */
	public boolean isGoingToRemovePercentOfTotal() {
		boolean isR = false;
		boolean vfdm = valuesFromDataModel();
		// Turn off data model reads so the getters below report the values held by this control,
		// not the query's current state. getAppliedPercentOfTotals restores this false flag when
		// it finishes, so the getters still see the held values.
		valuesFromDataModel(false);
		// Each case returns true if any option named by the mask's bits is off. For example, mask
		// 9 needs row subtotals and column totals, so turning off either one reports a removal. A
		// mask of 0 never reports a removal.
		switch (getAppliedPercentOfTotals()) {
			case 0 :
				{
					break;
				}
			case 1 :
				{
					isR = !this.columnTotals();
					break;
				}
			case 2 :
				{
					isR = !this.columnSubtotals();
					break;
				}
			case 3 :
				{
					isR = !this.columnSubtotals() || !this.columnTotals();
					break;
				}
			case 4 :
				{
					isR = !this.rowTotals();
					break;
				}
			case 5 :
				{
					isR = !this.rowTotals() || !this.columnTotals();
					break;
				}
			case 6 :
				{
					isR = !this.rowTotals() || !this.columnSubtotals();
					break;
				}
			case 7 :
				{
					isR = !this.rowTotals() || !this.columnSubtotals() || !this.columnTotals();
					break;
				}
			case 8 :
				{
					isR = !this.rowSubtotals();
					break;
				}
			case 9 :
				{
					isR = (this.rowSubtotals() && this.columnTotals()) == false;
					break;
				}
			case 10 :
				{
					isR = (this.rowSubtotals() && this.columnSubtotals()) == false;
					break;
				}
			case 11 :
				{
					isR = (this.rowSubtotals() && this.columnSubtotals() && this.columnTotals()) == false;
					break;
				}
			case 12 :
				{
					isR = (this.rowSubtotals() && this.rowTotals()) == false;
					break;
				}
			case 13 :
				{
					isR = (this.rowSubtotals() && this.rowTotals() && this.columnTotals()) == false;
					break;
				}
			case 14 :
				{
					isR = (this.rowSubtotals() && this.rowTotals() && this.columnSubtotals()) == false;
					break;
				}
			case 15 :
				{
					isR = (this.rowSubtotals() && this.rowTotals() && this.columnSubtotals() && this.columnTotals()) == false;
					break;
				}
			default :
				{
					break;
				}
		}
		// Put back the caller's flag so later getter calls behave as before this check.
		valuesFromDataModel(vfdm);
		return isR;
	}

	/**
	 * Lazily filled by getAppliedPercentOfTotals. It is not synchronized, so concurrent first use
	 * may load the class twice, which does no harm.
	 */
	static Class dataItemClass;

	static Class loadClass(String className) {
		try {
			// ClassNotFoundException is rethrown as an unchecked error with the original kept as
			// its cause.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError result = new NoClassDefFoundError();
			result.initCause(e);
			throw result;
		}
	}
}
