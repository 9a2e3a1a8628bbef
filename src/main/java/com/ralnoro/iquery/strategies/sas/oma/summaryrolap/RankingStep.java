/*
 * Generates SAS code text that applies a rank filter to a summary ROLAP query, or to a list query
 * through generateListRank. For a ROLAP query, generate handles the subtotal rank filter first and
 * then the row/column rank filter. Each emits the same chain of steps: aggregate the detail table
 * into a summary table, optionally recompute visual totals, write the top or bottom rows to the
 * RANKED table, keep the detail rows that match them, and drop the work tables. The table names
 * are text built from the %RESULT_TABLE_NAME% placeholder, and the templates are filled through
 * TemplateFormatter from maps keyed by the brace names.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.TemplateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generate PROC SQL SAS code for a ranking step.<br/>
 * <br/>
 * We can rank on tuples, individual rows or columns and on whole subtotals.<br/>
 * 
 */
public class RankingStep {
	
	/**
	 * Placeholder table name left in the generated code; the work tables below are named by adding
	 * a suffix to it, e.g. %RESULT_TABLE_NAME%_RANKING_SUMMARY.
	 */
	private static final String DETAIL_TABLE = "%RESULT_TABLE_NAME%";

	/**
	 * Summary table written by AggregationSubStep; every ROLAP rank step reads it, so it is
	 * dropped only after the rank output exists.
	 */
	private static final String RANKING_SUMMARY = DETAIL_TABLE + "_RANKING_SUMMARY";

	/**
	 * Temporary output handed to AggregationSubStep; the percent template also writes its sorted
	 * share table under this name.
	 */
	private static final String TEMP_RANKING_SUMMARY = RANKING_SUMMARY + "_TMP";
	
	/**
	 * Output of every rank step, and the table that generateFilteredData is pointed at to select
	 * the matching detail rows.
	 */
	private static final String RANKED = "%RESULT_TABLE_NAME%_RANKED";
	
	/**
	 * One-column table holding the measure total that the percent template joins as {gt} to
	 * compute each row's share.
	 */
	private static final String TOTAL = "%RESULT_TABLE_NAME%_TOTAL";

	/**
	 * SQL computes pct as each row's measure divided by the total and sorts the rows; the data
	 * step's sum statement retains cummulativepct across rows and outputs rows until the running
	 * share reaches {value}. It outputs the crossing row as well. E.g. value 0.25 with shares 0.1,
	 * 0.1, 0.1 outputs three rows and stops at 0.3.
	 */
	private static String rankOnPercentageTemplate = 
			"\nproc sql;" +
			"\ncreate table {summaryTmp} as" +
			"\nselect {RANKING_SUMMARY}.*, " +
			"\n	{RANKING_SUMMARY}.{measure}/{gt}.{measure} as pct" +
			"\n	from {RANKING_SUMMARY}, {gt}" +
			"\n	where {whereStatement}" +
			"\n	order by {measure}{desc};" +
			"\nquit;" +
			"\n" +
			"\ndata {RANKED};" +
			"\nset {summaryTmp};" +
			"\n	cummulativepct + pct;" +
			"\n	if(cummulativepct >= {value}) then" +
			"\n		do;" +
			"\n			output;" +
			"\n			stop;" +
			"\n		end;" +
			"\n	output;" +
			"\nrun;" +
			"\n";	
	
	/**
	 * ties=low gives tied values the lowest rank of their group, so every tie inside the cut is
	 * kept and the output can exceed {count} rows. E.g. descending values 9, 9, 7 with count 1
	 * rank 1, 1, 3, so both 9s are written. The rank is kept in DII_R.
	 */
	private static String rankCountTemplateWithTies = 
			"\nPROC RANK{desc} data={RANKING_SUMMARY}{wheretype}" + 
			"\n	out={RANKED}" + 
			"\n	(where=(DII_R<={count})) ties=low;" +
			"\n	var {measure};" +
			"\n	ranks DII_R;" +
			"\nrun;" +
			"\n";
	
