package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect;

import java.util.List;

/**
 * SELECT generator for the ROLAP derived table: rejects items a summary table cannot serve, never
 * emits DISTINCT, and turns count-style aggregates into CASE columns.
 */
public class SQLSASROLAPSelect extends SQLSASSelect  
   {
	
	protected void applyDistinct(StringBuffer sqlSelect) 
	{
		/**
		 * In ROLAP mode the SELECT DISTINCT is
		 * never generated
		 */	
	}
	
	/**
	 * Process to generate each SelectedItem in the SELECT list. Items with a
	 * COUNT, FREQ or N aggregation are generated as CASE columns.
	 * 
	 **/	
	protected void addSelectedItemsToColumnList(List selectedItems) throws GenerationException  
	{
		for(int index = 0; index< selectedItems.size(); index++) 
      { 
			SelectedItem selectedItem = (SelectedItem) selectedItems.get(index); 
			DataItem dataItem = selectedItem.getItem();
	   
			// Validation runs before the skip test, so even an item that would be skipped still
			// fails generation when its usage or distinct-count aggregation is not allowed.
			checkValidRolapItem(dataItem) ;
			if(skipSelectedItem(selectedItem) == false) 
			{

				// COUNT, FREQ and N aggregates become CASE columns; all other items go through the
				// ordinary column generator as declarations.
				if( isCountFunctionOnItem( dataItem ) )
				{
					
				    SQLColumnAbstract column = _generateCaseColumn(dataItem);
					addToColumnList(column, true);
					
				}
				else
				
				{	 
					SQLColumnAbstract column = _generateColumn(dataItem, EXP_GEN_DECLARATION);
					addToColumnList(column, true);
				}
			}
		}
	 }
	
	
	 /**
	   * Internal method for generating SQL columns in the form of CASE Statement 
	   * when function on a data item is COUNT
	   *
	   * @param item the DataItem for which the CASE column is generated
	  **/
	  protected SQLColumnAbstract _generateCaseColumn(DataItem item) throws GenerationException 
	  {
	    // The CASE column receives the same join generator, factory, data selection and processor
	    // as an ordinary column, and all of them are set before prepareSQL runs.
	    SQLColumnAbstract column = null;
	    column = new SQLSASCASEColumn();
	    column.setJoinGenerator(m_joinGenerator);
	    column.setSQLFactory(getSQLFactory());
	    column.setDataSelection(_dataSelection);
	    column.setDataSelectionProcessor(getDataSelectionProcessor());
	    column.setItem(item);    
	    column.prepareSQL();
		return column;
	  }


	  /**
	   * This method validates if this selected data item will be counted for the expression
	   * This is only a problem when the Function ID on the data item is COUNT
	   *
	   * @throws GenerationException an unexpected error when attempting to determine if the data item will be counted for the expression
	   * @return Whether this selected data item will be counted for the expression
	  **/
	  private boolean isCountFunctionOnItem(DataItem dataItem) throws GenerationException {
	    boolean isCountFunctionColumn = false;
	    int expressionType = dataItem.getExpression().getExpressionType();
	    DataItemActionType usage = dataItem.getUsage();

	    // Only aggregate-usage items whose expression type equals 3 are tested; any other item
	    // returns false without reading the server properties.
	    if ((expressionType == 3) && (usage == DataItemActionType.USAGE_AGGREGATE)) {
	      // Get the COUNT, FREQ, and N Function IDs

	      ServerProperties serverProperties = null;
	      try {
	        serverProperties = _dataSelection.getServerProperties();
	      } catch (MetadataException e) {
	        throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLSASROLAPSelect.isCountFunctionOnItem.MetadataException.txt"));
	      }
	      // The function IDs are looked up each time from the current server properties and
	      // compared by string ID, so a match depends on these properties rather than on fixed
	      // names.
	      String countFunctionID = serverProperties.getFunctionByNameID(FunctionNameID.COUNT).getID();
	      String freqFunctionID  = serverProperties.getFunctionByNameID(FunctionNameID.FREQ).getID();
	      String nFunctionID     = serverProperties.getFunctionByNameID(FunctionNameID.N).getID();

	      Function oldItemFunction = dataItem.getAggregationType();
	      // An item with no aggregation type is never treated as a count column.
	      if (oldItemFunction != null) {
	        String oldItemFunctionID = oldItemFunction.getID();
	        if (countFunctionID.equals(oldItemFunctionID) || freqFunctionID.equals(oldItemFunctionID) || nFunctionID.equals(oldItemFunctionID)) {
	          isCountFunctionColumn = true;
	        }
	      }
	    }

	    return isCountFunctionColumn;
	  }
	  

	  /**
	   * Ensure that we're not generating an aggregate Data Item that uses the COUNT DISTINCT 
	   * or N DISTINCT and that we only work with aggregate or category Data Items
	   *
	   * @throws GenerationException if the data item has a wrong usage or a distinct count aggregation
	  **/
	  private void checkValidRolapItem(DataItem dataItem) throws GenerationException {
	    DataItemActionType usage = dataItem.getUsage();
	
	    // Only aggregate and category usages are accepted; any other usage stops generation with a
	    // message that names the usage.
	    if (!usage.equals(DataItemActionType.USAGE_AGGREGATE) && !usage.equals(DataItemActionType.USAGE_CATEGORY)) {
	      throw new GenerationException(IQDataServicesResourceBundle.getMessageString("SQLSASROLAPSelect.checkValidRolapItem.wrongUsage.fmt.txt", new Object[] {new String(usage.toString()) }));
	    }
	
	    Function itemFunction = dataItem.getAggregationType();
	    // The distinct-count test applies only to aggregate items with an aggregation type; COUNT
	    // DISTINCT and N DISTINCT are rejected by name ID, and the message names the item's label.
	    if ((itemFunction != null) && usage.equals(DataItemActionType.USAGE_AGGREGATE)) {
	      FunctionNameID itemFunctionID = itemFunction.getFunctionNameID();
	      if (FunctionNameID.COUNT_DISTINCT.equals(itemFunctionID) || FunctionNameID.N_DISTINCT.equals(itemFunctionID)) {
	        throw new GenerationException(IQDataServicesResourceBundle.getMessageString("SQLSASROLAPSelect.checkValidRolapItem.CountDistincNotAllowed.fmt.txt", new Object[] {dataItem.getLabel() }));
	      }
	    }
	  }
}
