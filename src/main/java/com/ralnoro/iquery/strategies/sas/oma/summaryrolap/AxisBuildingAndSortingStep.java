/*
 * Builds SAS code that turns the summarized result table into one sorted tuple table per axis, the
 * column axis first and then the row axis. For each axis that has categories, a data step reads
 * SUMMARY_FINAL, keeps one _TYPE_ combination chosen from the opposing axis, and adds flag and
 * formatted helper columns. A sort and a filtering data step then order the tuples and keep only
 * the detail, subtotal and grand-total rows the axis shows. A fresh AxisSortingInfo per axis
 * decides whether category values, a measure, or both drive the order, and every generator reads
 * from it.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Generates the code which creates the hierarchical sort on each axis,
 * producing one table of axis tuples for the column axis and one for the
 * row axis.
 */
public class  AxisBuildingAndSortingStep {
	/**
	 * Prefixes joined to a category's result-set ID to name helper columns. The drop lists write
	 * them with a trailing colon, which in SAS selects every variable starting with that prefix.
	 */
	private final static String SUBTOTAL_COLUMN_PREFIX = "_subTotal_";
	private final static String ISDETAIL_COLUMN_PREFIX = "_isDetail_";
	private final static String FORMATTED_COLUMN_PREFIX = "_formatted_";
	
    /**
     * Generate tuples for sort
     * @param dsProcessor
     * @return the generated code for both axes
     * @throws GenerationException
     */
	public static String generate(RolapDataSelectionProcessor dsProcessor) throws GenerationException {
		// The column role is generated before the row role, so the Axis0Tuples steps come before
		// the Axis1Tuples steps; an axis without categories adds nothing.
		StringBuffer code = new StringBuffer();
        try {
            code.append(generateAxisTuples(dsProcessor, Role.COLUMN));
            code.append(generateAxisTuples(dsProcessor, Role.ROW));
        } catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
		return code.toString();
	}

    private static String generateAxisTuples(RolapDataSelectionProcessor dsProcessor, Role currentAxisRole) throws GenerationException, MetadataException {
		// Each call builds a new AxisSortingInfo, so each axis derives its ROLAP and rank
		// information separately from the same data selection.
		AxisSortingInfo sortingInfo = new AxisSortingInfo(dsProcessor, currentAxisRole);
		// An axis whose category count is zero gets no tuple table at all.
		if(!sortingInfo.isSortApplicable()) {
			return "";
		}
		StringBuffer code = new StringBuffer();
		code.append("\n\n/**** Build axis " + 
				sortingInfo.getAxisIndex() + " tuples" + 
				" ****/\n");
		// The axis index is 0 for the column role and 1 for the row role, so names end in
		// Axis0Tuples or Axis1Tuples after the literal %RESULT_TABLE_NAME% token.
		String axisTupleTableName  = "%RESULT_TABLE_NAME%Axis" + sortingInfo.getAxisIndex() + "Tuples";
		
		// Statement order: a subsetting IF on _TYPE_, blanking of the measure outside the chosen
		// opposing crossing, then drops, formatted copies, detail flags and hidden drops. SAS DROP
		// only affects the output data set, so the earlier statements can still read the dropped
		// opposing categories.
		code.append("\ndata " + axisTupleTableName + ";\n" + 
				"\tset " + "%RESULT_TABLE_NAME%" + "SUMMARY_FINAL;\n" + 
				generateOpposingAxisTypeCriteria(sortingInfo) +
                generateOpposingAxisCriteria(dsProcessor, sortingInfo) + "\n" +
				generateDropOpposingCategories(dsProcessor, sortingInfo) + "\n" + 
				generateFormatCategories(dsProcessor, sortingInfo) +
				generateIsDetailInfo(dsProcessor, sortingInfo) + 
				generateDropHidden(dsProcessor) + "\n" +
				"run;\n" +
				"\n");
		// A pure category order needs one sort. Otherwise a hierarchy sort, the filter step and a
		// second sort by the final keys are emitted.
		if(sortingInfo.isPureCategorySort()) {
			code.append(generatePureCategorySort(dsProcessor, sortingInfo, axisTupleTableName));
		} else {
			code.append(generateSortWithMeasureInvolved(dsProcessor, sortingInfo, axisTupleTableName));
		}
		return code.toString();

	}

