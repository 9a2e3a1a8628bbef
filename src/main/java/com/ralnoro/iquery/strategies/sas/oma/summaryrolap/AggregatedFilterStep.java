package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the SQL/PROC MEANS code needed to execute the aggregated filters.
 * Accepts a RolapDataSelectionProcessor and returns a String containing the 
 * SQL/PROC MEANS code.
 */
public class AggregatedFilterStep
{
	/**
	 * This is the name for the detailed aggregated summary table, the aggregated
	 * summary table with additional columns that are not in the results table. 
	 * @see #generateSubtotalFilter(RolapDataSelectionProcessor)
	 * @see #generateRowColumnFilter(RolapDataSelectionProcessor)
	 */
	private static final String AGGR_FILTERED_SUMMARY = "%RESULT_TABLE_NAME%_AGGR_FILTERED_SUMMARY";

	/**
	 * This is the name for the temporary detailed aggregated summary table, 
	 * the aggregated summary table with additional columns that are not in the 
	 * results table. 
	 * @see #generateSubtotalFilter(RolapDataSelectionProcessor)
	 * @see #generateRowColumnFilter(RolapDataSelectionProcessor)
	 */
	private static final String TEMP_AGGR_FILTERED_SUMMARY = "%RESULT_TABLE_NAME%_AGGR_FILTERED_SUMMARY_TMP";

	/**
	 * This is the name for the categoryCombinations dataset. 
	 * @see #generateSQLStepsForSubtotalFilter(RolapDataSelectionProcessor, ROLAPFilterAndRankExaminer, ROLAPBuilderInformation)
	 */
	private static final String CAT_COMB = "%RESULT_TABLE_NAME%_CAT_COMB";

	/**
	 * This is the name for the tuple filter category combinations dataset. 
	 * @see #generateSQlStepsForRowColumnFilter(RolapDataSelectionProcessor, ROLAPFilterAndRankExaminer, ROLAPBuilderInformation)
	 */
	private static final String CAT_COMB_TUPLE = "%RESULT_TABLE_NAME%_CAT_COMB_TUPLE";

	/**
	 * Generates the code for handling the aggregated filter steps. 
	 * <p>
	 * This occurs in two parts:
	 * <li>Part 1: The subtotal filters.
	 *   For each category from the ROLAP subtotal filters, the distinct
	 *   category combinations of the detailed aggregated summary table are
	 *   selected and filtered by the measure criteria of the filters on that
	 *   category.
	 * <li>Part 2: The row, column, tuple filters.  This is similar
	 *   to the subtotal filter except the categories are taken from the axis
	 *   opposite to the filtered measure.
	 * @param dsProcessor the RolapDataSelectionProcessor
	 * @return String containing SQL/PROC MEANS code
	 * @throws GenerationException if generation fails
	 */
	public static String generate(RolapDataSelectionProcessor dsProcessor) throws GenerationException
	{
		StringBuffer code = new StringBuffer();
		
		try
		{
			// Subtotal filters run first, and row/column filters second. Each step builds its own
			// FILTERED1.. views, so the later step's names reuse the earlier one's.
			code.append(generateSubtotalFilter(dsProcessor));
			code.append(generateRowColumnFilter(dsProcessor));
		}
		catch (MetadataException e)
		{
			// MetadataException is wrapped so that callers only handle GenerationException.
			throw new GenerationException(e, null);
		}

		return code.toString();
	}
	
	/**
	 * Please see: {@link #generate(RolapDataSelectionProcessor)} for details.
	 * @param dsProcessor the RolapDataSelectionProcessor
	 * @return String containing SQL/PROC MEANS code
	 * @throws GenerationException if generation fails
	 * @throws MetadataException if metadata problem occurs
	 */
	private static String generateSubtotalFilter(RolapDataSelectionProcessor dsProcessor)
			throws GenerationException, MetadataException
	{
		StringBuffer code = new StringBuffer();
		DataSelection dataSelection = dsProcessor.getDataSelection();
		ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(
				dataSelection);

		// Nothing is generated, not even the aggregation, unless post-aggregated subtotal filters
		// exist.
		if (filterExaminer.hasPostAggregatedSubtotalFilters())
		{
			ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(
					dataSelection);
			
			// Aggregate if necessary, for info not on Results table
			code.append(AggregationSubStep.generate(dsProcessor,
					"%RESULT_TABLE_NAME%",
					TEMP_AGGR_FILTERED_SUMMARY,
					AGGR_FILTERED_SUMMARY));
			
			code.append(generateSQLStepsForSubtotalFilter(dsProcessor,
					filterExaminer, rolapInfo));
		}
		
		return code.toString();
	}
	
