/*
 * Generates the text of a SAS program that summarizes a base table by class items. The program has
 * a PROC SUMMARY step for statistics PROC SUMMARY supports. It can add PROC SQL views for distinct
 * and character aggregates, whose results are appended into a side table and merged back by _type_
 * and the class variables. A final DATA step can add missing-value columns for statistics that are
 * not computed. prepareSQL first puts each var item into one of three ordered maps, then writes
 * the steps in that fixed order into one StringBuffer and stores it in the inherited _stringBuff.
 * Each step reads the work table left by the step before, so _type_ is kept until the last step
 * that runs and is dropped there only when requested.
 */
package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All options are fixed at construction and are read only by prepareSQL, which replaces
 * _stringBuff with the whole generated program each time it completes.
 */
public class ExpandedProcSummaryStatement extends AbstractSASStatement {
	private static final String PROC_NEWLINE = "\n";
	private static final String PROC_NEWLINE_TAB = "\n\t";
	/**
	 * Starts with a semicolon, so it also ends whatever statement was written last, such as the
	 * OUTPUT statement or the DATA step's END.
	 */
	private static final String PROC_RUN_QUIT = ";\nrun;quit;\n";
	/**
	 * Like PROC_RUN_QUIT, the leading semicolon closes the last SQL statement before QUIT.
	 */
	private static final String PROC_SQL_QUIT = ";\nquit;\n";
	/*
	 * Maps a sas Function to the Statistic name to use in PROC SUMMARY. It includes the supported Proc Summary Statistics.
	 */
	protected static Map _procSummaryFunctionNames = null;

	private boolean _includeMissing;
	private boolean _useNWay;
	private List _classItems;
	private List _varItems;
	/**
	 * One bit per class item, where bit 0 stands for the last entry of _classItems (see
	 * generateCatListForQuery); prepareSQL clears bits beyond the number of class items.
	 */
	private int _totalingTypeMask;
	private String _summaryTableName;
	private boolean _dropType;
	/**
	 * When true, distinct and character aggregates go to the PROC SQL path instead of the
	 * missing-value path or an exception.
	 */
	private boolean _supportNonProcStats;
	/**
	 * When true, items that neither PROC SUMMARY nor PROC SQL handles are logged and filled with
	 * missing values; when false, extractVars throws for them.
	 */
	private boolean _useMissingForUnsupportedStats;
	/**
	 * When true, the performCheck macro follows PROC SUMMARY so that a work table left by a failed
	 * step is dropped.
	 */
	private boolean _deleteOutputOnError;
	private boolean _onlySumIfNoNonProcAggs; // Use only SUM when there are no non-PROC SUMMARY aggregations.
	
	/**
	 * Stores the lists by reference without copying, so any later changes to them are seen by
	 * prepareSQL.
	 */
	public ExpandedProcSummaryStatement(
		DataSelection dataSelection,
		String intputTableName,
		boolean includeMissing,
		boolean useNWay,
		List classItems,
		List varItems,
		int totalingTypeMask,
		String summaryTableName,
		boolean dropType,
		boolean supportNonProcStats,
		boolean useMissingForUnsupportedStats,
		boolean deleteOutputOnError,
		boolean onlySumIfNoNonProcAggs)
		throws GenerationException {
		super(dataSelection, intputTableName);
		this._includeMissing = includeMissing;
		this._useNWay = useNWay;
		this._classItems = classItems;
		this._varItems = varItems;
		this._totalingTypeMask = totalingTypeMask;
		this._summaryTableName = summaryTableName;
		this._dropType = dropType;
		this._supportNonProcStats = supportNonProcStats;
		this._useMissingForUnsupportedStats = useMissingForUnsupportedStats;
		this._deleteOutputOnError = deleteOutputOnError;
		this._onlySumIfNoNonProcAggs = onlySumIfNoNonProcAggs;
	}

