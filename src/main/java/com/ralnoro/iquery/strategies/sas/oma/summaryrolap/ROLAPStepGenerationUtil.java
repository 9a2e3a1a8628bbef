/*
 * Static helpers that build PROC SQL and DATA step fragments for the ROLAP post-aggregation steps.
 * The placeholder `%RESULT_TABLE_NAME%` is written literally into the generated text. The helpers
 * cover dropping views and tables, replacing the result view, and inner-joining the result with a
 * filtered table on category columns. They also build equality filters from tuple strings, build
 * `_type_ in (...)` tests for missing total values, and list the result columns. Category values
 * are compared through a put with the item's format unless that format is "$.", in which case the
 * raw columns are compared.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ROLAPStepGenerationUtil {

	/**
	 * The placeholder is emitted as is, for example "create view %RESULT_TABLE_NAME% as ...". No
	 * method here substitutes a real name for it.
	 */
	final static String RESULT_TABLE_NAME = "%RESULT_TABLE_NAME%";
	final static String FILTERED = RESULT_TABLE_NAME + "_FILTERED";
		
	public ROLAPStepGenerationUtil() {
		super();
	}
	
	/**
	 * Wraps a single type and name pair so one PROC SQL block can drop either a view or a table.
	 */
	static String generateDropView(String viewName) {
		return generateDropViewsAndTables(new String[] {"view", viewName});
	}
	
	static String generateDropTable(String tableName) {
		return generateDropViewsAndTables(new String[] {"table", tableName});
	}	
	
	static String generateDropViewsAndTables(String[] typeAndName) {
		StringBuffer code = new StringBuffer();
		code.append("\nproc sql;");
		// The array is read two entries at a time as object type then name. For example
		// {"view","V1","table","T1"} yields "drop view V1;" followed by "drop table T1;".
		for (int i=0; i<typeAndName.length; i=i+2) {
			code.append(new StringBuffer().append("\n\tdrop ").append(typeAndName[i]).append(" ").toString());
			code.append(typeAndName[i+1]);
			code.append(";");
		}
		code.append("\nquit;\n");
		return code.toString();		
	}
	
	/**
	 * Replaces the result view with one that selects everything from the given table.
	 */
	static String generateView(String fromTableName) {
		StringBuffer code = new StringBuffer();
		code.append("\nproc sql;\n\tdrop view ");
		code.append(RESULT_TABLE_NAME);
		code.append(";\n\tcreate view ");
		code.append(RESULT_TABLE_NAME);
		code.append(" as select * from ");
		code.append(fromTableName);
		code.append(";");
		code.append("\nquit;\n");
		return code.toString();		
	}
	
	
	/**
	 * Joins one condition per filtered category with "and", giving for example "on L.c1=R.c1 and
	 * L.c2=R.c2". Each side is qualified with its table name and the category's generated
	 * identifier.
	 */
	private static String generateONStatement(RolapDataSelectionProcessor dsProcessor,
				String leftTable, String rightTable, List filteredCategoriesList) throws GenerationException {
		StringBuffer code = new StringBuffer("\n\ton ");
		int i=0;
		for (Iterator iter = filteredCategoriesList.iterator(); iter.hasNext(); i++) {
			if (i>0) {
				code.append("\n\tand ");
			}
			DataItem categoryWithFilter = (DataItem) iter.next();
			String categoryAlias = dsProcessor.generateIdentifier(categoryWithFilter.getResultSetID());
			
			String format = GenerationUtil.generateFormat(categoryWithFilter);
			// With a format other than "$.", both sides are wrapped in a put with the same format.
			// The join then matches on formatted values, not raw values.
			if (!format.equals("$.")) {
				BusinessModel model = categoryWithFilter.getBusinessModel();
				String putSqlLeft = GenerationUtil.generatePut(model, 
									new StringBuffer().append(leftTable).append(".").append(categoryAlias).toString(), 
									format);
				String putSqlRight = GenerationUtil.generatePut(model, 
									new StringBuffer().append(rightTable).append(".").append(categoryAlias).toString(), 
									format);
				code.append(putSqlLeft);
				code.append("=");
				code.append(putSqlRight);
				code.append(" ");
				
			} else {
				code.append(leftTable);
				code.append(".");			
				code.append(categoryAlias);
				code.append("=");
				code.append(rightTable);
				code.append(".");
				code.append(categoryAlias);
				code.append(" ");
			}
			
		}
		return code.toString();
	}
	
	
	/**
	 * Generate the filtered intermediary data.
	 */
	static String generateFilteredData(RolapDataSelectionProcessor dsProcessor,
			List filteredCategoriesList, String filteredTable, String rightTable) throws GenerationException {
		StringBuffer code = new StringBuffer();
		// An empty category list would leave the ON clause with no condition, so it is rejected
		// with a GenerationException before any code is built.
		if (filteredCategoriesList.size() == 0) {
			throw new GenerationException(
				IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateFilteredData.NoFilteredCategoriesList.txt"));
		}
		
		code.append("\nproc sql;\n"); 
		code.append("create table ");
		code.append(filteredTable);
		code.append(" as\n");			
		code.append("\tselect ");
		code.append(RESULT_TABLE_NAME);
		code.append(".*\n\tfrom ");
		code.append(RESULT_TABLE_NAME);
		code.append(" inner join ");
		code.append(rightTable);
		code.append(generateONStatement(dsProcessor, RESULT_TABLE_NAME, rightTable, filteredCategoriesList));
		code.append(";");			
		code.append("\nquit;\n");
		return code.toString();
	}
	
	
	/**
	 * Adds up the total type value that the builder information gives for each filtered category.
	 * For example, categories reporting 1 and 4 give 5. An empty list gives 0.
	 */
	static int getSumOfTotalTypeForCategories(List filteredCategoriesList, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		int type = 0;
		for (Iterator iter = filteredCategoriesList.iterator(); iter.hasNext();) {
			DataItem categoryWithFilter = (DataItem) iter.next();
			type += rolapInfo.getTotalTypeValueForCategory(categoryWithFilter);
		}
		return type;
	}
	
	
	private static String generateCategoryFilter(RolapDataSelectionProcessor dsProcessor, 
			DataItem category, ComparisonOperator operator, String value) throws GenerationException {
		StringBuffer code = new StringBuffer();
		
		String format = GenerationUtil.generateFormat(category);
		String categoryAlias = dsProcessor.generateIdentifier(category.getResultSetID());
		
    	// The same format rule as the join applies here. The category is compared through a put
    	// when its format is not "$.", so the quoted value is matched against the formatted text.
    	if (!format.equals("$.")) {	
			String putSql = GenerationUtil.generatePut(category.getBusinessModel(), categoryAlias, format);
			code.append(putSql);
			code.append(operator.toString());
			code.append(GenerationUtil.generateQuotedLiteral(value));
			code.append(" ");
    	} else {
			code.append(categoryAlias);
			code.append(operator.toString());
			code.append(GenerationUtil.generateQuotedLiteral(value));
			code.append(" ");    		
    	}
		return code.toString();	
	}	
	
	
	/**
	 * Every criterion is prefixed with "and", so the result can only be appended after an existing
	 * condition. An empty criteria list returns an empty string.
	 */
	static String generateCategoriesEqualValues(RolapDataSelectionProcessor dsProcessor,
			List categoriesOnTheSameAxis, List axisTupleCriteria) throws GenerationException {
        StringBuffer whereCode = new StringBuffer(  ); 
		int numberOfCategories = 0;
		for (Iterator iter = axisTupleCriteria.iterator(); iter.hasNext();) {
			String tupleElementUniqueName = (String) iter.next(); 
			whereCode.append("\n\t\tand ");
	    	whereCode.append(generateCategoryEqualValue(dsProcessor, tupleElementUniqueName, categoriesOnTheSameAxis));
	    	numberOfCategories++;
		}
		return whereCode.toString();
	}


	static String generateCategoryEqualValue(RolapDataSelectionProcessor dsProcessor,
			String tupleElementString, List categoriesOnTheSameAxis) throws GenerationException {
		try {
	    	//tupleElementString is DIUN!!
	    	//find if the DIUN really belongs to the category list
			String diUnicName = tupleElementString.substring(3, tupleElementString.indexOf("]"));
			String value = null;
			DataItem category = null;
			for (Iterator iter = categoriesOnTheSameAxis.iterator(); iter.hasNext();) {
				DataItem categoryChecked = (DataItem) iter.next();
				if (diUnicName.equals(categoryChecked.getResultSetID())) {
					category = categoryChecked;
					value = tupleElementString.substring(
							tupleElementString.lastIndexOf("[")+1,	
							tupleElementString.lastIndexOf("]"));
					break;
				}
			}
			// No category on the axis has the parsed ID, so there is no value to filter on and
			// generation fails.
			if (value == null) {
				throw new GenerationException(
						IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt"));
			}
			return generateCategoryFilter(dsProcessor, category, ComparisonOperator.COMPARE_EQ, value);
		} catch (IndexOutOfBoundsException e) {
			throw new GenerationException(e, 
					IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.TupleSyntaxError.txt"));
		}
	}	
	
	
	/**
	 * Produces the head of a DATA step condition, "if missing(ITEM) and _type_ in (...) then ",
	 * with a trailing space. The caller appends the statement to run when it holds.
	 */
	static String createTotalReplacementString(RolapDataSelectionProcessor dsProcessor, DataItem di, 
			ROLAPBuilderInformation rbi) throws GenerationException {
		StringBuffer replacementValueString = new StringBuffer();
		replacementValueString.append(new StringBuffer().
				append("\nif missing(").
				append(dsProcessor.generateIdentifier(di.getResultSetID())).
				append(") and ").toString());
		//excluded type of this dataitem
		replacementValueString.append(generateExcludedTypeIn(di, rbi));

		replacementValueString.append(" then ");
		return replacementValueString.toString();
	}

	/**
	 *         if
     *             missing(DataItem)
     *         and
     *             _type_ in (0,...)  -- all totals but the right one on the filtered category
     *         then
	 */
	static String generateExcludedTypeIn(DataItem di, ROLAPBuilderInformation rbi) {
		StringBuffer replacementValueString = new StringBuffer();
		replacementValueString.append("_type_ in (");
		int typeMask = rbi.calculateTotalTypeMask(di);
		int maxTotalTypes = rbi.getMaxTotalTypes();
		boolean excluded = true; //first all totals are excluded
		boolean inTotal = false;	
		boolean foundValue = false;
		// Because excluded is never changed from true, the test keeps exactly the types with no
		// bit in common with the item's mask. For example, mask 2 and maximum 3 gives "_type_ in
		// (0,1)": 2 and 3 share bit 2 and are left out.
		for (int i=0; i<=maxTotalTypes; i++) {
			//take active bits from total type
			inTotal = false;
			if ((i & typeMask) > 0) {
				inTotal = true;
			}
			if ((inTotal && !excluded)||(!inTotal && excluded)) {
				if (foundValue) {
					replacementValueString.append(",");
				}
				replacementValueString.append(i);
				foundValue = true;
			}
		}
		replacementValueString.append(")");
		return replacementValueString.toString();		
	}

	/**
	 * Lists the columns in the order categories, then `_TYPE_`, then measures, each written with
	 * the processor's generated identifier.
	 */
	public static List getResultColumnsList(RolapDataSelectionProcessor dsProcessor, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		List columns = new ArrayList();
		List categories = rolapInfo.getCategoryItems();
		for (int i = 0; i<categories.size(); i++) {
			DataItem category = (DataItem) categories.get(i);
			columns.add(dsProcessor.generateIdentifier(category.getResultSetID()));
		}
		columns.add("_TYPE_");
		List measures = rolapInfo.getMeasureItems();
		for (int i = 0; i<measures.size(); i++) {
			DataItem measure = (DataItem) measures.get(i);
			columns.add(dsProcessor.generateIdentifier(measure.getResultSetID()));
		}
		return columns;
	}
	
}