	/**
	 * Please see: {@link #generate(RolapDataSelectionProcessor)} for details.
	 * @param dsProcessor the RolapDataSelectionProcessor
	 * @return String containing SQL/PROC MEANS code
	 * @throws MetadataException  if element problem occurs
	 * @throws GenerationException if generation fails
	 */
	private static String generateRowColumnFilter(
			RolapDataSelectionProcessor dsProcessor) throws MetadataException,
			GenerationException
	{
		StringBuffer code = new StringBuffer();
				
		DataSelection dataSelection = dsProcessor.getDataSelection();
		ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(
				dataSelection);

		if (filterExaminer.hasPostAggregatedRowColumnFilters())
		{
			ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(
					dataSelection);
			// Aggregate if necessary, for info not on Results table
			code.append(AggregationSubStep.generate(dsProcessor,
					"%RESULT_TABLE_NAME%",
					TEMP_AGGR_FILTERED_SUMMARY,
					AGGR_FILTERED_SUMMARY));

			code.append(generateSQlStepsForRowColumnFilter(dsProcessor, 
					filterExaminer, rolapInfo));
		}
		
		return code.toString();
	}

	/**
	 * Generates the SQL for filtering subtotals.
	 * @param dsProcessor the dsProcessor
	 * @param filterExaminer the filterExaminer
	 * @param rolapInfo the rolapInfo
	 * @return the SAS code for the subtotal filters
	 * @throws GenerationException  if generation fails
	 * @throws MetadataException if element problem occurs
	 */
	private static String generateSQLStepsForSubtotalFilter(
			RolapDataSelectionProcessor dsProcessor,
			ROLAPFilterAndRankExaminer filterExaminer,
			ROLAPBuilderInformation rolapInfo) throws GenerationException,
			MetadataException
	{
		List codeSegements = new ArrayList();
		int tableIndex = 1;

		// One segment is generated per category, in the order the examiner returns them. This
		// order sets the table index suffix, for example _CAT_COMB1 and _FILTERED1, so it also
		// sets the chaining order of the FILTERED views.
		List filteredCategories = filterExaminer.getCategoriesFromSubtotalFilters();
		List postAggregationCategoryFilters = filterExaminer.getPostAggregationSubtotalFilters();
		// LinkedHashSet keeps each measure once, in first-seen order, when several categories
		// filter on the same measure. This keeps the generated visual total code in a fixed order.
		Set measureItems = new LinkedHashSet();
		
		Iterator iter = filteredCategories.iterator();
		while (iter.hasNext())
		{
			DataItem category = (DataItem)iter.next();
			List categoryHierarchy = rolapInfo.getPartialCategoryHierarchyAbove(category);
			
			// The subtotal filter's _type_ is the sum of the total types of the category and the
			// categories above it. It only adds the filter's measures for visual totals when that
			// sum is below the maximum, because the maximum _type_ is the detail level, which
			// never needs visual totals.
			int type = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(categoryHierarchy, rolapInfo);
			if (type != rolapInfo.getMaxTotalTypes())
			{
				gatherMeasures(measureItems, postAggregationCategoryFilters, category);
			}
			
			// Example Code:
			//
			// This will generate code for one category:
			// proc sql;
			// create table res_0_CAT_COMB1 as
			//     select distinct psubj
			//     from res_0_AGGR_FILTERED_SUMMARY
			//     where _type_=3
			//         and ag_0_Count>1 ;
			// quit;
			
			// Collect the SAS code from each iteration as a segment
			StringBuffer code = new StringBuffer();
			code.append(generateSelectCategories(dsProcessor,
					categoryHierarchy, CAT_COMB + tableIndex));
			code.append(generateFilterWhere(dsProcessor, category,
					postAggregationCategoryFilters, type));
			code.append(generateFilteredData(dsProcessor, categoryHierarchy,
					CAT_COMB, tableIndex));
			code.append(ROLAPStepGenerationUtil.generateView("%RESULT_TABLE_NAME%" + "_FILTERED" + tableIndex));
			
			// drop the previous filtered table
			if (tableIndex > 1)
			{
				code.append(ROLAPStepGenerationUtil.generateDropTable("%RESULT_TABLE_NAME%" + "_FILTERED" + (tableIndex-1)));
			}
			codeSegements.add(code);
			
			tableIndex++;			
		}
		
		// vt calculation
		StringBuffer code = new StringBuffer();
		StringBuffer vtCalcCode = new StringBuffer();
		StringBuffer vtUpdateCode = new StringBuffer();
		StringBuffer reasons = null;
		// Reasons are only collected when verbose proc comments are enabled. When they are null,
		// the header comment carries no reasons.
		if (IQSystemProperties.isVerboseProcCommentsEnabled(AggregatedFilterStep.class))
		{
			reasons = new StringBuffer();
		}
		// Visual totals are written back at the maximum total type, the detail-level rows of the
		// detailed aggregated summary. One call covers every gathered measure, so each measure is
		// updated once even when several categories filter on it.
		int updateType = rolapInfo.getMaxTotalTypes();
		VisualTotalSubStep.generate (vtCalcCode, vtUpdateCode, reasons, dsProcessor, rolapInfo, AGGR_FILTERED_SUMMARY, updateType, 
				new ArrayList(measureItems), 
				new StringBuffer().append(AGGR_FILTERED_SUMMARY + "_vt").toString());
		
		commentVtCodeForSubtotalFilter (vtCalcCode, vtUpdateCode, reasons);
		
		// Turn the arraylist of segments into one StringBuffer
		code.append(vtCalcCode);
		code.append(vtUpdateCode);
		Iterator iterator = codeSegements.iterator();
		while (iterator.hasNext())
		{
			StringBuffer codeSegment = (StringBuffer)iterator.next();
			code.append(codeSegment);
		}

		return code.toString();
	}