	/**
	 * Can throw before anything is stored: if an item has no function, or if an item is
	 * unsupported while _useMissingForUnsupportedStats is false. _stringBuff is assigned only
	 * after all steps are written.
	 */
	public void prepareSQL() throws GenerationException {
		DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
		List classItems = this._classItems;
		String summaryTableName = this._summaryTableName;
		boolean dropType = this._dropType;
		String baseTableName = this._baseTableName;
		int totalingTypeMask = this._totalingTypeMask;

		StringBuffer code = new StringBuffer();

		Map missingValueVars = new LinkedHashMap(); // Set to MissingValue/Blanks for unsupported stats
		Map nonProcVars = new LinkedHashMap(); // need Proc SQL when supportNonProcStats is true.
		Map summaryVars = new LinkedHashMap(); // Supported by PROC SUMMARY.
		extractVars(_varItems, summaryVars, _supportNonProcStats, nonProcVars, _useMissingForUnsupportedStats, missingValueVars);

		{
			{ // Build Proc Summary code.
				boolean processSubtotals = (classItems != null && classItems.size() > 0);
				if (processSubtotals) { // Only include existing requested subtotals.
					// An int shift distance is taken modulo 32, so 64 - n acts as 32 - n. For
					// three class items the shift is 61 mod 32 = 29, which gives 0x7 and keeps
					// only bits 0 to 2 of the requested mask.
					int maxTotalTypes = 0xFFFFFFFF;
					maxTotalTypes = maxTotalTypes >>> (64 - classItems.size());
					totalingTypeMask = (totalingTypeMask & maxTotalTypes);
				} else {
					// One would expect totalingTypeMask still to be 0 here already.
					totalingTypeMask = 0;
				}

				// A live view of summaryVars, shared by the PROC SUMMARY var list, the statistic
				// assignments and the DROP list of the empty base table.
				Collection summaryItems = summaryVars.values();
				// PROC SUMMARY is written even when only SQL or missing-value items exist, because
				// the later steps read work.<summary> as template, merge input or SET input. In
				// that case the var list falls back to _NUMERIC_ and the statistic to sum=.
				if (!summaryVars.isEmpty() || !nonProcVars.isEmpty() || !missingValueVars.isEmpty()) {
					// With _onlySumIfNoNonProcAggs set and no SQL items, PROC SUMMARY writes a
					// plain sum= whatever statistics the items request.
					boolean useNonSumAggs = !_onlySumIfNoNonProcAggs || !nonProcVars.isEmpty();
					// Output order: 1) PROC SUMMARY, 2) PROC SQL, 3) Proc SQL Merge, 4) MissingValues
					boolean procSumDropsType = (dropType && nonProcVars.isEmpty() && missingValueVars.isEmpty());
					// _type_ is needed by the later MERGE BY _type_, so PROC SUMMARY drops it only
					// when neither the SQL merge nor the missing-value step follows.
					this.generateProcSummary(
						code,
						summaryTableName,
						classItems,
						procSumDropsType,
						useNonSumAggs,
						summaryItems,
						dsProcessor);

					// Placed right after PROC SUMMARY, so the macro's &syserr test sees that
					// step's return code.
					if (_deleteOutputOnError) {
						code.append(generatePerformStepMacro(summaryTableName));
					}
				}
				// Runs after the summary table exists, which it uses as the column template for
				// the empty base table and as the first MERGE input.
				if (!nonProcVars.isEmpty()) {
					this.generateMergeNonProcStatisticsVars(
						code,
						summaryTableName,
						baseTableName,
						classItems,
						nonProcVars.values(),
						missingValueVars,
						summaryItems,
						totalingTypeMask,
						dropType,
						dsProcessor);
				}
				// Last step: it reads whatever table the merge left, and it is where _type_ is
				// dropped if the merge ran.
				if (!missingValueVars.isEmpty()) {
					generateAppendMissingValueVars(
						code,
						summaryTableName,
						missingValueVars.values(),
						dropType,
						dsProcessor);
				}
			} // End build Proc Summary code.
		}
		this._stringBuff = code;
	}
	
	/**
	 * Puts each item into one map keyed by result-set ID, or throws. A SUM over a numeric item
	 * goes to summaryVars. A distinct COUNT goes to nonProcVars only when supportNonProcStats is
	 * true; otherwise it goes to missingValueVars with a warning, or causes an exception. A
	 * non-distinct numeric item with an unmapped function never reaches nonProcVars. A repeated ID
	 * replaces the earlier item but keeps its first position in the LinkedHashMap.
	 */
	private void extractVars(Collection itemVars, Map summaryVars, boolean supportNonProcStats, Map nonProcVars, boolean useMissingForUnsupportedStats, Map missingValueVars) throws GenerationException{
		Iterator iterMeasures = itemVars.iterator();
		while (iterMeasures.hasNext()) {
			DataItem item = (DataItem) iterMeasures.next();

			String rsid = item.getResultSetID();

			// extractFunction throws when there is no function, so itemFunction is non-null for
			// the checks below.
			Function itemFunction = extractFunction(item);
			// Proc Summary only supports a limited set of statistics and its Distinct capabilities
			boolean isValidSummaryFunction = isValidSummaryFunction(itemFunction) && !itemFunction.isDistinct() && item.getExpressionType() != 3;

			if (isValidSummaryFunction) {
				summaryVars.put(rsid, item);
			} else {
				// Reached when the function has no PROC SUMMARY keyword, is distinct, or the item
				// has expression type 3, which generateMissingValue also treats as character.
				boolean isDistinct = itemFunction.isDistinct();
				boolean isCharacter = (item.getExpressionType() == 3);

				if (isDistinct && supportNonProcStats) {
					nonProcVars.put(rsid, item); // Use Proc SQL to support non-Proc SUMMARY aggregates, such as Distinct stats.
				} else if (isCharacter && supportNonProcStats) {
					//not valid aggregation for Character types
					nonProcVars.put(rsid, item);
				} else {
					// The message names both the item and its function; it is used for the log
					// line and for the exception.
					MessageFormatter message = getMessageFormatter("AbstractProcSummaryStatement.makeStatisticsStatement.invalidFunction.txt", new Object[] {item, itemFunction});
					if (useMissingForUnsupportedStats) {
						Logger.warn(rsid + ": " + message, this);
						missingValueVars.put(rsid, item);
					} else {
						throw new GenerationException(message);
					}
				}

			}
		}
	}