	private static String generatePureCategorySort(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
			String axisTupleTableName) throws GenerationException {
		StringBuffer code = new StringBuffer();
		// The same BY keys feed both the sort and the filter step, because that step's BY
		// statement needs data already sorted on exactly those keys. The flag and formatted
		// helpers are dropped in the filter step's output.
		String sortByCode = generateSortingByCode(dsProcessor, sortingInfo);
		code.append(generateProcSortStatement(axisTupleTableName, sortByCode, ""));
		String outputOptions = "(drop=" + ISDETAIL_COLUMN_PREFIX + ": " +
				FORMATTED_COLUMN_PREFIX + ":)";
		code.append(generateCategoryAndTotalFilter(dsProcessor, sortingInfo, 
				axisTupleTableName, sortByCode, outputOptions));
		return code.toString();
	}

	private static String generateSortWithMeasureInvolved(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo, String axisTupleTableName) throws GenerationException {
		StringBuffer code = new StringBuffer();
		// The hierarchy sort comes first so that, in the filter step, first.<category> marks each
		// category group and the _subTotal_ columns can capture the measure there.
		String sortByCode = generateHierarchySortByCode(dsProcessor, sortingInfo);
		code.append(generateProcSortStatement(axisTupleTableName, sortByCode, ""));
		code.append(generateCategoryAndTotalFilter(dsProcessor, sortingInfo, 
				axisTupleTableName, sortByCode, ""));
		String outputOptions = "(drop=" + ISDETAIL_COLUMN_PREFIX + ": " + SUBTOTAL_COLUMN_PREFIX + ": " + 
				FORMATTED_COLUMN_PREFIX + ":)";
		// Must follow the filter step, because the final keys can name _subTotal_ columns that
		// only that step creates. All three helper families are dropped here.
		code.append(generateProcSortStatement(axisTupleTableName, generateSortingByCode(dsProcessor, sortingInfo), outputOptions));
		return code.toString();
	}

	private static String generateCategoryAndTotalFilter(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo,
			String axisTupleTableName, String sortByCode, String outputDataSetOptions) throws GenerationException {

        // The filter step always emits three parts in this order: the first-tuple test, the
        // subtotal retains and the total filter. The caller passes the sortByCode of the preceding
        // PROC SORT, because SAS rejects BY groups that are not sorted on the listed variables.
        String code = "/* keep only rows which are to be shown as tuples */\n" +
				"data " + axisTupleTableName + outputDataSetOptions + ";\n" + 
				"\tset " + axisTupleTableName + ";\n" + 
				"\tby " + sortByCode + ";\n" +  
				generateFirstTupleValueFilter(dsProcessor, sortingInfo) + "\n" +
				generateSubtotalColumns(dsProcessor, sortingInfo) + 
				"\n" + "\t/* filter out totals which should not be shown */\n" +
				generateTotalFilter(sortingInfo) +
				"run;\n" +
				"\n";
		
		return code;
	}

	/**
	 * Sorts the table in place. outputDataSetOptions is appended to the OUT= name, so an empty
	 * string keeps every column and a "(drop=...)" string removes helpers during the sort.
	 */
	private static String generateProcSortStatement(String axisTupleTableName, String sortByCode, String outputDataSetOptions) {
		return "/* use sort to create hierarchies */\n" +
				"proc sort data=" + axisTupleTableName + 
				" out=" + axisTupleTableName + outputDataSetOptions + ";\n" + 
				"\tby " + sortByCode + ";\n" +  
				"quit;\n" +
				"\n";
	}

    private static String generateOpposingAxisTypeCriteria(AxisSortingInfo sortingInfo) throws MetadataException, GenerationException {
		// Emits a subsetting IF against a SAS bit literal, where '.' positions match either bit.
		// Only the opposing-axis positions therefore restrict which summary rows survive. Example:
		// mask ".10" keeps rows where the second class variable is in the combination and the
		// third is not, whatever the first.
		String code = "\n\tif _TYPE_ = '" + makeOpposingTypeMask(sortingInfo) + "'b;\n";
		return code;
	}

	private static String generateFirstTupleValueFilter(
			RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo) throws GenerationException {
		List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();
		if(categories.isEmpty()) {
			return "";
		}
        // "if first.<column>;" keeps one row per distinct value of the BY variables up to and
        // including the innermost category's sort column. Later BY variables, such as a measure,
        // do not split the tuples.
        DataItem lastCategory = (DataItem) CollectionUtil.lastElement(categories);
        StringBuffer code = new StringBuffer();
		code.append("\n" + "\tif first.");
		code.append(getCategorySortingReference(dsProcessor, lastCategory));
		code.append(";");
		return code.toString();
	}
    