	/**
	 * {outobs} is either empty or " outobs=N" and {table} is "table" or "view"; when a limit is
	 * set, only the first N rows of the ordered select are kept.
	 */
	private static String rankCountSQLTemplate =
			"\nproc sql{outobs};" +
			"\ncreate {table} {RANKED} as" +
			"\n	select *" +
			"\n	from {RANKING_SUMMARY}" +
			"\n	where {whereStatement}{orderBy};" +
			"\nquit;" +
			"\n";

	/**
	 * Each sub-generator returns an empty string when its filter is absent, so the result may hold
	 * code for one filter, both or neither. MetadataException from the row/column path is
	 * rewrapped with its message.
	 */
	public static String generate(RolapDataSelectionProcessor dsProcessor) throws GenerationException {
		// Holds the code of both sub-generators, subtotal part first.
		StringBuffer code = new StringBuffer();
				
		DataSelection dataSelection = dsProcessor.getDataSelection();
		ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(dataSelection);
		ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);		

		try {
			code.append(generateSubtotalRankFilter(dsProcessor, filterExaminer, rolapInfo));
			code.append(generateRowColumnRankFilter(dsProcessor, filterExaminer, rolapInfo));
		} catch (MetadataException e) {
			throw new GenerationException(e, e.getMessage());
		}
					