	/*
	 * Returns the itemFunction for DataItem.
	 * @throws GenerationException if there is no Function
	 */
	protected Function extractFunction(DataItem item) throws GenerationException {
		// A fraction-of-total item takes the function of its numerator item instead of its own;
		// only the final result is checked for null.
		Function itemFunction = item.getAggregationType();

		boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);
		if (isFotTotalItem) {
			DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
			itemFunction = numeratorItem.getAggregationType();
		}

		if (itemFunction == null) {
			throw new GenerationException(getMessageFormatter("AbstractProcSummaryStatement.extractDataItemFunction.noFunction.txt", new Object[] {item}));
		}

		return itemFunction;
	}

	/**
	 * Writes one PROC SUMMARY step. Example with class Region, var Sales using SUM and dropType
	 * false: PROC SUMMARY data=<base>; class Region; var Sales; output out=work.<summary>
	 * (drop=_freq_) SUM=; run;quit; with newlines between the statements.
	 */
	private void generateProcSummary(
		StringBuffer code,
		String summaryTableName,
		List classItems,
		boolean dropType,
		boolean useNonSumAggs,
		Collection summaryItems,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		code.append(PROC_NEWLINE).append("PROC SUMMARY data=").append(this._baseTableName);

		if (_includeMissing) {
			code.append(" missing");
		}
		if (_useNWay) {
			code.append(" NWAY");
		}
		code.append(";");

		if (classItems != null && classItems.size() > 0) { // Only show the class statement when there are class items
			code.append(PROC_NEWLINE).append("class ");
			generateVarsListText(code, "", classItems, " ", "", dsProcessor, false);
			code.append(";");
		}

		code.append(PROC_NEWLINE).append("var ");
		// With no summary items the statement becomes var _NUMERIC_ rather than an empty var list.
		generateVarsListText(code, "", summaryItems, " ", "", dsProcessor, true);
		code.append(";"); // Always put a semi-colon after variables.

		code.append(PROC_NEWLINE).append("output out=work.").append(summaryTableName);

		// _freq_ is always dropped; _type_ is dropped only when dropType is set, because the merge
		// steps join on it.
		code.append(PROC_NEWLINE_TAB).append("(drop=_freq_");
		if (dropType) {
			code.append(" _type_");
		}
		code.append(")"); // end drop

		code.append(PROC_NEWLINE_TAB);
		generateProcSummaryStatisticAssignments(code, summaryItems, useNonSumAggs, dsProcessor);

		code.append(PROC_RUN_QUIT);
	}
	
	/**
	 * Generates the macro to check if a dataset is improperly created and needs to be deleted.
	 * @param tableName the work table to drop on error
	 */
	static String generatePerformStepMacro(String tableName) {
		StringBuffer stringBuff = new StringBuffer();
		stringBuff.append("%macro performCheck();\n");
		stringBuff.append(new StringBuffer().append("   %let tableName = work.").append(tableName).append(";\n").toString());
		stringBuff.append("   %if %eval(&syserr) ne 0 and %eval(&syserr) ne 4 %then %do;\n");
		stringBuff.append("     %let exists = %SYSFUNC(EXIST(&tableName));\n");
		stringBuff.append("     %if %eval(&exists) eq 1 %then %do;\n");
		stringBuff.append("             proc sql;\n");
		stringBuff.append("                     drop table &tableName;\n");
		stringBuff.append("             quit;\n");
		stringBuff.append("     %end;\n");
		stringBuff.append("   %end;\n");
		stringBuff.append("%mend;\n\n");
		stringBuff.append("%performCheck();\n");
		return stringBuff.toString();
	}

	/**
	 * Appends one identifier per item, leadingSep before the first, varSep between them and
	 * trailingSep after the last. The separators are written only when items is non-empty.
	 * curLineLen counts from the last newline, including that newline, and restarts at 1 after a
	 * wrap to count the tab. Example: with 190 characters on the line, a space plus a 15-character
	 * identifier would reach 206, so the identifier moves to a new tab-indented line.
	 */
	private void generateVarsListText(
		StringBuffer code,
		String leadingSep,
		Collection items,
		String varSep,
		String trailingSep,
		DataSelectionProcessorAbstract dsProcessor,
		boolean useNumericIfEmpty)
		throws GenerationException {
		String nextSep = leadingSep;

		if (items != null && items.size() > 0) {
			int lineStart = code.lastIndexOf(PROC_NEWLINE);
			int curLineLen = code.length() - (lineStart == -1 ? 0 : lineStart);

			Iterator iterCategories = items.iterator();
			for (; iterCategories.hasNext();) {
				DataItem dataItem = (DataItem) iterCategories.next();
				String rsid = dataItem.getResultSetID();

				String identifier = dsProcessor.generateIdentifier(rsid);
				int len = nextSep.length() + identifier.length();
				if (curLineLen + len > 200) {
					code.append(PROC_NEWLINE_TAB);
					curLineLen = 1;
				}

				code.append(nextSep).append(identifier);
				curLineLen += len;

				nextSep = varSep;
			}
			code.append(trailingSep);
		} else if (useNumericIfEmpty) {
			code.append("_NUMERIC_");
		}
	}

	/**
	 * Writes the statistic part of OUTPUT. When every item maps to one statistic, the short form
	 * such as MEAN= is used. Mixed statistics write one line per item, such as MEAN(Qty)=Qty, so
	 * each output column keeps its input name. sum= is used when only sums are asked for or there
	 * are no items.
	 */
	private void generateProcSummaryStatisticAssignments(
		StringBuffer code,
		Collection summaryItems,
		boolean useNonSumAggs,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {

		if ((!useNonSumAggs) || (summaryItems == null) || (summaryItems.size() <= 0)) {
			code.append("sum=");
		} else {
			/*
			 * Determine if every stat and item aggregation is the same.
			 */
			boolean hasMoreThanOneStat = false;
			String singleStat = null;
			// The comparison uses the full mapped text, so INTERNAL_AGGREGATION_ADDITIVE and SUM
			// count as different statistics and force the per-item form.
			for (Iterator iterator = summaryItems.iterator(); iterator.hasNext();) {
				DataItem item = (DataItem) iterator.next();
				Function itemFunction = extractFunction(item);
				String summaryStatistic = getStatisticText(itemFunction.getFunctionNameID());

				if (null == singleStat) {
					singleStat = summaryStatistic;
				} else if (!singleStat.equals(summaryStatistic)) {
					hasMoreThanOneStat = true;
					break;
				}
			}
			// The second pass repeats extractFunction and the lookup for every item, because the
			// first loop may have stopped at the first mismatch.
			if (hasMoreThanOneStat) {
				String deliminator = "";
				for (Iterator iterator = summaryItems.iterator(); iterator.hasNext();) {
					DataItem item = (DataItem) iterator.next();
					Function itemFunction = extractFunction(item);
					String summaryStatistic = getStatisticText(itemFunction.getFunctionNameID());

					code.append(deliminator);
					String rsid = item.getResultSetID();
					String identifier = dsProcessor.generateIdentifier(rsid);
					generateProcSummaryStatisticVariable(code, identifier, summaryStatistic);
					deliminator = PROC_NEWLINE_TAB;
				}
			} else {
				code.append(singleStat).append("=");
			}
		}
	}

	private void generateProcSummaryStatisticVariable(
		StringBuffer statisticsStatement,
		String identifier,
		String summaryStatistic) {
		statisticsStatement
			.append(summaryStatistic) // Function name such as MEAN, MEDIAN, N...
			.append("(")
			.append(identifier) // the measure variable such as Quantity
			.append(")=") // example: MEAN(Quantity)
			.append(identifier); // the measure variable such as Quantity
	}

	/**
	 * Expects a non-null function; returns true only when its name ID has an entry in the
	 * statistic map.
	 */
	public static boolean isValidSummaryFunction(Function itemFunction) {
		return (getStatisticText(itemFunction.getFunctionNameID()) != null);
	}

	/**
	 * Returns null for a null ID or for an ID with no entry; callers take that as not supported by
	 * PROC SUMMARY.
	 */
	public static String getStatisticText(FunctionNameID functionNameId) {
		if (functionNameId == null) {
			return null;
		}
		return (String) getProcSummaryFunctionNames().get(functionNameId);
	}

	/**
	 * Builds the shared map once, under the class lock; every read through this method is
	 * synchronized, so concurrent first calls share one filled map. Several IDs share a keyword:
	 * AVG and MEAN give MEAN, while COUNT, FREQ and N give N. The two internal entries put a SAS
	 * comment before the keyword, and that comment is copied into the generated OUTPUT statement.
	 */
	private synchronized static Map getProcSummaryFunctionNames() {
		if (_procSummaryFunctionNames == null) {
			_procSummaryFunctionNames = new HashMap(19);

			_procSummaryFunctionNames.put(FunctionNameID.AVG, "MEAN");
			_procSummaryFunctionNames.put(FunctionNameID.COUNT, "N");
			_procSummaryFunctionNames.put(FunctionNameID.CSS, "CSS");
			_procSummaryFunctionNames.put(FunctionNameID.CV, "CV");
			_procSummaryFunctionNames.put(FunctionNameID.FREQ, "N"); // no equivalent - use N
			_procSummaryFunctionNames.put(FunctionNameID.MAX, "MAX");
			_procSummaryFunctionNames.put(FunctionNameID.MEAN, "MEAN");
			_procSummaryFunctionNames.put(FunctionNameID.MIN, "MIN");
			_procSummaryFunctionNames.put(FunctionNameID.N, "N");
			_procSummaryFunctionNames.put(FunctionNameID.PRT, "PRT");
			_procSummaryFunctionNames.put(FunctionNameID.NMISS, "NMISS");
			_procSummaryFunctionNames.put(FunctionNameID.RANGE, "RANGE");
			_procSummaryFunctionNames.put(FunctionNameID.STD, "STD");
			_procSummaryFunctionNames.put(FunctionNameID.STDERR, "STDERR");
			_procSummaryFunctionNames.put(FunctionNameID.SUM, "SUM");
			_procSummaryFunctionNames.put(FunctionNameID.USS, "USS");
			_procSummaryFunctionNames.put(FunctionNameID.T, "T");
			_procSummaryFunctionNames.put(FunctionNameID.VAR, "VAR");
			_procSummaryFunctionNames.put(
				FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE,
				"/* Internal Aggregate w/additive raw data: */ SUM"); // NOTE: This uses SUM.
			_procSummaryFunctionNames.put(
				FunctionNameID.INTERNAL_AGGREGATION,
				"/* Internal Aggregate w/non-additive raw data: */ MIN"); // NOTE: This uses MIN
		}
		return _procSummaryFunctionNames;
	}

	/**
	 * Writes three steps over work.<summary>_dv. The first creates it empty with the summary
	 * table's columns. The second appends one PROC SQL result per subtotal combination. The third
	 * merges it into the summary table by _type_ and the class items.
	 */
	private void generateMergeNonProcStatisticsVars(
		StringBuffer code,
		String summaryTableName,
		String baseTableName,
		List classItems,
		Collection nonProcItems,
		Map missingValueVars,
		Collection summaryItems,
		int totalingTypeMask,
		boolean dropType,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {

		String nonProcValueTableName = new StringBuffer().append(summaryTableName).append("_dv").toString();
		code.append(PROC_NEWLINE).append("/* calculate statistics not supported by PROC SUMMARY */");

		int numQueries = calcNumberOfQueries(classItems, totalingTypeMask);

		generateEmptyBaseFile(code, nonProcValueTableName, summaryTableName, classItems, nonProcItems, summaryItems, dsProcessor);
		generateProcSqlSummaries(
			code,
			nonProcValueTableName,
			baseTableName,
			classItems,
			totalingTypeMask,
			numQueries,
			nonProcItems,
			dsProcessor);

		boolean nonProcVarsDropsType = (dropType && missingValueVars.isEmpty()); // Drop "_type_" here when no missing-value step follows.
		generateMergeSummaryAndSqlStatistics(
			code,
			summaryTableName,
			nonProcValueTableName,
			classItems,
			nonProcItems,
			nonProcVarsDropsType,
			dsProcessor);
	}

	/**
	 * Example: mask 5 (binary 101) has two set bits, which gives 4 queries, for no class item,
	 * either one alone, and both. With no class items or a zero mask the result is 1, the grand
	 * total only.
	 */
	private int calcNumberOfQueries(List classItems, int totalingTypeMask) {
		int numOfSubtotals = 0;
		if (classItems != null && classItems.size() > 0) {
			// Count the bits set in the totalingTypeMask; the number of queries is 2 to that power.
			for (int tmp = totalingTypeMask; tmp != 0; tmp >>= 1) {
				if ((tmp & 1) == 1)
					numOfSubtotals++;
			}
		}
		int numQueries = (int) Math.pow(2, numOfSubtotals);
		return numQueries;
	}

	/**
	 * SET with obs=0 defines the summary table's columns but reads no rows, so later APPENDs add
	 * to a table whose class columns match the summary table. The PROC SUMMARY statistic columns
	 * are dropped, _type_ is set to missing, and the SQL item columns get their attributes and
	 * missing values.
	 */
	private void generateEmptyBaseFile(
		StringBuffer code,
		String nonProcValueTableName,
		String sourceTemplateTableName,
		List classItems,
		Collection nonProcItems,
		Collection summaryItems,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {

		code.append(PROC_NEWLINE).append("DATA work.").append(nonProcValueTableName).append(";");
		code.append(PROC_NEWLINE_TAB).append("SET work.").append(sourceTemplateTableName).append(" (obs=0);");
		code.append(PROC_NEWLINE_TAB).append("_type_ = . ;");

		generateMissingVarAttribs(code, nonProcItems, dsProcessor);
		generateMissingVarValues(code, nonProcItems, dsProcessor);

		if (!summaryItems.isEmpty()) { // Only show the drop statement if there is something to drop
			code.append(PROC_NEWLINE_TAB).append("DROP ");
			generateVarsListText(code, "", summaryItems, " ", "", dsProcessor, false);
		}
		// Ends the DROP statement, or stands alone as an empty statement when there is nothing to
		// drop.
		code.append(";");

		code.append(PROC_NEWLINE_TAB).append("RETAIN ");
		// The class list ends with its trailing space so that _type_ follows it, then come the SQL
		// items, or _NUMERIC_ when there are none.
		generateVarsListText(code, "", classItems, " ", " ", dsProcessor, false);
		code.append("_type_ ");
		generateVarsListText(code, "", nonProcItems, " ", "", dsProcessor, true); // Use "_NUMERIC_" if the varlist is empty
		code.append(PROC_RUN_QUIT);
	}

	private void generateMissingVarValues(StringBuffer code, Collection items, DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		if (items != null && items.size() > 0) {
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				DataItem item = (DataItem) iterator.next();
				String rsid = item.getResultSetID();
				String identifier = dsProcessor.generateIdentifier(rsid);
				String missing = generateMissingValue(item);
				code.append(PROC_NEWLINE_TAB).append(identifier).append(" = ").append(missing).append(" ;");
			}
		}
	}

	/**
	 * Items of expression type 3 get the blank missing value; all other items get the dot missing
	 * value.
	 */
	private String generateMissingValue(DataItem item) {
		String missing = MissingValues.toQueryString(MissingValues.Dot);
		if (item.getExpressionType() == 3) {
			missing = MissingValues.toQueryString(MissingValues._BLANK_);
		}
		return missing;
	}

	/**
	 * Writes one ATTRIB statement per item that has a format or a label, for example ATTRIB Sales
	 * format=<fmt> label=<quoted label>; items with neither get nothing. A null format or "$." is
	 * left out.
	 */
	private void generateMissingVarAttribs(StringBuffer code, Collection items, DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		if (items != null && items.size() > 0) {

			// Preserve the labels and formats of the items.
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				DataItem item = (DataItem) iterator.next();
				String format = item.getFormat();
				if (format != null && !"$.".equals(format)) { // Skip retrieving the format when it is "$."; also, nulls kill sas.
					format = new StringBuffer()
						.append(" format=")
						.append(GenerationUtil.generateFormat(item))
						.toString();
				} else {
					format = "";
				}
				String label = item.getLabel();
				if (label != null) {
					label = new StringBuffer().append(" label=").append(GenerationUtil.generateQuotedLiteral(label)).toString();
				} else {
					label = "";
				}
				if (format.length() <= 0 && label.length() <= 0) {
					continue;
				}

				String rsid = item.getResultSetID();
				String identifier = dsProcessor.generateIdentifier(rsid);
				code.append(PROC_NEWLINE_TAB).append("ATTRIB ").append(identifier).append(format).append(label).append(";");
			}
		}
	}

	/**
	 * For each query number, creates a view over the input table, appends it into work.<dv>, then
	 * drops the view, so only the appended rows remain. View names add the query number to the
	 * table name, such as T_dv0 and T_dv1. The aggregation list is built once and reused in every
	 * view.
	 */
	private void generateProcSqlSummaries(
		StringBuffer code,
		String nonProcValueTableName,
		String inputTableName,
		List classItems,
		int totalingTypeMask,
		int numQueries,
		Collection nonProcItems,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		SQLExpressionAbstract sqlExpression = this.getSQLFactory().createSQLExpression();
		sqlExpression.setDataSelectionProcessor(dsProcessor);
		sqlExpression.setDataSelection(this._dataSelection);

		String viewAlias = new StringBuffer().append(nonProcValueTableName).append("v").toString();
		StringBuffer varAggregations = new StringBuffer();
		generateSqlAggregations(varAggregations, viewAlias, nonProcItems, sqlExpression, dsProcessor);

		List cats = new ArrayList();

		for (int query = 0; query < numQueries; query++) {
			cats.clear();
			// type is the _type_ value that PROC SUMMARY gives to the same class combination, so
			// the later merge lines rows up.
			long type = generateCatListForQuery(cats, query, totalingTypeMask, classItems);
			// write CREATE VIEW 
			// the view name is suffixed with the query number
			String viewName = new StringBuffer().append(nonProcValueTableName).append(query).toString();
			code.append(PROC_NEWLINE)
				.append("Proc SQL;")
				.append(PROC_NEWLINE)
				.append("  CREATE VIEW ")
				.append(viewName)
				.append(" AS");
			code.append(PROC_NEWLINE_TAB).append("Select");
			// Each class column is wrapped in min() because the GROUP BY may use PUT-formatted
			// expressions, so min picks one raw value per group. The list ends with a comma so
			// that _type_ can follow.
			generateMinimumsOfCatVars(code, viewAlias, cats, "min({0}) as {1}", dsProcessor);
			code.append(' ').append(type).append(" as _type_");
			// Each entry in varAggregations starts with its own comma, so the list follows the
			// _type_ column directly.
			code.append(varAggregations);
			code
				.append(PROC_NEWLINE_TAB)
				.append("From work.")
				.append(inputTableName)
				.append(" ")
				.append("")
				.append(viewAlias); // add the view alias
			code.append(PROC_NEWLINE_TAB).append("Group By ");
			// Groups first by the constant _type_ column, then by the class columns when there are
			// any.
			code.append(PROC_NEWLINE_TAB).append(" _type_");
			//if there is not category variables, no need to append the ","
			if (cats.size() > 0) {
				code.append(',');
				generateFormattedGroupByVars(code, sqlExpression, viewAlias, cats, dsProcessor);
			}
			//quit the PROC SQL
			code.append(PROC_SQL_QUIT);

			//add the APPEND process:
			code.append(PROC_NEWLINE).append("Proc DataSets NOLIST;");
			// queryTableName equals viewName, so APPEND reads from the view just created.
			String queryTableName = new StringBuffer().append(nonProcValueTableName).append(query).toString();
			code
				.append(PROC_NEWLINE_TAB)
				.append("APPEND BASE=work.")
				.append(nonProcValueTableName)
				.append(" DATA=work.")
				.append(queryTableName);
			code.append(PROC_RUN_QUIT);

			code.append(PROC_NEWLINE).append("Proc SQL; DROP VIEW ").append(viewName).append(PROC_SQL_QUIT);
		}

		// calcNumberOfQueries returns at least 1, so this sort is always written. It orders the
		// table by _type_ and the class items, which is the BY list the later MERGE uses.
		if (numQueries > 0) { // sort when a subquery occurs
			code.append(PROC_NEWLINE).append("PROC SORT data=").append(nonProcValueTableName);
			code.append(PROC_NEWLINE_TAB).append(" out=").append(nonProcValueTableName).append(";");
			code.append(PROC_NEWLINE_TAB).append("BY _type_");
			generateVarsListText(code, " ", classItems, " ", "", dsProcessor, false);
			code.append(PROC_RUN_QUIT);
		}
	}

	/**
	 * Each entry is a comma, a newline and tab, then the function's one-argument syntax template
	 * with {0} replaced by the column reference, followed by whatever suffix the SQL expression
	 * adds for the item.
	 */
	private void generateSqlAggregations(
		StringBuffer varAggregations,
		String viewAlias,
		Collection nonProcItems,
		SQLExpressionAbstract sqlExpression,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		for (Iterator iterator = nonProcItems.iterator(); iterator.hasNext();) {
			DataItem item = (DataItem) iterator.next();
			String rsid = item.getResultSetID();
			String identifier = dsProcessor.generateIdentifier(rsid);
			// Use the unformatted column when needed.
			String tableColRef = generateTableColumnReference(item, viewAlias, identifier, dsProcessor);

			Function function = extractFunction(item);
			String syntaxTemplate = function.getSyntaxTemplateFor(1);
			String aggregatedVar = MessageFormat.format(syntaxTemplate, tableColRef);
			varAggregations.append(",").append(PROC_NEWLINE_TAB).append(" ").append(aggregatedVar); //append to the select
			//add the suffix of the agg variable.
			sqlExpression.createColumnSuffix(varAggregations, item, identifier);
		}
	}

	/**
	 * Returns alias.column; when FFGeneration reports that the item needs unformatted data, the
	 * identifier of its unformatted alias replaces columnAlias.
	 */
	private String generateTableColumnReference(
		DataItem dataItem,
		String dataTable,
		String columnAlias,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		boolean isUnformattedNeeded = FFGeneration.isUnformattedDataNeededForItem(dataItem, _dataSelection);
		String unfDataIdentifier = columnAlias;
		if (isUnformattedNeeded) {
			unfDataIdentifier = dsProcessor.generateIdentifier(FFGeneration.getUnformattedAlias(dataItem));
		}
		return new StringBuffer().append(dataTable).append(".").append(unfDataIdentifier).toString();
	}

	/**
	 * Walks the mask from bit 0, where index is the bit position and hit counts the set bits seen
	 * so far. A set bit is used when bit hit-1 of query is set. Example with class items A, B, C
	 * and mask 5: query 0 gives no items and type 0; query 1 gives C and type 1; query 2 gives A
	 * and type 4; query 3 gives C, A and type 5.
	 */
	private int generateCatListForQuery(List cats, int query, int totalingTypeMask, List classItems) throws GenerationException {
		int type = 0;
		if (totalingTypeMask != 0) {
			int index = 0;
			int hit = 0;
			int max = classItems.size();

			for (int tmp = totalingTypeMask; tmp != 0; tmp >>= 1) // Loop through the bit mask.
			{
				if ((tmp & 1) == 1) // The current bit index is one.
				{
					hit++;
					// hit is the 1-based position of the set bit within the mask. Bit (hit - 1) of the
					// query number decides whether this class item joins the query.
					if ((query & (1 << (hit - 1))) != 0) { // count bits set to one only up to no more (no less) than the query count. BIT INDEX
						// 0 is 1st, and 1 is 2nd, etc.
						type |= 1 << index;
						// Counting from the end of the list matches PROC SUMMARY's _TYPE_, in
						// which the last CLASS variable is the lowest bit.
						DataItem classVar = (DataItem) classItems.get(max - 1 - index);
						cats.add(classVar);
					}
				}
				index++; // Move the offset of the changing bit towards the right.
			} // end for int tmp...
		}
		return type;
	}

	/**
	 * Formats the template with the column reference as {0} and the identifier as {1}, giving for
	 * example min(T_dvv.Region) as Region. Entries are comma-separated and wrapped at 200
	 * characters; the +2 reserves room for the comma after each entry.
	 */
	private void generateMinimumsOfCatVars(
		StringBuffer code,
		String viewAlias,
		List cats,
		String template,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		if (cats != null && cats.size() > 0) {
			int lineStart = code.lastIndexOf(PROC_NEWLINE);
			int curLineLen = code.length() - (lineStart == -1 ? 0 : lineStart);

			Iterator iterCategories = cats.iterator();
			for (; iterCategories.hasNext();) {
				DataItem item = (DataItem) iterCategories.next();

				String rsid = item.getResultSetID();
				String identifier = dsProcessor.generateIdentifier(rsid);
				// Use the unformatted column when needed.
				String unfDataIdentifier = generateTableColumnReference(item, viewAlias, identifier, dsProcessor);
				String text = MessageFormat.format(template, unfDataIdentifier, identifier);
				int len = text.length();
				if (curLineLen + len + 2 > 200) { // +2 to correct for missing last "," in SAS
					code.append(PROC_NEWLINE_TAB);
					curLineLen = 1;
				}

				code.append(' ').append(text);
				curLineLen += len;
				if (iterCategories.hasNext()) {
					code.append(",");
					curLineLen += 2;
				}
			}
			code.append(","); // Add a trailing comma for SAS.
		}
	}

	/**
	 * Writes the GROUP BY class columns after the caller's comma. Each is the column reference,
	 * wrapped by applyPUTFunction when the SQL expression decides a PUT is needed, with the same
	 * 200-character line wrapping as the other lists.
	 */
	private void generateFormattedGroupByVars(
		StringBuffer code,
		SQLExpressionAbstract sqlExpression,
		String viewAlias,
		List cats,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {
		int lineStart = code.lastIndexOf(PROC_NEWLINE);
		int curLineLen = code.length() - (lineStart == -1 ? 0 : lineStart);

		for (int group = 0; group < cats.size(); group++) {
			DataItem item = (DataItem) cats.get(group);
			String rsid = item.getResultSetID();
			String identifier = dsProcessor.generateIdentifier(rsid);
			StringBuffer tableColRef = new StringBuffer();
			// Use the unformatted column when needed.
			tableColRef.append(generateTableColumnReference(item, viewAlias, identifier, dsProcessor));
			// check if PUT(column, format.) is needed 
			sqlExpression.applyPUTFunction(item, tableColRef);
			int len = tableColRef.length();
			// correct for missing last "," in SAS
			if (curLineLen + len + 2 > 200) {
				code.append(PROC_NEWLINE_TAB);
				curLineLen = 1;
			}
			code.append(' ').append(tableColRef);
			curLineLen += len;

			if (group + 1 < cats.size()) {
				code.append(",");
				curLineLen += 2;
			}
		}
	}

	/**
	 * Rewrites the summary table by merging it with the SQL results BY _type_ and the class items.
	 * The in= flags record which input each row came from, and the IF block tests them to find
	 * summary rows with no SQL match.
	 */
	private void generateMergeSummaryAndSqlStatistics(
		StringBuffer code,
		String summaryValueTableName,
		String nonProcValueTableName,
		Collection classItems,
		Collection nonProcItems,
		boolean dropType,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {

		code.append(PROC_NEWLINE).append("DATA ").append(summaryValueTableName).append(";");
		code
			.append(PROC_NEWLINE_TAB)
			.append("MERGE work.")
			.append(summaryValueTableName)
			.append(" (in=inSummaryStats)");
		code.append(PROC_NEWLINE_TAB).append("      work.").append(nonProcValueTableName).append(" (in=inNonProcStats);");
		code.append(PROC_NEWLINE_TAB).append("BY _type_");
		generateVarsListText(code, " ", classItems, " ", "", dsProcessor, false);
		code.append(";");

		if (dropType) {
			code.append(PROC_NEWLINE_TAB).append("DROP _type_;");
		}

		generateMissingVarAttribs(code, nonProcItems, dsProcessor);
		code.append(PROC_NEWLINE_TAB).append("IF inSummaryStats and not inNonProcStats THEN DO");
		generateMissingVarValues(code, nonProcItems, dsProcessor);
		// END has no semicolon of its own; the one that starts PROC_RUN_QUIT ends it.
		code.append(PROC_NEWLINE_TAB).append("END");
		code.append(PROC_RUN_QUIT);
	}

	/**
	 * Rewrites work.<summary> in place with SET, adding one column per unsupported item, with its
	 * format and label, set to missing in every row.
	 */
	private void generateAppendMissingValueVars(
		StringBuffer code,
		String summaryTableName,
		Collection items,
		boolean dropType,
		DataSelectionProcessorAbstract dsProcessor)
		throws GenerationException {

		code.append(PROC_NEWLINE).append("/* MissingValues being added for vars with unsupported statistics */");
		code.append(PROC_NEWLINE).append("DATA work.").append(summaryTableName).append(";");
		code.append(PROC_NEWLINE_TAB).append("SET work.").append(summaryTableName).append(";");

		if (dropType) {
			code.append(PROC_NEWLINE_TAB).append("DROP _type_;");
		}

		generateMissingVarAttribs(code, items, dsProcessor);
		generateMissingVarValues(code, items, dsProcessor);

		code.append(PROC_RUN_QUIT);
	}
}