    private static String getCategorySortingReference(RolapDataSelectionProcessor dsProcessor, DataItem category) throws GenerationException {
        StringBuffer code = new StringBuffer();
        // Picks the _formatted_ copy when the category sorts on its formatted value, so sort keys,
        // BY groups and first. tests all use the same column. The result has already passed
        // through generateIdentifier.
        if(requiresFormattedSort(category)) {
            code.append(dsProcessor.generateIdentifier(FORMATTED_COLUMN_PREFIX + category.getResultSetID()));
        } else {
            code.append(dsProcessor.generateIdentifier(category.getResultSetID()));
        }
        return code.toString();
    }

	/**
	 * Builds the final ordering. Each category contributes "descending _isDetail_<id>", which puts
	 * rows at that category's detail level (flag 1) before rows where it is totalled (flag 0),
	 * followed by a key. Example: categories A and B with only a measure sort on M give
	 * "descending _isDetail_A _subTotal_A descending _isDetail_B M", with "descending " before
	 * _subTotal_A and M when the measure sort is descending.
	 */
	private static String generateSortingByCode(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo) throws GenerationException {
		StringBuffer code = new StringBuffer();
		List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();
		List categoriesExceptLast = CollectionUtil.exceptLast(categories);
		for (Iterator iter = categoriesExceptLast.iterator(); iter.hasNext();) {
			DataItem category = (DataItem) iter.next();
			String categoryId = category.getResultSetID();
			String isDetailColumnName = dsProcessor.generateIdentifier(ISDETAIL_COLUMN_PREFIX + categoryId);
			code.append(" \n descending "  +  isDetailColumnName);
			code.append(" ");
			
			// Outer categories sort on their own value when isOuterCategorySort holds; otherwise
			// they sort on the retained subtotal of their group.
			if(sortingInfo.isOuterCategorySort()) {
				code.append(getCategoryItemSortCriteria(dsProcessor, category));
			} else {
				if(sortingInfo.isMeasureSortDescending()) {
					code.append("descending ");
				}
				String subTotalColumnName = dsProcessor.generateIdentifier(SUBTOTAL_COLUMN_PREFIX + categoryId);
				code.append(subTotalColumnName);
			}
		}
		// The innermost category is handled apart from the loop: its key is the measure itself
		// when it is measure-sorted, else its own value.
		DataItem lastCategory = (DataItem) CollectionUtil.lastElement(categories);
		String categoryId = lastCategory.getResultSetID();
		String isDetailColumnName = dsProcessor.generateIdentifier(ISDETAIL_COLUMN_PREFIX + categoryId);
		code.append(" descending " +  isDetailColumnName);
		code.append(" ");
		if(sortingInfo.isInnerMostCategoryMeasureSorted()) {
			if(sortingInfo.isMeasureSortDescending()) {
				code.append("descending ");
			}
			
			code.append(dsProcessor.generateIdentifier(sortingInfo.getSortingMeasure().getResultSetID()));
		} else {
			code.append(getCategoryItemSortCriteria(dsProcessor, lastCategory));
		}
		return code.toString();
	}

	private static String getCategoryItemSortCriteria(RolapDataSelectionProcessor dsProcessor, DataItem category) throws GenerationException {
		StringBuffer code = new StringBuffer();
		// Only SORT_DESCENDING adds the keyword; SORT_NONE and any other direction sort ascending.
		if(category.getSortDirection().equals(DataItemActionType.SORT_DESCENDING)) {
			code.append("descending ");
		}
		code.append(getCategorySortingReference(dsProcessor, category));
		return code.toString();
	}		

	/**
	 * Emitted only when a measure sort exists. For each non-innermost category, a retained
	 * _subTotal_ column takes the measure value on the first row of that category's BY group and
	 * carries it through the rest of the group, so the final sort can order whole groups by it.
	 */
	private static String generateSubtotalColumns(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo) throws GenerationException {
		if(!sortingInfo.hasMeasureSort()) {
			return "";
		}
		StringBuffer code = new StringBuffer();
		List categoriesExceptLast = CollectionUtil.exceptLast(sortingInfo.getCurrentAxisInformation().getCategoryDataItems());
		for (Iterator iter = categoriesExceptLast.iterator(); iter.hasNext();) {
			DataItem category = (DataItem) iter.next();
			String subTotalColumnName = dsProcessor.generateIdentifier(SUBTOTAL_COLUMN_PREFIX + category.getResultSetID());
			code.append("\tretain ");
			code.append(subTotalColumnName);
			code.append(";\n\n");
			
			code.append("\tif first.");
			// getCategorySortingReference already returns a generated identifier.
			code.append(getCategorySortingReference(dsProcessor, category));
			code.append(" then ");
			code.append(subTotalColumnName);
			code.append(" = ");
			code.append(sortingInfo.getSortingMeasure().getResultSetID());
			code.append(";\n\n");
		}
		return code.toString();
	}