		return code.toString();
	}

	/**
	 * The count rank of a ranked item of a list query: the rows of the result table with the top
	 * or bottom values of the item, written to RANKED (with its rank DII_R when ties are kept).
	 */
	public static String generateListRank(DataSelectionProcessorAbstract dsProcessor, DataItem measure,
			DataItemRankFilter rankFilter) throws GenerationException {
		// Only count ranks can be generated for a list query; any other rank type stops generation
		// with the resource bundle message.
		if (rankFilter.getRankType() != DataItemRankFilter.COUNT) {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RankingStep.UnsupportedRank.txt"));
		}
		// A TOP rank sorts descending so the largest values come first; any other order sorts
		// ascending.
		boolean isRankDescending = rankFilter.getRankOrder() == DataItemRankFilter.TOP;
		// Rows whose measure is missing are excluded from the ranking.
		String whereCode = dsProcessor.generateIdentifier(measure.getResultSetID()) + " is not missing";
		// With ties kept, PROC RANK may return more rows than the count; without ties, an SQL step
		// with outobs returns at most that count.
		if (rankFilter.isIncludeTies()) {
			return generateRankCountFilterWithTies(dsProcessor, isRankDescending, rankFilter.getValue(), whereCode,
					measure, DETAIL_TABLE);
		}
		return generateRankCountSQLsubStep(dsProcessor, isRankDescending, rankFilter.getValue(), false, measure,
				RANKED, DETAIL_TABLE, whereCode);
	}

	/**
	 * Generate an SAS PROC SQL step for a rank filter.
	 * 
	 * @param dsProcessor A data selection wrapper.
	 * @param filterExaminer A utility class for introspection on the filters on the data selection.
	 * @param rolapInfo A utility class for introspection on the data selection for ROLAP.
	 * @return A SAS PROC SQL query.
	 * @throws GenerationException 
	 */
	private static String generateSubtotalRankFilter(RolapDataSelectionProcessor dsProcessor, ROLAPFilterAndRankExaminer filterExaminer, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		StringBuffer code = new StringBuffer();
		
		// A subtotal rank needs both the filter and its category; if either is null, no code is
		// produced.
		DataItemRankFilter subtotalRankFilter = filterExaminer.getSubtotalRankFilter();		
		DataItem category = filterExaminer.getSubtotalRankCategory(null);
		
		if(category != null && subtotalRankFilter != null) {	
			String table = DETAIL_TABLE;
			String tmpOutput = TEMP_RANKING_SUMMARY;
			String output = RANKING_SUMMARY;
			
			// Must come before the rank steps, because they all read RANKING_SUMMARY.
			code.append(AggregationSubStep.generate(dsProcessor, table, tmpOutput, output));
			
			code.append(generateSQLStepsForSubtotalRankFilter(dsProcessor, filterExaminer, rolapInfo, subtotalRankFilter, category));
		}
		
		return code.toString();
	}	
	
	private static String generateSQLStepsForSubtotalRankFilter(RolapDataSelectionProcessor dsProcessor,
			                                                    ROLAPFilterAndRankExaminer filterExaminer, 
			                                                    ROLAPBuilderInformation rolapInfo, 
			                                                    DataItemRankFilter subtotalRankFilter, 
			                                                    DataItem category) throws GenerationException {
		StringBuffer code = new StringBuffer();
		
		DataItem measure = filterExaminer.getMeasureInRank();
		boolean isRankDescending = filterExaminer.isSortDescending();
		// The filter value is a row count for count ranks and a percent for percent ranks.
		int count = subtotalRankFilter.getValue();
		
		List categoryList = new ArrayList();
		categoryList.add(category);
		// The _type_ value of the summary rows for this category level; it restricts every rank
		// step below to those rows, e.g. 2 gives the where text "_type_=2".
		int summaryType = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(categoryList, rolapInfo);
		
		//if the type is visual totals we need to generate data step steps to generate visual totals
		if(summaryType != rolapInfo.getMaxTotalTypes()) {      				
			// Reached only when the category level is not the full-detail type, so its totals are
			// recomputed as visual totals before ranking.
			StringBuffer vtCalcCode = new StringBuffer();
			StringBuffer vtUpdateCode = new StringBuffer();
			
			StringBuffer reasons = null;
            // The reasons buffer exists only when verbose proc comments are enabled for this
            // class; otherwise it stays null and the wrapper comment carries no reasons.
            if(IQSystemProperties.isVerboseProcCommentsEnabled(rankingStepClass == null ? (rankingStepClass = classForName("com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RankingStep")) : rankingStepClass)) {
                reasons = new StringBuffer();
            }			
			// Visual totals are written back into the summary rows of the maximum total type.
			int updateType = rolapInfo.getMaxTotalTypes();
			String summaryTableName = RANKING_SUMMARY;
			// a category ranked by its own values leaves no measure total to recompute
			VisualTotalSubStep.generate(vtCalcCode, vtUpdateCode, reasons, dsProcessor, rolapInfo, summaryTableName, updateType, measure == category ? Collections.EMPTY_LIST : Collections.singletonList(measure), summaryTableName+"_vt");
			
			// Wraps each non-empty buffer in SAS comment markers in place; empty buffers stay
			// empty.
			commentVtCodeForSubtotalFilter(vtCalcCode, vtUpdateCode, reasons);  
			
			code.append(vtCalcCode);
			code.append(vtUpdateCode);
		}
		
		// Rank type 0 is a count rank and 1 a percent rank; a percent rank where the measure is
		// the category itself, or any other type, throws instead.
		if(subtotalRankFilter.getRankType() == 0) {
			//rank filtered on count case            			
			if(subtotalRankFilter.isIncludeTies()) {	
				// PROC RANK reads only the summary rows of this category level, and the filtered
				// input rows are ranked.
				code.append(generateRankCountFilterWithTies(dsProcessor, isRankDescending, count, "_type_="+summaryType, measure, RANKING_SUMMARY));
			} else {				
				// ties=false yields a table with order by and outobs=count, so exactly the first
				// count rows in measure order.
				code.append(generateRankCountSQLsubStep(dsProcessor, isRankDescending, count, false, measure, RANKED, RANKING_SUMMARY, "_type_="+summaryType));			
			}				
		} else if(subtotalRankFilter.getRankType() == 1 && measure != category) {
			//rank filter on percent case (of a measure: a category's own values have no share, as on a list query)
			code.append(generateTotalTable(dsProcessor, measure, "_type_=0"));			
			// The denominator comes from the _type_=0 row, so each share is a fraction of the
			// grand total.
			code.append(generateRankPctFilter(dsProcessor, isRankDescending, count, measure, "_type_="+summaryType));			
		} else {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RankingStep.UnsupportedRank.txt"));
		}
		// The drop is appended after every step that reads RANKING_SUMMARY, because RANKED has
		// already been written.
		code.append(ROLAPStepGenerationUtil.generateDropTable(RANKING_SUMMARY));
	
		// Selects detail rows whose category values appear in the ranked rows into the _FILTERED
		// table.
		code.append(ROLAPStepGenerationUtil.generateFilteredData(dsProcessor, categoryList, DETAIL_TABLE+"_FILTERED", "%RESULT_TABLE_NAME%_RANKED"));
	
		code.append(ROLAPStepGenerationUtil.generateView(DETAIL_TABLE+"_FILTERED"));
		
		return code.toString();
	}
	
	/**
	 * Rewrites each buffer's contents in place as a labelled commented block, so the caller
	 * appends it unchanged. An empty buffer gets no block, so no empty comment is emitted.
	 */
	private static void commentVtCodeForSubtotalFilter(StringBuffer vtCalcCode, StringBuffer vtUpdateCode, StringBuffer reasons) {
		if(vtCalcCode.length() > 0) {
			String commentedCode = "\n/* start: calculate visual totals for ranking by subtotals" +
			                       (reasons != null ? reasons.toString() : "")+
			                       " */"+                             
								   vtCalcCode +								      
								   "\n/* end: calculate visual totals for ranking by subtotals */\n";
			vtCalcCode.setLength(0);
			vtCalcCode.append(commentedCode);
		}
		
		if(vtUpdateCode.length() > 0) {			
			// The choice only changes the comment label, which describes how VisualTotalSubStep
			// wrote the update code.
			boolean useUpdate = VisualTotalSubStep.isVisualTotalsViaUpdate();			
			String usage = (useUpdate ? "using data step update by _type_ and class vars" : "using data step merge with drop/keep");
			String commentedCode = "\n/* start: update visual totals in " + RANKING_SUMMARY + " for ranking by subtotals */\n" +
								   "/* " +
								   usage +
								   " */" +
								   vtUpdateCode +								      
								   "\n/* end: update visual totals for ranking by subtotals */\n";
			vtUpdateCode.setLength(0);
			vtUpdateCode.append(commentedCode);
		}
	}
	
	/**
	 * Generate an SAS PROC SQL step for a rank tuple filter.
	 * The rank is calculated by filtering the summary data to the tuples categories and then selecting the top/bottom N.
	 * 
	 * @param dsProcessor A data selection wrapper.
	 * @param filterExaminer A utility class for introspection on the filters on the data selection.
	 * @param rolapInfo A utility class for introspection on the data selection for ROLAP.
	 * @return A SAS PROC SQL query.
	 * @throws MetadataException
	 * @throws GenerationException 
	 */
	private static String generateRowColumnRankFilter(RolapDataSelectionProcessor dsProcessor, ROLAPFilterAndRankExaminer filterExaminer, ROLAPBuilderInformation rolapInfo) throws GenerationException, MetadataException {
		StringBuffer code = new StringBuffer();
		
		// A null row/column rank filter means no code is produced.
		BusinessQueryRankFilter tupleRank = filterExaminer.getRowColumnRankFilter();
		
		if(tupleRank != null) {
			String tmpOutput = TEMP_RANKING_SUMMARY;
			String output = RANKING_SUMMARY;
			
			// Same aggregation as the subtotal path; the rank steps below depend on
			// RANKING_SUMMARY existing.
			code.append(AggregationSubStep.generate(dsProcessor, DETAIL_TABLE, tmpOutput, output));
			
			code.append(generateSQlStepsForRowColumnRankFilter(dsProcessor, filterExaminer, rolapInfo, tupleRank));
		}			
		
		return code.toString();
	}

	private static String generateSQlStepsForRowColumnRankFilter(RolapDataSelectionProcessor dsProcessor, 
			                                                  ROLAPFilterAndRankExaminer filterExaminer, 
			                                                  ROLAPBuilderInformation rolapInfo, 
			                                                  BusinessQueryRankFilter tupleRank) throws GenerationException, MetadataException {
		StringBuffer code = new StringBuffer();                                                                                              
		int count = tupleRank.getValue();
		DataItem rankMeasure = filterExaminer.getMeasureInRank();
		boolean isRankDescending = filterExaminer.isSortDescending();
		
		// The rank qualifiers decide which tuple is ranked; makeRowColumnType turns them into the
		// _type_ value of the summary rows for that tuple.
		AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo, tupleRank.getRankQualifiers());
		int type = axisTupleCriteria.makeRowColumnType();	
		
		String whereCode =null;

 	    // Collects hidden category items whose result-set ID is named in a non-total criteria
 	    // value.
 	    List hiddenOnTheSameAxisExceptTotals = new ArrayList();
		List catWithNonTotalValue = axisTupleCriteria.getCategoriesWithNonTotalValueCriteria();
		List nonTotalCriteriaValues = axisTupleCriteria.getNonTotalCriteriaValues();
					
		// Type 3 with no non-total categories takes a separate route when there is more than one
		// qualifier and hidden category items exist.
		if (type == 3 && catWithNonTotalValue.size() == 0){
			
			List checkOtherQual = tupleRank.getRankQualifiers();
			List hiddenOnTheSameAxis = rolapInfo.getHiddenCategoryItems();
			
			if (checkOtherQual.size() > 1 && hiddenOnTheSameAxis.size() > 0) {
						
				Iterator iter2 = hiddenOnTheSameAxis.iterator();
				
				while (iter2.hasNext()){
					DataItem category = (DataItem) iter2.next();
					String resultSetId = category.getResultSetID();
					
					Iterator IterNonTotal = nonTotalCriteriaValues.iterator();
					
					while (IterNonTotal.hasNext()){

						String nonTotalMeasureCrit=(String)IterNonTotal.next();
						
						// Takes the characters from index 3 up to the first ']' as the result-set
						// ID. A category is added once for each criteria value that matches it.
						String resultsetIDFromCriteria = nonTotalMeasureCrit.substring(3, nonTotalMeasureCrit.indexOf("]"));
						
						if (resultSetId.equals(resultsetIDFromCriteria)) {
							hiddenOnTheSameAxisExceptTotals.add(category);
						}																
													
					}										
				}
				
				// The where text is concatenated directly after "_type_=N" below, so it must be
				// empty or begin with its own connector.
				whereCode = ROLAPStepGenerationUtil.generateCategoriesEqualValues(dsProcessor, hiddenOnTheSameAxisExceptTotals, nonTotalCriteriaValues);
			}else{
				whereCode = ROLAPStepGenerationUtil.generateCategoriesEqualValues(dsProcessor, catWithNonTotalValue, nonTotalCriteriaValues);
			}
			
		} else {
			whereCode = ROLAPStepGenerationUtil.generateCategoriesEqualValues(dsProcessor, catWithNonTotalValue, nonTotalCriteriaValues);
		}

		//if the type is visual totals we need to generate data step steps to generate visual totals
		if(type != rolapInfo.getMaxTotalTypes()) {			
			// Reached when the tuple's type is not the maximum total type, so its totals are
			// recomputed as visual totals first.
			StringBuffer vtCalcCode = new StringBuffer();
			StringBuffer vtUpdateCode = new StringBuffer();
			
			StringBuffer reasons = null;
            if(IQSystemProperties.isVerboseProcCommentsEnabled(rankingStepClass == null ? (rankingStepClass = classForName("com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RankingStep")) : rankingStepClass)) {
                reasons = new StringBuffer();
            }
			int updateType = rolapInfo.getMaxTotalTypes();
			String summaryTableName = RANKING_SUMMARY;
			// Unlike the subtotal path, the rank measure is always passed for recomputation.
			VisualTotalSubStep.generate(vtCalcCode, vtUpdateCode, reasons, dsProcessor, rolapInfo, summaryTableName, updateType, Collections.singletonList(rankMeasure), summaryTableName+"_vt");
			
			commentVtCodeForRowColumnFilter(vtCalcCode, vtUpdateCode, reasons);  
			
			code.append(vtCalcCode);
			code.append(vtUpdateCode);
		}
		
		// Rank types here are the strings "Count" and "Percent"; anything else, including null,
		// throws.
		if("Count".equals(tupleRank.getRankType())) {
			//rank filtered on count case
			if(tupleRank.isIncludeTies()) {
				// Ranks only the summary rows of the tuple's type that satisfy the qualifier where
				// text.
				code.append(generateRankCountFilterWithTies(dsProcessor, isRankDescending, count, "_type_="+type+whereCode, rankMeasure, RANKING_SUMMARY));
			} else {
				code.append(generateRankCountSQLsubStep(dsProcessor, isRankDescending, count, false, rankMeasure, RANKED, RANKING_SUMMARY, "_type_="+type+whereCode));
			}
		} else if("Percent".equals(tupleRank.getRankType())) {
			//rank filter on percent case
			int summaryType = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(axisTupleCriteria.getCategoriesWithNonTotalValueCriteria(), rolapInfo);
			// The denominator uses the type summed over the non-total categories under the same
			// qualifiers, so shares are relative to that subtotal rather than the grand total.
			code.append(generateTotalTable(dsProcessor, rankMeasure, "_type_="+summaryType+whereCode));
			// The ranked rows themselves are the tuple's type, with the same qualifier filter as
			// the denominator.
			code.append(generateRankPctFilter(dsProcessor, isRankDescending, count, rankMeasure, "_type_="+type+whereCode));
		} else {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RankingStep.UnsupportedRank.txt"));
		}			
	
		
		// The ranked rows are matched to detail rows through the categories on the axis opposite
		// to the ranking. The list stays empty if that axis is not found.
		List categoriesOnTheOtherAxis = new ArrayList();
		DataSelection ds = rolapInfo.getDataSelection();

		Role rankMeasureRole = ds.getResultItemRole(rankMeasure);
		// A measure placed on the row axis matches by the column categories, and the reverse.
		if (rankMeasureRole == Role.COLUMN || rankMeasureRole == Role.ROW) {
			Role opposingRole = ROLAPBuilderInformation.getOpposingRole(rankMeasureRole);
			categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
		}
		// Fallbacks in order: the axis of another measure on rows or columns, then the axis whose
		// steps contain this rank filter.
		if(categoriesOnTheOtherAxis.isEmpty()) { //if neither row or column categories then see if a another range has any measures on the row or column axis
			Iterator measures = rolapInfo.getMeasureItems().iterator();
			while(measures.hasNext() && categoriesOnTheOtherAxis.isEmpty()) {
				DataItem measure = (DataItem)measures.next();
				// The rank measure's own role was already checked above.
				if(measure == rankMeasure) {
					continue;
				}
				Role meaureRole = ds.getResultItemRole(measure);
				if (meaureRole == Role.COLUMN || meaureRole == Role.ROW) {
					Role opposingRole = ROLAPBuilderInformation.getOpposingRole(meaureRole);
					categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
				}
			}
			if(categoriesOnTheOtherAxis.isEmpty()) { //if no other measures then see if there are any step objects in the otherside of the data selection
				// ROW is checked before COLUMN, and the search stops at the first axis that yields
				// categories.
				Role[] roles = {Role.ROW, Role.COLUMN};
				for(int i=0; i < roles.length && categoriesOnTheOtherAxis.isEmpty(); i++) {
					Role checkRole = roles[i];
					List steps = ds.getSteps(checkRole);
					if (steps.contains(tupleRank)){
						Role opposingRole = ROLAPBuilderInformation.getOpposingRole(checkRole);
						categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
					}
				}				
			}
		}
		
		// Builds _FILTERED from the detail rows matching the ranked rows on the categories found
		// above.
		code.append(ROLAPStepGenerationUtil.generateFilteredData(dsProcessor, categoriesOnTheOtherAxis, DETAIL_TABLE+"_FILTERED", "%RESULT_TABLE_NAME%_RANKED"));
		

		// With ties, TEMP_RANKING_SUMMARY is dropped as a view together with the summary table;
		// the array alternates object kind and name.
		if(tupleRank.isIncludeTies()) {
			code.append(	
					ROLAPStepGenerationUtil.generateDropViewsAndTables(new String[]{"view",TEMP_RANKING_SUMMARY, "table", RANKING_SUMMARY}));
		} else {
			code.append(ROLAPStepGenerationUtil.generateDropTable(RANKING_SUMMARY));
		}

		code.append(ROLAPStepGenerationUtil.generateView(DETAIL_TABLE+"_FILTERED"));

		
		String sql = code.toString();
		return sql;
	}

	private static void commentVtCodeForRowColumnFilter(StringBuffer vtCalcCode, StringBuffer vtUpdateCode, StringBuffer reasons) {
		if(vtCalcCode.length() > 0) {
			String commentedCode = "\n/* start: calculate visual totals for ranking by row/column totals" +
			                       (reasons != null ? reasons.toString() : "")+
			                       " */"+                             
								   vtCalcCode +								      
								   "\n/* end: calculate visual totals for ranking by row/column totals */\n";
			vtCalcCode.setLength(0);
			vtCalcCode.append(commentedCode);
		}
		
		if(vtUpdateCode.length() > 0) {			
			
			boolean useUpdate = VisualTotalSubStep.isVisualTotalsViaUpdate();			
			String usage = (useUpdate ? "using data step update by _type_ and class vars" : "using data step merge with drop/keep");
			String commentedCode = "\n/* start: update visual totals in " + RANKING_SUMMARY + " for ranking by row/column totals */\n" +
								   "/* " +
								   usage +
								   " */" +
								   vtUpdateCode +								      
								   "\n/* end: update visual totals for ranking by row/column totals */\n";
			vtUpdateCode.setLength(0);
			vtUpdateCode.append(commentedCode);
		}
	}

	
	/**
	 * With ties false, this emits a table limited by outobs=count and ordered by the measure. E.g.
	 * count 5, descending gives "proc sql outobs=5;" and "order by X desc". With ties true, it
	 * emits a view of all matching rows with no limit or order.
	 */
	private static String generateRankCountSQLsubStep(DataSelectionProcessorAbstract dsProcessor,
										boolean isRankDescending,
										int count, boolean ties, 
										DataItem measure, 
										String table, 
										String fromTable, 
										String whereCode) throws GenerationException {
		StringBuffer code = new StringBuffer();
				
		HashMap args = new HashMap();
		args.put("RANKED", table);
		args.put("RANKING_SUMMARY", fromTable);
		args.put("whereStatement", whereCode);
		args.put("measure", dsProcessor.generateIdentifier(measure.getResultSetID()));
		
		String orderByCode = "";
		if(!ties) {
			orderByCode = "\n	order by " + dsProcessor.generateIdentifier(measure.getResultSetID());
			if(isRankDescending) {
				orderByCode = orderByCode + " desc";
			}
			args.put("table", "table");
			args.put("outobs", " outobs=" +count);
		} else {
			args.put("table", "view");
			args.put("outobs", "");
		}
		args.put("orderBy",orderByCode);
		
		// TemplateFormatter fills each {name} in the template with the map value of that key.
		String rankCalculation = TemplateFormatter.format(rankCountSQLTemplate, args);
		
		code.append(rankCalculation);
		
		return code.toString();
	}

	/**
	 * The table argument is only the input; the output is always written to RANKED. whereString
	 * becomes a where= data set option on the input.
	 */
	private static String generateRankCountFilterWithTies(DataSelectionProcessorAbstract dsProcessor,
										boolean isRankDescending,
										int count, 
										String whereString, 
										DataItem measure, 
										String table) throws GenerationException {
		StringBuffer code = new StringBuffer();
				
		HashMap args = new HashMap();
		args.put("RANKING_SUMMARY", table);
		
		// DESCENDING makes rank 1 the largest value, so a top-N rank keeps the highest values.
		if(isRankDescending) {
			args.put("desc", " DESCENDING");
		} else {
			args.put("desc", "");		
		}
		// Wrapped as "(where=(...))" on its own line, so callers pass bare conditions.
		args.put("wheretype", "\n	(where=(" + whereString + "))");		
		args.put("RANKED", RANKED);
		args.put("count", Integer.toString(count));
		args.put("measure", dsProcessor.generateIdentifier(measure.getResultSetID()));	
		
		String rankCalculation = TemplateFormatter.format(rankCountTemplateWithTies, args);
		
		code.append(rankCalculation);
		
		return code.toString();
	}	
	
	/**
	 * Writes the ranked rows to RANKED through TEMP_RANKING_SUMMARY; it needs the TOTAL table from
	 * generateTotalTable to exist beforehand.
	 */
	private static String generateRankPctFilter(RolapDataSelectionProcessor dsProcessor,
												boolean isRankDescending,
												int count, 
												DataItem measure, 
												String whereCode) throws GenerationException {
		StringBuffer code = new StringBuffer();
				
		HashMap args = new HashMap();
		args.put("RANKING_SUMMARY", RANKING_SUMMARY);
		args.put("summaryTmp", TEMP_RANKING_SUMMARY);		
		args.put("measure", dsProcessor.generateIdentifier(measure.getResultSetID()));
		args.put("gt", TOTAL);
		args.put("whereStatement", whereCode);
		args.put("RANKED", RANKED);
		
		// The percent becomes a fraction to match pct, e.g. 25 becomes 0.25; floating division
		// keeps values such as 5 as 0.05.
		double value=(double)count/(double)100;
		args.put("value", Double.toString(value));		
	
		// Descending order accumulates the largest shares first, so a top percent keeps the
		// biggest contributors.
		if(isRankDescending) {
			args.put("desc", " desc");
		} else {
			args.put("desc", "");		
		}		
		
		String rankCalculation = TemplateFormatter.format(rankOnPercentageTemplate, args);
		
		code.append(rankCalculation);
		
		return code.toString();
	}	
	
	
	/**
	 * Selects only the measure column into TOTAL. When the where clause picks a single row, such
	 * as the _type_=0 grand total, the percent join pairs every summary row with that one total.
	 */
	private static String generateTotalTable(RolapDataSelectionProcessor dsProcessor, DataItem measure, String whereCode) throws GenerationException {
		StringBuffer code = new StringBuffer();
		code.append("\nproc sql;");
		code.append("\n	create table ").append(TOTAL).append(" as");
		code.append("\n	select ").append(dsProcessor.generateIdentifier(measure.getResultSetID()));		
		code.append("\n	from ").append(RANKING_SUMMARY);
		code.append("\n	where ").append(whereCode).append(';');		
		code.append("\nquit;\n");		
					
		return code.toString();
	}


    /**
     * Class object for RankingStep, cached on first use by the verbose-comment checks. Two threads
     * that reach it first may each look it up and store the same Class.
     */
    static Class rankingStepClass;

    /**
     * Loads a class by name; ClassNotFoundException is rethrown as an unchecked
     * NoClassDefFoundError that keeps it as the cause, so callers need no catch.
     */
    static Class classForName(String x0)
    {
        try {
            return Class.forName(x0);
        }
        catch(ClassNotFoundException x1) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
        }
    }

}