	/**
	 * Returns true if detailed commenting is to be enabled, false if not.
	 */
	private static boolean _isDetailedCommentingExabled()
	{
		// This always returns false, whatever the settings.
		boolean detailedCommentsAllowed = false;
		return detailedCommentsAllowed;
	}

	/** Gathers the measures used by the filters on the given category.
	 * 
	 * @param measureItems Set of results that accumulates the measure items.
	 * @param postAggregationCategoryFilters List of filters that contain the measures to return.
	 * @param category The category in the filters.
	 */
	private static void gatherMeasures(
			Set measureItems,
			List postAggregationCategoryFilters, DataItem category)
	{
		Iterator iterator = postAggregationCategoryFilters.iterator();
		while (iterator.hasNext())
		{
			FilterItem filterItem = (FilterItem) iterator.next();
			// Null filter entries are skipped here. generateFilterCodeForCategory does not check
			// for null, so a null entry fails there instead.
			if (filterItem != null)
			{
				ExpressionInterface expression = filterItem.getExpression();
				if (expression instanceof DataBasedFilterExpression)
				{
					DataBasedFilterExpression dbfe = (DataBasedFilterExpression) expression;

					ExpressionInterface categoryInFilter = dbfe
							.getWhatToFilter();
					// A filter only counts for a category when its getWhatToFilter equals the
					// category. Filters on other categories are picked up when the loop reaches
					// their category.
					if (category.equals(categoryInFilter))
					{
						List filterCriteria = dbfe.getLeftExpression();
						int measureIndex = filterCriteria == null ? -1
								: AxisTupleCriteria
										.findMeasure(filterCriteria);
						DataItem measureForFilter = null;
						if (measureIndex >= 0)
						{
							measureForFilter = (DataItem) filterCriteria
									.get(measureIndex);
						}
						if ( measureForFilter != null)
						{
							measureItems.add(measureForFilter);
						}
					}
				}
			}
		}
	}
	