	/**
	 * Hierarchy order: each category as its flag and then its sort column, both ascending, so rows
	 * with flag 0 come before detail rows within equal outer values. A descending measure key
	 * follows when a measure sort exists.
	 */
	private static String generateHierarchySortByCode(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo) throws GenerationException {
		StringBuffer code = new StringBuffer();
		List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();
		for (Iterator iter = categories.iterator(); iter.hasNext();) {
			DataItem category = (DataItem) iter.next();
			code.append(" _isDetail_");
			code.append(dsProcessor.generateIdentifier(category.getResultSetID()));
			code.append(" ");
			code.append(getCategorySortingReference(dsProcessor, category));
		}
		// a category ranked by its own values is in the list already
		if(sortingInfo.hasMeasureSort() && !categories.contains(sortingInfo.getSortingMeasure())) {
			code.append(" \n descending ");
			code.append(dsProcessor.generateIdentifier(sortingInfo.getSortingMeasure().getResultSetID()));
		}
		return code.toString();
	}

    private static String generateIsDetailInfo(RolapDataSelectionProcessor dsProcessor,
            AxisSortingInfo sortingInfo) throws GenerationException {
        StringBuffer code = new StringBuffer();
        
        ROLAPBuilderInformation.AxisInformation axisInfo = sortingInfo.getCurrentAxisInformation();
        List categoriesOnAxis = axisInfo.getCategoryDataItems();
        if (categoriesOnAxis.isEmpty()) {
            return "";
        }
        code.append("\t/*Generate information about the current row - is it a detail value or a subtotal*/\n");
        // Makes the new numeric flag variables 3 bytes long instead of the default 8.
        code.append("\tlength DEFAULT=3;" + "\n");
        for (Iterator categoryIter = categoriesOnAxis.iterator(); categoryIter.hasNext();) {
            DataItem category = (DataItem) categoryIter.next();
            code.append("\t");
            code.append(dsProcessor.generateIdentifier(ISDETAIL_COLUMN_PREFIX + category.getResultSetID()));
            code.append("= (_TYPE_ ='");
            // Category indexes are 1-based positions in the full category list, and the mask spans
            // every category of the selection, not only this axis.
            String mask  = generateSingleCategoryTypeBitMask(axisInfo.getCategoryIndex(category), 
    			axisInfo.getROLAPBuilderInformation().getCategoryCount());
            code.append(mask);
            code.append("'b);\n");
        }
        return code.toString();
    }

	/**
	 * Example: categoryIndex 2 with categoryCount 4 gives ".1..". An index of 0 or above the count
	 * gives all dots, which matches every _TYPE_.
	 */
	private static String generateSingleCategoryTypeBitMask(int categoryIndex, int categoryCount) {
		char[] chars = new char[categoryCount];
		for (int i = 0; i < categoryCount; i++) {
			if(i == categoryIndex -1 ){
				chars[i] = '1';
			} else {
				chars[i] = '.';
			}
		}
		return new String(chars);
	}

    /**
     * Drops every opposing-axis category by generated identifier, so the tuple table holds only
     * this axis's columns. Returns "" when the opposing axis has no categories.
     */
    private static String generateDropOpposingCategories(RolapDataSelectionProcessor dsProcessor,
            AxisSortingInfo sortingInfo) throws GenerationException {
        StringBuffer code = new StringBuffer();
        ROLAPBuilderInformation.AxisInformation opposingAxisInfo = sortingInfo.getOpposingAxisInformation();
        List opposingCategories = opposingAxisInfo.getCategoryDataItems();
        if (opposingCategories.isEmpty()) {
            return "";
        }

        code.append("\t/*only keep the categories on the axis we are sorting on*/\n");
        code.append("\tdrop");
        for (Iterator iter = opposingCategories.iterator(); iter.hasNext();) {
            DataItem category = (DataItem) iter.next();
            String id = dsProcessor.generateIdentifier(category.getResultSetID());
            code.append(" ");
            code.append(id);
        }
        code.append(";" + "\n");
        return code.toString();
    }

