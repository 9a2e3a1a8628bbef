/*
 * Connects a totals selector to a business query. show() builds an OLAP or relational totals
 * adapter from the query and hands it to the selector. commit() reads the chosen flags back from
 * the adapter and rewrites the query's total types, mode, location and coalescing, then refreshes
 * the provider and raises a committed event. In JSP mode the public string fields are copied into
 * the adapter first. On OLAP commits, sorts on members that can no longer be found are cleared,
 * and percent-of-total items whose totals are being switched off are removed.
 */
package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.dataselectors.totals.OLAPTotalsSelectorInterface;
import com.ralnoro.dataselectors.totals.RelationalTotalsSelectorInterface;
import com.ralnoro.dataselectors.totals.TotalsSelectorAdapterFactory;
import com.ralnoro.dataselectors.totals.TotalsSelectorInterface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class TotalsCommand
extends BaseSelectorCommand
implements CommandSupportedInterface {

	/**
	 * Shared by show, commit, updateAdapter and synchPercentOfTotals, and cast to
	 * TotalsSelectorInterface or its OLAP and relational subtypes, so it must hold one of those
	 * adapters once show or commit has set it.
	 */
	private Object adapter = null;

	/**
	 * The five on/off flags use "1" for on; updateAdapter compares them case-insensitively with
	 * "1", so the default "0" or any other value means off.
	 */
	public String rowTotals;
	public String rowSubtotals;
	public String columnTotals;
	public String columnSubtotals;
	public String expandedTotals;
	/**
	 * After copying into the adapter, "U" makes commit choose CUBE_VALUES and anything else
	 * VISUAL_VALUES.
	 */
	public String totalsType;
	/**
	 * "T" makes commit choose the top-row, left-column total location and anything else the
	 * bottom-right location.
	 */
	public String totalsPosition;
	/**
	 * Used as both key and value in eventInfo after a successful refresh.
	 */
	public static final String TOTALS_SELECTOR_COMMAND_COMMITTED = "TOTALS_SELECTOR_COMMAND_COMMITTED";
	/**
	 * When true, commit overrides the adapter's values with the string fields through
	 * updateAdapter; when false, the adapter's own values are used.
	 */
	private boolean isJSP;

	public TotalsCommand(){
		initializeFlags(true);// default behavior is to set isJSP to true
	}
	public TotalsCommand(boolean isJSP){
		initializeFlags(isJSP);
	}
	public TotalsCommand(String id){
		super(id);
		initializeFlags(true);// default behavior is to set isJSP to true
	}
	/**
	 * actionClass is set after this(id), so the command still starts in JSP mode with default
	 * flags.
	 */
	public TotalsCommand(String id, String actionClass){
		this(id);
		this.actionClass = actionClass;
	}
	/**
	 * Also called after each successful refresh in commit, so the fields revert to off, top and
	 * "U" for the next request.
	 */
	private void initializeFlags(boolean isJSP) {
		this.isJSP=isJSP;
		rowTotals = "0";
		rowSubtotals = "0";
		columnTotals = "0";
		columnSubtotals = "0";
		expandedTotals = "0";
		totalsPosition = "T";
		totalsType = "U";
	}
	/**
	 * Picks the OLAP adapter when either the query's input structure or the model itself is OLAP,
	 * otherwise the relational one.
	 */
	protected void show(Object hint) {
		BusinessQuery dataModel = getDataModel(model);
		if (dataModel.getInputStructure().isOLAP() || model instanceof OLAPDataSetInterface)
			adapter = TotalsSelectorAdapterFactory.getOLAPAdapter(dataModel);
		else
			adapter = TotalsSelectorAdapterFactory.getRelationalAdapter(dataModel);

		((TotalsSelectorInterface)adapter).valuesFromDataModel(true);
		// Registered both on this command and on the selector, so commit can recover it from
		// either selectorModel or getSelector().
		setSelectorModel(adapter);
		selector.setSelectorModel(adapter);
		super.show(hint);
	}

	protected void commit(Object hint) throws IOException {
		// Prefers the model stored by show and falls back to the selector's copy.
		if (selectorModel != null)
			adapter = selectorModel;
		else
			adapter = getSelector().getSelectorModel();

		// first get the UI into its state so we can read its values
		((TotalsSelectorInterface)adapter).valuesFromDataModel(false);

		// Runs after valuesFromDataModel(false), so the string fields are the last values written
		// into the adapter.
		if(this.isJSP) {
			updateAdapter();
		}

		BusinessQuery dataModel = getDataModel(model);

		try {
			// Sort checks run before the total types are reset, because they read the query's
			// current total types. Row flags pair with the COLUMN total type, so rowTotals on,
			// rowSubtotals off and a current COLUMN type of SUBTOTAL triggers validation of ROW
			// sorts.
			if (adapter instanceof OLAPTotalsSelectorInterface) {
				// check for  sorted nodes that are going away and remove the sort
		        if ((!(((OLAPTotalsSelectorInterface)adapter).rowTotals() && 
		        		((OLAPTotalsSelectorInterface)adapter).rowSubtotals())) &&
		        		!"TOTAL_NONE".equals(dataModel.getTotalType(Role.COLUMN))) {
					// need check cell sort
					validateCellSorts(Role.ROW, dataModel);
		        }
		        if (!(((OLAPTotalsSelectorInterface)adapter).columnTotals() && 
		        		((OLAPTotalsSelectorInterface)adapter).columnSubtotals()) &&
		        		!"TOTAL_NONE".equals(dataModel.getTotalType(Role.ROW))) {
					// need check cell sort
		        	validateCellSorts(Role.COLUMN, dataModel);
		        }
			}
			// clear out all totals types on the query
			dataModel.setTotalType("TOTAL_NONE", Role.ROW);
			// Both roles are cleared so that only flags that are switched on set a type below; a
			// relational adapter can set only a GRANDTOTAL on COLUMN.
			dataModel.setTotalType("TOTAL_NONE", Role.COLUMN);
			if  ( adapter instanceof RelationalTotalsSelectorInterface ) {
				if ( ((TotalsSelectorInterface)adapter).columnTotals() ) {
					dataModel.setTotalType("GRANDTOTAL", Role.COLUMN);
				}
			} else {
				// if we're going to remove the FOT percentage and the the total or subtotal on rows
				// then you need to delete the % of Total data items.
				if ( ((OLAPTotalsSelectorInterface)adapter).isGoingToRemovePercentOfTotal() ) {
					// Runs only when the adapter reports that percent-of-total support is being
					// dropped, and uses the adapter's new flags to decide which items go.
					synchPercentOfTotals(dataModel);
				}
				// Row flags write the COLUMN total type: totals only gives AXISTOTAL, subtotals
				// only gives SUBTOTAL, both give ALLTOTAL, and neither leaves TOTAL_NONE.
				if ( ((OLAPTotalsSelectorInterface)adapter).rowTotals() && !((OLAPTotalsSelectorInterface)adapter).rowSubtotals()) {
					dataModel.setTotalType("AXISTOTAL", Role.COLUMN);
				} else if ( !((OLAPTotalsSelectorInterface)adapter).rowTotals() && ((OLAPTotalsSelectorInterface)adapter).rowSubtotals()) {
					dataModel.setTotalType("SUBTOTAL", Role.COLUMN);
				} else if ( ((OLAPTotalsSelectorInterface)adapter).rowTotals() && ((OLAPTotalsSelectorInterface)adapter).rowSubtotals()) {
					dataModel.setTotalType("ALLTOTAL", Role.COLUMN);
				}
				// Column flags write the ROW total type with the same mapping.
				if ( ((OLAPTotalsSelectorInterface)adapter).columnTotals() && !((OLAPTotalsSelectorInterface)adapter).columnSubtotals()) {
					dataModel.setTotalType("AXISTOTAL", Role.ROW);
				} else if ( !((OLAPTotalsSelectorInterface)adapter).columnTotals() && ((OLAPTotalsSelectorInterface)adapter).columnSubtotals()) {
					dataModel.setTotalType("SUBTOTAL", Role.ROW);
				} else if ( ((OLAPTotalsSelectorInterface)adapter).columnTotals() && ((OLAPTotalsSelectorInterface)adapter).columnSubtotals()) {
					dataModel.setTotalType("ALLTOTAL", Role.ROW);
				}
				BusinessQueryTotalModeType bqtmt = "U".equals(((OLAPTotalsSelectorInterface)adapter).getTotalsType()) ? BusinessQueryTotalModeType.CUBE_VALUES : BusinessQueryTotalModeType.VISUAL_VALUES;
				dataModel.setTotalMode(bqtmt);
				BusinessQueryTotalLocationType bqtlt = "T".equals(((OLAPTotalsSelectorInterface)adapter).getTotalsPosition()) ? BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT : BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
				dataModel.setTotalLocation(bqtlt);
				// Expanded totals turn coalescing off, and the reverse.
				dataModel.setAxisValuesCoalesced(!((OLAPTotalsSelectorInterface)adapter).isExpandedTotals());
			}
		}
		catch (MetadataException me) {}
		
		// Both the refresh and the event are skipped when the model is not a query provider, but
		// super.commit still runs.
		try {
			if (model instanceof BusinessQueryProviderInterface) {
				((BusinessQueryProviderInterface)model).refreshBusinessQuery(dataModel);
				initializeFlags(isJSP);
				
				eventSource = model;
				contentsChanged = true;		
				
				eventInfo.put("ROW_COLUMN", "INITIALIZE");
				eventInfo.put(TOTALS_SELECTOR_COMMAND_COMMITTED, TOTALS_SELECTOR_COMMAND_COMMITTED);
                
			}
		} catch (IntelligentQueryException iqe) {
			// The IntelligentQueryException is kept as the cause, so callers see only IOException.
			throw (IOException) new IOException(iqe.getMessage()).initCause(iqe);
		}
		super.commit(hint);
	}
	
	/**
	 * Each sort criterion is either a single member name or an array of names, and each name is
	 * looked up in the cube. If any lookup throws, the sort direction and criteria for the whole
	 * axis are cleared. Failures to obtain the metadata leave the sorts unchanged.
	 */
	private void validateCellSorts(Role axis, BusinessQuery dataModel){
		List currentSorts = dataModel.getSortCriteria(axis);
		for(Iterator i = currentSorts.iterator(); i.hasNext();){
			Object cri = i.next();
			if (cri instanceof String) {
				// clear the sort if the sorted member can no longer be found in the cube
				if (model instanceof OLAPDataSetInterface) {
					try {
						com.ralnoro.storage.olap.MetadataInterface md = null;
						md = ((OLAPDataSetInterface)model).getDatabaseMetadata();
						if (md != null) {
							com.ralnoro.storage.olap.Filter filter= new com.ralnoro.storage.olap.Filter();
							filter.setCubeName(((OLAPDataSetInterface)model).getCubeName());
							filter.setUniqueMemberName((String)cri);
							try {
								// The returned members are ignored; only whether the lookup throws
								// matters.
								md.getMembers(filter, 0, -1);
							} catch(com.ralnoro.storage.olap.OLAPException oe) {
								dataModel.setSortDirection(BusinessQueryActionType.SORT_NONE, axis);
								dataModel.setSortCriteria(null, axis);
							}
						}
					} catch(com.ralnoro.storage.olap.OLAPException oe) {
					} catch(com.ralnoro.iquery.metadata.MetadataException oe) {
					}
				}
			} else if (cri instanceof String[]) {
				// Each element of the array is checked on its own, so one missing element clears
				// the axis sort.
				for (int ll =0; ll<((String[])cri).length; ll++) {
					String spath = ((String[])cri)[ll];
					if (model instanceof OLAPDataSetInterface) {
						try {
							com.ralnoro.storage.olap.MetadataInterface md = null;
							md = ((OLAPDataSetInterface)model).getDatabaseMetadata();
							if (md != null) {
								com.ralnoro.storage.olap.Filter filter= new com.ralnoro.storage.olap.Filter();
								filter.setCubeName(((OLAPDataSetInterface)model).getCubeName());
								filter.setUniqueMemberName(spath);
								try {
									md.getMembers(filter, 0, -1);
								} catch(com.ralnoro.storage.olap.OLAPException oe) {
									dataModel.setSortDirection(BusinessQueryActionType.SORT_NONE, axis);
									dataModel.setSortCriteria(null, axis);
								}
							}
						} catch(com.ralnoro.storage.olap.OLAPException oe) {
						} catch(com.ralnoro.iquery.metadata.MetadataException oe) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks every DataItem in the business model and looks only at those with a
	 * FractionOfTotalExpression. The denominator code decides which adapter flags must stay on for
	 * the item to survive.
	 */
	private void synchPercentOfTotals(BusinessQuery dataModel){
		if ( dataModel != null ) {
			Iterator i = dataModel.getBusinessModel().getObjects(true, DataItem.class).iterator();
			while ( i.hasNext()) {
				DataItem dataItem = (DataItem) i.next();
				ExpressionInterface exp = dataItem.getExpression();
				if ( exp instanceof FractionOfTotalExpression ) {
					// Code 1 needs both row and column totals, codes 2 to 5 each need a single
					// flag, and any other code keeps the item. For example, code 1 with row totals
					// on and column totals off removes the item.
					switch (((FractionOfTotalExpression) exp).getDenominatorType()) {
						case 1 :
							// If row or column totals are off then remove the % of Total item
							if ( !(((OLAPTotalsSelectorInterface)adapter).columnTotals() && ((OLAPTotalsSelectorInterface)adapter).rowTotals()) ){
								removeDataItem(dataModel, dataItem);
							}
							break;
						case 2 :
							// If row totals are off then remove the % of Total item
							if ( !((OLAPTotalsSelectorInterface)adapter).rowTotals()){
								removeDataItem(dataModel, dataItem);
							}
							break;
						case 3 :
							// If column totals are off then remove the % of Total item
							if ( !((OLAPTotalsSelectorInterface)adapter).columnTotals()){
								removeDataItem(dataModel, dataItem);
							}
							break;
						case 4 :
							// If row subtotals are off then remove the % of Total item
							if ( !((OLAPTotalsSelectorInterface)adapter).rowSubtotals()){
								removeDataItem(dataModel, dataItem);
							}
							break;
						case 5 :
							// If column subtotals are off then remove the % of Total item
							if ( !((OLAPTotalsSelectorInterface)adapter).columnSubtotals()){
								removeDataItem(dataModel, dataItem);
							}
							break;
						default :
							break;
					}
				}
			}
		}
	}
	
	/**
	 * The item is removed from both the result items and the business items. A MetadataException
	 * is rethrown unchecked, so commit's MetadataException catch does not absorb it and the commit
	 * stops.
	 */
	private void removeDataItem(BusinessQuery dataModel, DataItem dataItem){
		if ( dataModel != null && dataItem != null ){
			try {
				((DataSelection)dataModel).removeResultItem(dataItem);
				((DataSelection)dataModel).removeBusinessItem(dataItem);
			}
			catch (MetadataException me) {
				throw new RuntimeException(me);
			}
		}
	}
	
	/**
	 * Returns null when the model is not a query provider.
	 */
	private BusinessQuery getDataModel(Object model){
		BusinessQuery dataModel = null;
		if (model instanceof BusinessQueryProviderInterface)
			dataModel = ((BusinessQueryProviderInterface)model).getBusinessQuery();
		return dataModel; 
	}
	
	/**
	 * A relational adapter takes only the column-totals flag; an OLAP adapter takes every field.
	 * Does nothing while no adapter has been set.
	 */
	private void updateAdapter(){
		if (adapter != null){
			((TotalsSelectorInterface)adapter).columnTotals(columnTotals.equalsIgnoreCase("1"));
			if (adapter instanceof OLAPTotalsSelectorInterface){
				((OLAPTotalsSelectorInterface)adapter).rowSubtotals(rowSubtotals.equalsIgnoreCase("1") ? true : false);
				((OLAPTotalsSelectorInterface)adapter).rowTotals(rowTotals.equalsIgnoreCase("1") ? true : false);
				((OLAPTotalsSelectorInterface)adapter).columnSubtotals(columnSubtotals.equalsIgnoreCase("1") ? true : false);
				((OLAPTotalsSelectorInterface)adapter).setExpandedTotals(expandedTotals.equalsIgnoreCase("1") ? true : false);
				((OLAPTotalsSelectorInterface)adapter).setTotalsPosition(totalsPosition);
				((OLAPTotalsSelectorInterface)adapter).setTotalsType(totalsType);
			}

		}
	}	
	public void cancel(){
		super.cancel();
	}
	
	/**
	 * Reads the "model" attribute from the filter and returns false unless it is a provider with a
	 * non-null query that supports the TOTAL action.
	 */
	public boolean isSupported(ActionSupportFilter actionFilter) {
		boolean support = false;
		Object dataModel = actionFilter.getAttribute("model");
		if (dataModel instanceof BusinessQueryProviderInterface){
			BusinessQuery bq = ((BusinessQueryProviderInterface)dataModel).getBusinessQuery();
			if (bq != null)
				support = bq.isActionSupported(BusinessQueryActionType.TOTAL);
		}
		return support;
	}	
	/**
	 * The setters store the raw string; it is interpreted only when commit runs updateAdapter in
	 * JSP mode.
	 */
	public String getRowTotals(){
		return rowTotals;
	}
	public void setRowTotals(String value){
		rowTotals = value;
	}
	public String getRowSubtotals(){
		return rowSubtotals;
	}
	public void setRowSubtotals(String value){
		rowSubtotals = value;
	}
	public String getColumnTotals(){
		return columnTotals;
	}
	public void setColumnTotals(String value){
		columnTotals = value;
	}
	public String getColumnSubtotals(){
		return columnSubtotals;
	}
	public void setColumnSubtotals(String value){
		columnSubtotals = value;
	}
	public String getExpandedTotals(){
		return expandedTotals;
	}
	public void setExpandedTotals(String value){
		expandedTotals = value;
	}
	public String getTotalsType(){
		return totalsType;
	}
	public void setTotalsType(String value){
				totalsType = value;
	}
	public String getTotalsPosition(){
		return totalsPosition;
	}
	public void setTotalsPosition(String value){
				totalsPosition = value;
	}

}