	/** Add comments to the vt calculation code. */
	private static void commentVtCodeForSubtotalFilter(StringBuffer vtCalcCode,
			StringBuffer vtUpdateCode, StringBuffer reasons)
	{
		// Comments are only added around code that was actually generated. An empty buffer stays
		// empty, so no empty start/end markers are emitted.
		if (vtCalcCode.length() > 0)
		{
			// If we actually generated visual total calculation code,
			// surround it with comments.
			String commentedCode = new StringBuffer()
					.append("\n/* start: calculate visual totals for filtering by subtotals")
					.append(reasons != null ? reasons.toString() : "")
					.append(" */")
					.append(vtCalcCode)
					.append("\n/* end: calculate visual totals for filtering by subtotals */\n")
					.toString();
			// The buffer is replaced in place because the caller appends these same buffer objects
			// afterwards.
			vtCalcCode.setLength(0);
			vtCalcCode.append(commentedCode);
		}
		if (vtUpdateCode.length() > 0)
		{
			// If we actually generated visual total update code,
			// surround it with comments.
			boolean useUpdate = VisualTotalSubStep.isVisualTotalsViaUpdate();
			String usage = useUpdate ? 
					"using data step update by _type_ and class vars" : 
					"using data step merge with drop/keep";
			String commentedCode = new StringBuffer()
					.append("\n/* start: update visual totals in " + AGGR_FILTERED_SUMMARY + " for filtering by subtotals */")
					.append("\n/* ")
					.append(usage)
					.append(" */")
					.append(vtUpdateCode)
					.append("\n/* end: update visual totals for filtering by subtotals */\n")
					.toString();
			vtUpdateCode.setLength(0);
			vtUpdateCode.append(commentedCode);
		}
	}
	