	/**
	 * Drops selected items whose role is not an output result role and that no rank result item
	 * uses. The counter writes the comment and the "drop" keyword once, before the first such
	 * item, and the closing semicolon only if an item was written. With no such items the result
	 * is "".
	 */
	private static String generateDropHidden(RolapDataSelectionProcessor dsProcessor) throws GenerationException {
		StringBuffer code = new StringBuffer();
	    DataSelection dataSelDrop = dsProcessor.getDataSelection();
	    List selectedItemsToCheck = dataSelDrop.getSelectedItems();
		int oneDropStat=0;
	    for (int index = 0; index < selectedItemsToCheck.size(); index++) {
	        SelectedItem selectedItem = (SelectedItem) selectedItemsToCheck.get(index);
			Role role = selectedItem.getRole();
			DataItem resultItemToCheck = selectedItem.getItem();  
			boolean isOutputResultItem =  Role.isOutputResultRole(dataSelDrop,role);
			boolean isUsedByRankResultItem = dsProcessor.isUsedByRankResultItem(resultItemToCheck);
			if((!isOutputResultItem) && (!isUsedByRankResultItem)){
                if(oneDropStat==0){
                    code.append("   /*drop dataItems that are hidden but used above to perform a join or filter.  They can be used but not seen*/"+ "\n");
                    code.append("   drop");
                    oneDropStat++;
                }   
    			String id = dsProcessor.generateIdentifier(resultItemToCheck.getResultSetID());
    			code.append(" ");
    			code.append(id);
			}
		}
        if(oneDropStat > 0){
            code.append(";" + "\n");
        }
		return code.toString();
	}
    
    /**
     * For each category that sorts on its formatted value, assigns its _formatted_ column from a
     * PUT expression built by GenerationUtil, or a plain copy when the format is exactly "$.".
     */
    private static String generateFormatCategories(RolapDataSelectionProcessor dsProcessor,
            AxisSortingInfo sortingInfo) throws GenerationException {
        StringBuffer code = new StringBuffer();
        List categories = sortingInfo.getCurrentAxisInformation().getCategoryDataItems();
        for (Iterator iter = categories.iterator(); iter.hasNext();) {
            DataItem category = (DataItem) iter.next();
            if(requiresFormattedSort(category)) {
                String format = GenerationUtil.generateFormat(category);
                String id = dsProcessor.generateIdentifier(category.getResultSetID());
                String formattedColumnName = getCategorySortingReference(dsProcessor, category);
                code.append("\t");
                code.append(formattedColumnName).append(" = ");
                if("$.".equals(format)) {
                    code.append(id);
                } else {
                    String putSql = GenerationUtil.generatePut(category.getBusinessModel(), id, format);
                    code.append(putSql);
                }
                code.append(";\n");
            }
        }
        // The header comment is inserted in front only if at least one assignment was written;
        // otherwise "" is returned.
        if(code.length() > 0) {
            code.insert(0, "\t/* format categories which are to be sorted on formatted value */\n");
            code.append("\n");
        }
        return code.toString();
    }
    
    /**
     * Starts from the forced-formatting flag and clears it for the expression types listed in the
     * switch cases; every other type keeps the flag as set.
     */
    private static boolean requiresFormattedSort(DataItem category) {
        boolean formattedSort = category.isFormattingForced();
        /* forced formatting is ignored for certain expression types */
        int type = category.getExpression().getExpressionType();
        switch (type) {
        case 2:
        case 4:
        case 5:
        case 6:
            formattedSort = false;
            break;
        default:
            break;
        }
        return formattedSort;
    }

