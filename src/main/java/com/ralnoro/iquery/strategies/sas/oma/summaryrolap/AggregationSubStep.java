/*
 * Builds the SAS code for the summary ROLAP aggregation as one string, in three parts. First a
 * summary statement aggregates the detail table into a temporary summary table, using the leaf
 * data items. Then a PROC SQL step copies the category columns, `_TYPE_` and the selected measure
 * columns into the final summary table. Last, the temporary table is dropped. The temporary table
 * name ties the three parts together: it is the output of the first, the input of the second and
 * the target of the third, so they must run in that order.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AggregationSubStep {
	/**
	 * Each part reads only its own arguments, so the same table names must be passed through.
	 * tempSummaryTable is written by the aggregation, read by the consolidation and then dropped;
	 * reordering the appends would drop or read the table at the wrong time.
	 */
	public static String generate(RolapDataSelectionProcessor dsProcessor, String detailTable, 
			String tempSummaryTable, String finalSummaryTable) throws GenerationException {
		StringBuffer generatedCode = new StringBuffer();

		//step 1 - ROLAP aggregation
		String aggregationCode = generateAggregation(dsProcessor, detailTable, tempSummaryTable);
		generatedCode.append(aggregationCode);
		
		//step 2 - ROLAP consolidation (based on the category type values)
		String consolidationCode = generateConsolidationCode(dsProcessor, tempSummaryTable, finalSummaryTable);
		generatedCode.append(consolidationCode);
		
		//step 3 - dropSummaryTable
		generatedCode.append(generateDropTableCode(tempSummaryTable));
		
		return generatedCode.toString();		
	}
	
	private static String generateAggregation(RolapDataSelectionProcessor dsProcessor, String detailTable, 
			String summaryTable) throws GenerationException {
		// The aggregation works on the leaf data items and their leaves map, not on the full data
		// selection. The same selection feeds the builder information, the filter and rank
		// examiner and the view factory, so they all describe the same set of items.
		DataSelection leafDataItemsDS = dsProcessor.getLeafDataItemsDataSelection();
		Map dataItemLeavesMap = dsProcessor.getDataItemLeavesMap();
		ROLAPBuilderInformation leafRolapInfo = new ROLAPBuilderInformation(leafDataItemsDS, dataItemLeavesMap);
		ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(leafDataItemsDS);
		ProcSummaryROLAPStatement summary = new ProcSummaryROLAPStatement(leafDataItemsDS, leafRolapInfo, 
														detailTable, summaryTable, filterExaminer);
		summary.setDataSelectionProcessor(dsProcessor);
		summary.setSQLFactory(new SQLSASROLAPViewFactory(leafDataItemsDS));

		// prepareSQL is called before writeSQL, and writeSQL returns the generated text.
		summary.prepareSQL();
		String code = summary.writeSQL();
		return code;		
	}	

	private static String generateConsolidationCode(RolapDataSelectionProcessor dsProcessor, 
			String inputTableName, String outputTableName) throws GenerationException {
		DataSelection dataSelection = dsProcessor.getDataSelection();
		// Unlike the aggregation, the consolidation takes its category and measure lists from the
		// full data selection.
		ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);
		
		StringBuffer code = new StringBuffer();
		// Produces a statement of the form "PROC SQL; create table OUT as SELECT cat1, cat2,
		// _TYPE_, measure1, measure2 FROM IN ;quit;". Every category column ends with a comma, so
		// `_TYPE_` can follow directly.
		code.append("\nPROC SQL;");
		code.append(new StringBuffer().append("create table ").append(outputTableName).append(
					" as")
				.append("\nSELECT").toString());
		
		String[] categoryIds = rolapInfo.getCategoryIds();
		for (int i=0; i<categoryIds.length; i++) {
			code.append(new StringBuffer().append("\n\t").append(dsProcessor.generateIdentifier(categoryIds[i])).append(",").toString());
		}
		code.append("\n\t_TYPE_");
			
		code.append(generateConsolidatedMeasureColumns(dsProcessor, dataSelection, rolapInfo));
		
		code.append(new StringBuffer().append("\nFROM ").append(inputTableName)
				.append("\n;quit;").toString());
		return code.toString();
	}

	private static String generateConsolidatedMeasureColumns(RolapDataSelectionProcessor dsProcessor, 
			DataSelection dataSelection, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		List measureItems = rolapInfo.getMeasureItems();
		StringBuffer columns = new StringBuffer();		
		Map dataItemLeavesMap = dsProcessor.getDataItemLeavesMap();
		
		// Fraction-of-total measures are kept only when the processor reports them as needed for
		// post-processing under their result role. All other measures are always kept. A metadata
		// failure while reading the role becomes a GenerationException.
		List consolidationMeasures = new ArrayList();
		for (Iterator iterator = measureItems.iterator(); iterator.hasNext();) {
			DataItem item = (DataItem) iterator.next();
			if (FractionOfTotalUtilImpl.isFractionOfTotalItem(item)) {
				try {
					Role role = dataSelection.getResultItemRole(item);
					boolean isNeededForPostProcess = dsProcessor.isNeededForPostProcess(dataSelection, item, role);
					if (isNeededForPostProcess) {
						consolidationMeasures.add(item);
					}
				} catch (MetadataException e) {
					throw new GenerationException(e, null);
				}
			} else {
				consolidationMeasures.add(item);
			}
		}
		for (Iterator iter = consolidationMeasures.iterator(); iter.hasNext();) {
			DataItem measure = (DataItem) iter.next();
			// Every measure column is prefixed with a comma, because `_TYPE_` has already been
			// written without one.
			columns.append(",\n\t");

			// Measures calculated after aggregation are written as full expressions. The
			// expression resolves references through the alias map stored in the leaves map under
			// the measure's result-set ID. Other measures are selected by their identifier only.
			if (RolapDataSelectionProcessor.isPostAggregationCalculated(measure)) {
				Map aliasMap = (Map) dataItemLeavesMap.get(measure.getResultSetID());
				SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
				expression.setDataSelectionProcessor(dsProcessor);
				expression.setDataSelection(dataSelection);
				expression.setJoinGenerator(dsProcessor.getJoinGenerator());
				expression.setSQLFactory(new SQLSASROLAPViewFactory(dataSelection));
				
				String column = expression._generateExpressionSQL(measure, SQLComponentAbstract.EXP_GEN_DECLARATION, aliasMap);
				columns.append(column);
			} else {
				columns.append(dsProcessor.generateIdentifier(measure.getResultSetID()));
			}
			
			boolean isCountFunctionOnItem = false;
			ExpressionInterface expression = measure.getExpression(); 
			int expressionType = expression.getExpressionType();
			DataItemActionType usage = measure.getUsage();
			// Decides whether an aggregated item of expression type 2 or 3 uses a COUNT, FREQ or N
			// function. The item's aggregation type ID is compared with the IDs the server
			// properties give for those three functions. A null aggregation type leaves the flag
			// false.
			if ((expressionType == 3 || expressionType == 2)
					&& usage == DataItemActionType.USAGE_AGGREGATE) {
				
				ServerProperties serverProperties = null;
				try {
					serverProperties = dataSelection.getServerProperties();
					String countFunctionID = 
							serverProperties.getFunctionByNameID(FunctionNameID.COUNT).getID(); //COUNT
					String freqFunctionID = 
							serverProperties.getFunctionByNameID(FunctionNameID.FREQ).getID(); //FREQ
					String nFunctionID = 
							serverProperties.getFunctionByNameID(FunctionNameID.N).getID(); //N
					Function oldItemFunction = measure.getAggregationType();
					if (oldItemFunction != null) {
						String oldItemFunctionID = oldItemFunction.getID();
						if (countFunctionID.equals(oldItemFunctionID) || freqFunctionID.equals(oldItemFunctionID)
								|| nFunctionID.equals(oldItemFunctionID)) {
							isCountFunctionOnItem = true;
						}						
					}
				} catch (MetadataException e) {
					// A metadata failure here is reported to the caller.
					throw new GenerationException(e, null);
				}				
			}
			
			String format = measure.getFormat();
			// A FORMAT= option is added only to counting measures that have a non-empty format.
			// All other columns keep the format they get from their source.
			if (isCountFunctionOnItem && format != null && format.length() > 0) {
				columns.append(" FORMAT=");
				columns.append(format);      
        		columns.append("");
			}
			// After the last measure a space is appended, which separates it from the FROM clause
			// that follows.
			if (!iter.hasNext()) {
        		columns.append(" ");	        		
			}
		}
		return columns.toString();
	}	
	
	/**
	 * Drops a single table in its own PROC SQL step.
	 */
	private static String generateDropTableCode(String tableName) {
		StringBuffer code = new StringBuffer();
		code.append("\n\nproc sql;\n\tdrop table ");
		code.append(tableName);
		code.append(";");
		code.append("\nquit;\n");
		return code.toString();
	}	
	
}