	/**
	 * Generates the SQL for filtering tuples.
	 * @param dsProcessor the dsProcessor
	 * @param filterExaminer the filterExaminer
	 * @param rolapInfo the rolapInfo
	 * @return the SAS code for the tuple filters
	 * @throws GenerationException  if generation fails
	 * @throws MetadataException if element problem occurs
	 */
	private static String generateSQlStepsForRowColumnFilter(
			RolapDataSelectionProcessor dsProcessor,
			ROLAPFilterAndRankExaminer filterExaminer,
			ROLAPBuilderInformation rolapInfo) throws MetadataException,
			GenerationException
	{
		StringBuffer vtCalcCode = new StringBuffer();
		StringBuffer vtUpdateCode = new StringBuffer();
		StringBuffer reasons = null;
		if (IQSystemProperties.isVerboseProcCommentsEnabled(AggregatedFilterStep.class))
		{
			reasons = new StringBuffer();
		}		
		
		List codeSegements = new ArrayList();
		int tableIndex = 1;
		
		List postAggregationTupleFilters = filterExaminer.getPostAggregationRowColumnFilters();
		Iterator filterIter = postAggregationTupleFilters.iterator();
		while (filterIter.hasNext()) 
		{
			BusinessQueryDataBasedFilter filter = (BusinessQueryDataBasedFilter)filterIter.next();
			AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo, filter.getLeftExpression());
			DataItem filterMeasure = axisTupleCriteria.getMeasure();
			
			List categoriesOnTheOtherAxis = new ArrayList();
			DataSelection ds = rolapInfo.getDataSelection();
			// Find the other axis first by looking at the role 
			// of the measure from the filter
			Role filterMeasureRole = ds.getResultItemRole(filterMeasure);
			// For a tuple filter, the categories come from the axis opposite the filtered measure.
			// A measure on COLUMN is filtered per combination of the ROW categories, and the
			// reverse.
			if (filterMeasureRole == Role.COLUMN || filterMeasureRole == Role.ROW)
			{
				Role opposingRole = ROLAPBuilderInformation.getOpposingRole(filterMeasureRole);
				categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
			}	
			
			//try one of the measures
			if (categoriesOnTheOtherAxis.isEmpty()) 
			{
				Iterator measures = rolapInfo.getMeasureItems().iterator();
				while (measures.hasNext() && categoriesOnTheOtherAxis.isEmpty()) 
				{
					DataItem measure = (DataItem) measures.next();
					
					// Measures are compared by reference here, not with equals.
					if ( measure != filterMeasure ) 
					{
						Role meaureRole = ds.getResultItemRole(measure);
						if (meaureRole == Role.COLUMN || meaureRole == Role.ROW)
						{
							Role opposingRole = ROLAPBuilderInformation.getOpposingRole(meaureRole);
							categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
						}
					}
				}
				
				//try looking in the row and col steps if somehow we haven't got them
				if (categoriesOnTheOtherAxis.isEmpty()) 
				{
					Role[] roles = new Role[]{Role.ROW,Role.COLUMN};
					for (int i=0;i<roles.length && categoriesOnTheOtherAxis.isEmpty();i++) 
					{
						Role checkRole = roles[i];
						List steps = ds.getSteps(checkRole);
						if (steps.contains(filter)) 
						{
							Role opposingRole = ROLAPBuilderInformation.getOpposingRole(checkRole);
							categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
						}
					}
				}				
			}
			
			// vt calculation
			List filterList = filter.getLeftExpression();
			int measureIndex = AxisTupleCriteria.findMeasure(filterList);
			DataItem measure = null;
			// Visual totals are only generated when the filter holds a measure. Each tuple filter
			// gets its own _vt table, suffixed by tableIndex, for example ..._vt1 and ..._vt2, so
			// two filters do not overwrite each other's results.
			if (measureIndex >= 0)
			{
				measure = (DataItem)filterList.get(measureIndex);
				int updateType = rolapInfo.getMaxTotalTypes(); 
				if (reasons != null)
				{
					reasons.append("\n *   Tuple Filter: ").append(filter);
				}
				VisualTotalSubStep.generate (vtCalcCode, vtUpdateCode, reasons, dsProcessor, rolapInfo, AGGR_FILTERED_SUMMARY, updateType, 
						Collections.singletonList(measure), 
						new StringBuffer().append(AGGR_FILTERED_SUMMARY + "_vt").append(tableIndex).toString());
			}
			
			//this will generate code for one tuple filter:
			//
			//proc sql;
			//create table res_0_CAT_COMB_TUPLE1 as
			//  select distinct pcat1 
			//  from res_0_AGGR_FILTERED_SUMMARY
			//  where _type_=2
			//    and pcat2 = 'b'
			//    and pcat3 = 'd'
			//    and Msum11444_00000000 > 100;
			//quit;
			
			//Collect the SAS code from each iteration as a segment
			StringBuffer code = new StringBuffer();
					
			code.append(generateSelectCategories(dsProcessor, categoriesOnTheOtherAxis, CAT_COMB_TUPLE+tableIndex));
			
			code.append(generateFilterWhere(dsProcessor, filter, rolapInfo, axisTupleCriteria));
			
			code.append(generateFilteredData(dsProcessor, categoriesOnTheOtherAxis, CAT_COMB_TUPLE, tableIndex));
			code.append(ROLAPStepGenerationUtil.generateView("%RESULT_TABLE_NAME%" + "_FILTERED" + tableIndex));
			
			// drop the previous filtered table
			if (tableIndex > 1)
			{
				code.append(ROLAPStepGenerationUtil.generateDropTable("%RESULT_TABLE_NAME%" + "_FILTERED" + (tableIndex-1)));
			}
			codeSegements.add(code);
			
			tableIndex++;			
		}
		