	/**
	 * With a measure sort that has non-total criteria values, emits "if not(<cond>AND <cond>...)
	 * then <measure>=.;". The measure becomes missing on every row except the opposing-axis
	 * crossing the criteria select, so empty crossings cannot decide the order. Otherwise returns
	 * "".
	 */
	private static String generateOpposingAxisCriteria(RolapDataSelectionProcessor dsProcessor, AxisSortingInfo sortingInfo) 
    		throws GenerationException {
		StringBuffer code = new StringBuffer();
		List sortingCriteriaValues = sortingInfo.getNonTotalSortCriteriaValues();
		if(sortingInfo.hasMeasureSort() && ! sortingInfo.getNonTotalSortCriteriaValues().isEmpty()) {
			code.append(
					"\n\t/* identify a specific column and put missings for values " + 
					"which are really results of empty crossings */\n");
			code.append("\tif not(");
            List categoryList = sortingInfo.getOpposingAxisInformation().getCategoryDataItems();
			for (Iterator sortingCriteriaIterator = sortingCriteriaValues.iterator(); sortingCriteriaIterator.hasNext();) {
				String sortingCriteria = (String) sortingCriteriaIterator.next();
                
                ROLAPBuilderInformation rolapInfo = sortingInfo.getRolapBuilderInformation();
                DataSelection ds  = rolapInfo.getDataSelection();
                ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(ds);
			    BusinessQueryRankFilter tupleRank = filterExaminer.getRowColumnRankFilter();
                
			    List checkOtherQual = new ArrayList();
			    if(tupleRank != null) {
			    	checkOtherQual = tupleRank.getRankQualifiers();
			    }
                List hiddenOnTheSameAxis = rolapInfo.getHiddenCategoryItems();

                // When the opposing axis has no categories, a row/column rank with more than one
                // qualifier exists and hidden categories exist, the equality is built against the
                // hidden categories instead of the empty opposing list.
                if(categoryList.size()==0 && tupleRank != null && checkOtherQual.size() > 1 && hiddenOnTheSameAxis.size() > 0){
                    List hiddenCategory = new ArrayList();
                    for(Iterator iter = hiddenOnTheSameAxis.iterator();iter.hasNext();) {
                        DataItem category = (DataItem) iter.next();
                        hiddenCategory.add(category);
                    }
                    code.append(ROLAPStepGenerationUtil.generateCategoryEqualValue(dsProcessor, sortingCriteria, hiddenCategory));
                } else {
                    code.append(ROLAPStepGenerationUtil.generateCategoryEqualValue(dsProcessor, sortingCriteria, categoryList));
                }
				// "AND " joins consecutive conditions; none follows the last one.
				if(sortingCriteriaIterator.hasNext()) {
					code.append("AND ");
				}
			}
			String measureId = 
				dsProcessor.generateIdentifier(sortingInfo.getSortingMeasure().getResultSetID());
			code.append(") then " + measureId + "=.;\n");
		} else {
			return "";
		}
		return code.toString();
	}

	/**
	 * One character per category in the full category list. Positions on the current axis get '.'.
	 * An opposing category gets '1' only when the sort is a pure category sort or it has a
	 * non-total criterion, and it is an output item that is not hidden; otherwise it gets '0'.
	 * Example: A on columns and B, C on rows, sorting columns purely by category with B and C
	 * shown, gives ".11".
	 */
	private static String makeOpposingTypeMask(AxisSortingInfo sortingInfo) throws MetadataException, GenerationException {
		DataSelection dataSelection = sortingInfo.getDataSelection();
		List nonTotalSortCategories = sortingInfo.getNonTotalSortCategories();
		List hiddenCategories = sortingInfo.getRolapBuilderInformation().getHiddenCategoryItems();
		
		StringBuffer typeMask = new StringBuffer();
		
		List categories = sortingInfo.getRolapBuilderInformation().getCategoryItems();
		for (Iterator iter = categories.iterator(); iter.hasNext();) {
			DataItem category = (DataItem) iter.next();
			Role categoryRole = dataSelection.getResultItemRole(category);
			boolean isOutputResultItem =  Role.isOutputResultRole(dataSelection,categoryRole);
			if(!sortingInfo.getAxisRole().equals(categoryRole)) {
                if(sortingInfo.isPureCategorySort() || nonTotalSortCategories.contains(category)) {
                    if(isOutputResultItem && !hiddenCategories.contains(category)){
                        typeMask.append('1');
                    } else {
                        typeMask.append('0');
                    }
                } else {
                    typeMask.append('0');
                }
			} else {
				typeMask.append('.');
			}
		}
		return typeMask.toString();
	}

	/**
	 * ORs the masks into one subsetting IF, with the detail mask always first. Example: indices
	 * {1,3}, count 4, with subtotals and grand totals: "if _type_ = '1.1.'b or _type_ = '1.0.'b or
	 * _type_ = '0.0.'b;".
	 */
	private static String generateTotalFilter(AxisSortingInfo sortingInfo) {
		ROLAPBuilderInformation.AxisInformation currentAxisInfo = sortingInfo.getCurrentAxisInformation();
		int categoryCount = sortingInfo.getRolapBuilderInformation().getCategoryCount();
		int[] categoryIndices = currentAxisInfo.getCategoryIndices();
		List masks = new ArrayList();
		masks.add(makeDetailMask(categoryIndices, categoryCount));
		if(currentAxisInfo.hasSubTotals()) {
			masks.addAll(makeSubtotalMasks(categoryIndices, categoryCount));
		}
		if(currentAxisInfo.hasGrandTotals()) {
			masks.add(makeGrandTotalMask(categoryIndices, categoryCount));
		}
		
		StringBuffer code = new StringBuffer();
		code.append("\tif ");
		for (Iterator iter = masks.iterator(); iter.hasNext();) {
			String mask = (String) iter.next();
			code.append("_type_ = '");
			code.append(mask);
			code.append("'b");
			if(iter.hasNext()) {
				code.append(" or ");
			}
		}
		code.append(";\n");
		return code.toString();
	}

	/**
	 * Indices are 1-based. Every position on this axis is set to '0', so the mask matches rows
	 * where all of this axis's categories are totalled.
	 */
	private static String makeGrandTotalMask(int[] indices, int categoryCount) {
		char[] grandTotalMask = ArrayUtils.repeat('.', categoryCount);
		for (int i = 0; i < indices.length; i++) {
			int j = indices[i];
			grandTotalMask[j - 1] = '0';
		}
		return String.valueOf(grandTotalMask);
	}

	/**
	 * Every position on this axis is set to '1', so the mask matches rows at full detail for this
	 * axis.
	 */
	private static String makeDetailMask(int[] categoryIndices, int categoryCount) {
		char[] detailMask = ArrayUtils.repeat('.', categoryCount);
		for (int i = 0; i < categoryIndices.length; i++) {
			int j = categoryIndices[i];
			detailMask[j - 1] = '1';
		}
		return String.valueOf(detailMask);
	}

	/**
	 * Each pass sets the last positions to '0' and the rest to '1', one level at a time from the
	 * innermost. Example: indices {1,2,3}, count 3 gives "110" and then "100". A single category
	 * gives no masks. maskBits is reused across passes, but each pass overwrites every position on
	 * this axis.
	 */
	private static List makeSubtotalMasks(int[] categoryIndices, int categoryCount) {
		List masks = new ArrayList();
		char[] maskBits = ArrayUtils.repeat('.', categoryCount);
		for (int i = categoryIndices.length; i > 1; i--) {
			for (int j = categoryIndices.length; j > 0; j--) {
				if(j >= i) {
					maskBits[categoryIndices[j -1] -1] = '0';
				} else {
					maskBits[categoryIndices[j -1] -1] = '1';
				}
			}
			masks.add(String.valueOf(maskBits));
		}
		return masks;
	}
	
	/**
	 * Holds the per-axis sort decisions. _sortCriteria comes from explicit sort criteria or from a
	 * rank, and stays null when there is neither, which means no measure sort.
	 */
	private static class AxisSortingInfo {
		
		/* sort criteria for measure */
		private AxisTupleCriteria _sortCriteria;
		private DataSelection _dataSelection;
		private Role _axisRole;
		/**
		 * True only when the data selection has sort criteria for this axis role. Criteria derived
		 * from a rank leave it false.
		 */
		private boolean _hasExplicitMeasureSort;
		private ROLAPFilterAndRankExaminer _filterExaminer;
		private ROLAPBuilderInformation _rolapBuilderInformation;
		
		/**
		 * The builder information and the examiner must be assigned before
		 * initializeMeasureSortInfo, which reads both.
		 */
		private AxisSortingInfo(RolapDataSelectionProcessor dsProcessor, Role axisRole) throws MetadataException, GenerationException {
			_dataSelection = dsProcessor.getDataSelection();
			_axisRole = axisRole;
			_rolapBuilderInformation = new ROLAPBuilderInformation(_dataSelection);
			_filterExaminer = new ROLAPFilterAndRankExaminer(_dataSelection);
			initializeMeasureSortInfo(axisRole);
		}
			