		// Turn the arraylist of segments into one StringBuffer
		StringBuffer code = new StringBuffer();
		// All filters' visual total code has been collected into the shared buffers by now. It is
		// wrapped in comments once and placed ahead of every tuple segment, so each segment's
		// where clause sees the updated totals.
		commentVtCodeForRowColumnFilter (vtCalcCode, vtUpdateCode, reasons);
		code.append(vtCalcCode);
		code.append(vtUpdateCode);
		Iterator iterator = codeSegements.iterator();
		while (iterator.hasNext())
		{
			StringBuffer codeSegment = (StringBuffer)iterator.next();
			code.append(codeSegment);
		}

		return code.toString();
	}
	
	/** Add comments to the vt calculation code. */
	private static void commentVtCodeForRowColumnFilter(
			StringBuffer vtCalcCode, StringBuffer vtUpdateCode,
			StringBuffer reasons)
	{
		if (vtCalcCode.length() > 0)
		{
			// If we actually generated visual total calculation code,
			// surround it with comments.
			String commentedCode = new StringBuffer()
					.append("\n/* start: calculate visual totals for filtering by row/column totals")
					.append(reasons != null ? reasons.toString() : "")
					.append(" */")
					.append(vtCalcCode)
					.append("\n/* end: calculate visual totals for filtering by row/column totals */\n")
					.toString();
			vtCalcCode.setLength(0);
			vtCalcCode.append(commentedCode);
		}
		if (vtUpdateCode.length() > 0)
		{
			// If we actually generated visual total update code,
			// surround it with comments.
			boolean useUpdate = VisualTotalSubStep.isVisualTotalsViaUpdate();
			String usage = useUpdate ? 
					"using data step update by _type_ and class vars" : 
					"using data step merge with drop/keep";
			String commentedCode = new StringBuffer()
					.append("\n/* start: update visual totals in " + AGGR_FILTERED_SUMMARY + " for filtering by row/column totals */")
					.append("\n/* ")
					.append(usage)
					.append(" */")
					.append(vtUpdateCode)
					.append("\n/* end: update visual totals for filtering by row/column totals */\n")
					.toString();
			vtUpdateCode.setLength(0);
			vtUpdateCode.append(commentedCode);
		}
	}

	/**
	 * Generates the filter for tuples.
	 * @param dsProcessor the dsProcessor
	 * @param filter the filter
	 * @param rolapInfo the rolapInfo
	 * @param axisTupleCriteria the axisTupleCriteria
	 * @return a filter for tuples
	 * @throws MetadataException if element problem occurs
	 * @throws GenerationException if code generation failed
	 */
	private static String generateFilterWhere(RolapDataSelectionProcessor dsProcessor, 
			BusinessQueryDataBasedFilter filter, ROLAPBuilderInformation rolapInfo,
			AxisTupleCriteria axisTupleCriteria) throws MetadataException, GenerationException
	{
		// Get the measure from the expression list
		List filterList = filter.getLeftExpression();
		int measureIndex = AxisTupleCriteria.findMeasure(filterList);
		DataItem measure = null;
		if (measureIndex >= 0)
		{
			measure = (DataItem)filterList.get(measureIndex);
		}
		
		// Get the categories and just their values
		List tupleValueCriteria = axisTupleCriteria.getNonTotalCriteriaValues();
		// The _type_ is derived from the tuple's criteria. Only categories with non-total values
		// are then matched to their values, so total members take no equality condition.
		int type = axisTupleCriteria.makeRowColumnType();
		//build where
		StringBuffer code = new StringBuffer("\n\twhere ");
		code.append( "_type_=");
		code.append( type);
		List categoriesOnCriteriaAxis = axisTupleCriteria.getCategoriesWithNonTotalValueCriteria();
		code.append(ROLAPStepGenerationUtil.generateCategoriesEqualValues(dsProcessor, categoriesOnCriteriaAxis, 
				tupleValueCriteria));
		code.append("\n\t\tand ");
		
		// Only the first right-hand value is used. An empty right expression throws
		// IndexOutOfBoundsException, and a value that is not an ExpressionInterface throws
		// ClassCastException. The subtotal path checks both of these before use.
		Object value = filter.getRightExpression().get(0);
				
		// If the filter has no measure, measure is null here, and generateMeasureFilter fails on
		// measure.getResultSetID().
		code.append( generateMeasureFilter(dsProcessor, measure, filter.getOperator(), (ExpressionInterface) value));
		
		code.append(";\n");
		code.append("quit;\n");
		
		return code.toString();
	}

	/**
	 * Generates the filter for subtotals.
	 * @param dsProcessor the dsProcessor
	 * @param category the category
	 * @param postAggregationFilters the postAggregationFilters
	 * @param type the summary table type
	 * @return a filter for subtotals
	 * @throws GenerationException  if generation fails
	 */
	private static String generateFilterWhere(RolapDataSelectionProcessor dsProcessor,
			DataItem category, List postAggregationFilters, int type)
			throws GenerationException
	{
		// The filters on this category join the _type_ test with "and", so all of them must hold.
		// When no filter names the category, only the _type_ test is left.
		StringBuffer code = new StringBuffer("\n\twhere ");
		code.append( "_type_=");
		code.append( type);
		code.append(generateFilterCodeForCategory(dsProcessor, category, postAggregationFilters));
		code.append(";\n");
		code.append("quit;\n");
		return code.toString();
	}	

	/**
	 * This method will generate SAS code for the specified categories.
	 * @param dsProcessor the RolapDataSelectionProcessor
	 * @param categories the List of categories being generated
	 * @param newTable the name of the new table
	 * @return String containing the generated SAS code
	 * @throws GenerationException if generation fails
	 */
	private static String generateSelectCategories(RolapDataSelectionProcessor dsProcessor, List categories, String newTable) throws GenerationException
	{
		StringBuffer code = new StringBuffer();
		
		code.append("\nproc sql;\n");
		code.append("create table ");
		code.append(newTable);
		code.append(" as\n");
		code.append("\tselect distinct ");
		code.append(generateCategoryList(dsProcessor, categories));
		
		code.append("\n\tfrom ");
		code.append(AGGR_FILTERED_SUMMARY);
		return code.toString();
	}

	/**
	 * This method will generate the category list for the select statement by iterating through the categories.
	 * @param dsProcessor the dsProcessor
	 * @param categories the List of categories that will be generated
	 * @return String containing the generated SAS code for the category list
	 * @throws GenerationException if generation fails
	 */
	private static String generateCategoryList(RolapDataSelectionProcessor dsProcessor, List categories) throws GenerationException
	{
		StringBuffer code = new StringBuffer();
		int i = 1;
		Iterator iter = categories.iterator();
		while (iter.hasNext())
		{
			// A ", " goes before every column except the first. An empty list yields an empty
			// string.
			if (i > 1)
			{
				code.append(", ");
			}
			
			DataItem category = (DataItem)iter.next();
			// Columns are named by the processor's identifier for each result set ID, the same
			// naming used for the summary table columns, so the select matches them.
			String strAlias = dsProcessor.generateIdentifier(category.getResultSetID());
			code.append(strAlias);			
			i++;
		}
		return code.toString();
	}

	/**
	 * This method creates the code for filters associated with the specified category.
	 * @param dsProcessor the dsProcessor
	 * @param category the category to create filtered code for
	 * @param postAggregationFilters the List of PostAggregationFilters for the summary table
	 * @return String containing the valid SAS filtering code
	 * @throws GenerationException if generation fails
	 */
	private static String generateFilterCodeForCategory(RolapDataSelectionProcessor dsProcessor,
			DataItem category, List postAggregationFilters) throws GenerationException
	{
		StringBuffer code = new StringBuffer();
		
		Iterator iter = postAggregationFilters.iterator();
		while (iter.hasNext())
		{
			FilterItem filter = (FilterItem)iter.next();
			ExpressionInterface expression = filter.getExpression();
			if (expression instanceof DataBasedFilterExpression)
			{
				DataBasedFilterExpression dbfe = (DataBasedFilterExpression) expression;
				
				ExpressionInterface categoryInFilter = dbfe.getWhatToFilter();
				ComparisonOperator operator = dbfe.getComparisonOperator();
				if (category.equals(categoryInFilter))
				{
					code.append("\n\t\tand ");
					
					List filterCriteria = dbfe.getLeftExpression();
					int measureIndex = filterCriteria == null ? -1 : AxisTupleCriteria.findMeasure(filterCriteria);
					DataItem measureForFilter = null;
					if (measureIndex >= 0)
					{
						measureForFilter = (DataItem)filterCriteria.get(measureIndex);
					}
					// A subtotal filter on this category must name a measure in its criteria.
					// Without one, no measure column exists to compare, so generation stops with
					// an error instead of emitting an incomplete where clause.
					if (measureForFilter == null)
					{
						throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter(
								"AggregatedFilterStep.generateFilterCodeForCategory.ExpectedDataItem.fmt.txt",
								new Object[] {filterCriteria}));
					}
					// setup the value list and format it for SAS
					List filterValues = dbfe.getRightExpression();
					// Exactly one right-hand value is accepted. Either no value or several values,
					// such as an IN-style list, cannot be put into a single comparison and fails
					// generation.
					if (filterValues != null && filterValues.size() == 1 && filterValues.get(0) instanceof ExpressionInterface )
					{
						ExpressionInterface value = (ExpressionInterface)filterValues.get(0);
						code.append(generateMeasureFilter(dsProcessor, measureForFilter, operator, value));
					}
					else
					{
						throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter(
								"AggregatedFilterStep.generateFilterCodeForCategory.ExpectedStringOrConstant.fmt.txt", 
								new Object[] {filterValues}));
					}
					
				}
				
			}
			
		}
	
		return code.toString();
	}
	
	/** Generate the measure part of a filter, eg: "pcat1 lt 5" */
	private static String generateMeasureFilter(
			RolapDataSelectionProcessor dsProcessor,
			DataItem measure, ComparisonOperator operator,
			ExpressionInterface valueExpression)
			throws GenerationException
	{
		StringBuffer code = new StringBuffer();
		Map aliasMap = new HashMap();
		SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
		expression.setDataSelectionProcessor(dsProcessor);
		expression.setDataSelection(dsProcessor.getDataSelection());
		expression.setJoinGenerator(dsProcessor.getJoinGenerator());
		expression.setSQLFactory(new SQLSASROLAPViewFactory(dsProcessor.getDataSelection()));
		// The value is rendered to SAS text by the ROLAP SQL expression generator, using the
		// processor's data selection and join generator. The alias map is local, so aliases made
		// here are thrown away.
		String value = expression._generateExpressionSQL(valueExpression,SQLComponentAbstract. EXP_GEN_DECLARATION_SHORT, aliasMap );

		// This gives text such as "measure_col> 100 ". No space is added before the operator, so
		// any spacing comes from ComparisonOperator.toString(). The trailing space separates it
		// from the "and" or ";" that follows.
		code.append(dsProcessor.generateIdentifier(measure.getResultSetID()));
		code.append(operator.toString());
		code.append( value);
		code.append(" ");
		return code.toString();
	}

	/**
	 * This method will generate the filtered data.
	 * @param dsProcessor the dsProcessor
	 * @param filteredCategoriesList the list of categories to filter
	 * @param rightTable the right table that was joined for the filter
	 * @param tableIndex the table Index
	 * @return String containing the generated SAS code for one iteration of this method
	 * @throws GenerationException if generation fails
	 * @throws MetadataException if element problem occurs
	 */
	private static String generateFilteredData(
			RolapDataSelectionProcessor dsProcessor, List filteredCategoriesList, String rightTable, int tableIndex)
			throws GenerationException, MetadataException
	{
		// FILTERED<n> is built by joining against the combinations table <rightTable><n>. Both
		// names share the same index, so the caller must pass the same tableIndex it used for the
		// select.
		return ROLAPStepGenerationUtil.generateFilteredData(dsProcessor, filteredCategoriesList, "%RESULT_TABLE_NAME%"
					+ "_FILTERED"+tableIndex, rightTable + tableIndex);
	}
}