		/**
		 * Explicit criteria win. A rank supplies criteria only when the axis has a rank and there
		 * is no explicit measure or category sort. A row/column rank filter is preferred over a
		 * subtotal rank filter, and with neither _sortCriteria stays as it was.
		 */
		private void initializeMeasureSortInfo(Role axisRole) throws GenerationException, MetadataException {
			List explicitSortCriteria = _dataSelection.getSortCriteria(axisRole);
			if(explicitSortCriteria.isEmpty()) {
				_hasExplicitMeasureSort = false;
			} else {
				_sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, 
						explicitSortCriteria);
				_hasExplicitMeasureSort = true;
			}
			if(_filterExaminer.hasRank(axisRole) && !hasExplicitSort()) {
			    if(_filterExaminer.getRowColumnRankFilter() != null) {
				    List rankQualifiers = _filterExaminer.getRowColumnRankFilter().getRankQualifiers();
				    _sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, rankQualifiers);
			    } else if (_filterExaminer.getSubtotalRankFilter() != null){
			    	_sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, 
								Collections.singletonList(_filterExaminer.getMeasureInRank()));
			    }
			}
		}

		private List getNonTotalSortCategories() throws MetadataException, GenerationException {
			if(_sortCriteria == null) {
				return Collections.EMPTY_LIST;
			}
			return _sortCriteria.getCategoriesWithNonTotalValueCriteria();
		}
	
		/**
		 * True when category values alone order the innermost level and isOuterCategorySort also
		 * holds.
		 */
		private boolean isPureCategorySort() {
			return !isInnerMostCategoryMeasureSorted() && isOuterCategorySort();
		}

		/**
		 * The innermost category is measure-sorted when a measure sort exists and either it has no
		 * sort direction of its own or the sort-precedence query property is true.
		 */
		private boolean isInnerMostCategoryMeasureSorted() {
			boolean measureSort = false;
			if(hasMeasureSort()) {
				DataItem innermostCategory = (DataItem) CollectionUtil.lastElement(
						getCurrentAxisInformation().getCategoryDataItems());
				if(hasExplicitSortOrder(innermostCategory)) {
	                boolean measureSortPrecedence = _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
					measureSort = measureSortPrecedence;
				} else {
					measureSort = true;
				}
			}
			return measureSort;
		}
		
		private static boolean hasExplicitSortOrder(DataItem category) {
			return ! category.getSortDirection().equals(DataItemActionType.SORT_NONE);
		}
		
		private ROLAPBuilderInformation getRolapBuilderInformation() {
			return _rolapBuilderInformation;
		}

		private ROLAPBuilderInformation.AxisInformation getCurrentAxisInformation() {
			return _rolapBuilderInformation.getAxisInformation(getAxisIndex());
		}
		
		private ROLAPBuilderInformation.AxisInformation getOpposingAxisInformation() {
			// Mirrors getAxisIndex: the column role gives opposing index 1, and any other role
			// gives 0.
			int opposingAxisIndex = getAxisRole().equals(Role.COLUMN) ? 1 : 0;
			return _rolapBuilderInformation.getAxisInformation(opposingAxisIndex);
		}
		
		private Role getAxisRole() {
			return _axisRole;
		}
		
		private DataSelection getDataSelection() {
			return _dataSelection;
		}

		private boolean isSortApplicable() {
			ROLAPBuilderInformation.AxisInformation axisInfo = _rolapBuilderInformation.getAxisInformation(getAxisIndex());
			return axisInfo.getCategoryCount() > 0;
		}

		private int getAxisIndex() {
			return getAxisRole().equals(Role.COLUMN) ? 0 : 1;
		}
		
		private boolean hasExplicitCategorySort() {
			List categories = getCurrentAxisInformation().getCategoryDataItems();
			for (Iterator iter = categories.iterator(); iter.hasNext();) {
				DataItem category = (DataItem) iter.next();
				boolean hasExplicitSort = !category.getSortDirection().equals(DataItemActionType.SORT_NONE);
				if(hasExplicitSort) {
					return true;
				}
			}
			return false;
		}
		
		private boolean hasExplicitMeasureSort() {
			return _hasExplicitMeasureSort;
		}
		
		private boolean hasExplicitSort() {
			return hasExplicitMeasureSort() || hasExplicitCategorySort();
		}
			
		private DataItem getSortingMeasure() {
			if(_sortCriteria == null) {
				return null;
			}
			return _sortCriteria.getMeasure();
		}
	
		private boolean hasMeasureSort() {
			return getSortingMeasure() != null;
		}

		/**
		 * An explicit sort is descending only for SORT_HIERARCHICAL_DESCENDING on this role; a
		 * rank-derived sort takes its direction from the examiner.
		 */
		private boolean isMeasureSortDescending() {
			boolean returnValue = false;
			if(hasExplicitMeasureSort()) {
				if(_dataSelection.getSortDirection(_axisRole).equals(
					BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING)) {
					returnValue = true;
				}
			} else {
				returnValue = _filterExaminer.isSortDescending();
			}
			return returnValue;
		}
		
		private List getNonTotalSortCriteriaValues() {
			if(_sortCriteria == null) {
				return Collections.EMPTY_LIST;
			}
			return _sortCriteria.getNonTotalCriteriaValues();
		}

		/**
		 * An explicit category sort keeps the category order unless an explicit measure sort has
		 * precedence. Without a category sort, any measure sort, including a rank-derived one,
		 * replaces it. Example: no category sort plus a rank-derived measure gives false.
		 */
		private boolean isOuterCategorySort() {
            boolean measureSortPrecedence = _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
			boolean performCategorySort = true;
			if(hasExplicitCategorySort()) {
				if(hasExplicitMeasureSort() && measureSortPrecedence) {
					performCategorySort = false;
				} 
			} else {
				if(hasMeasureSort()) {
					performCategorySort = false;
				}
			}
			return performCategorySort;
		}


	}
}
