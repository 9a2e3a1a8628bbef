package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.valueprovider.dynamic.BasePromptDynamicValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A BasePromptDynamicValueProvider that lists the tables available through
 * the data provider's connection as "library.table" values.
 */

public class TableNamesValueProvider extends BasePromptDynamicValueProvider
{
	/**
	 * Last list read by getChoiceLabels; each call replaces it, and callers get a copy, never this
	 * list.
	 */
	private List values;

	/**
	 * Whether this ValueProvider's getValues() should be called for searching.
	 * Searching is not supported, so this always returns false.
	 */
	public boolean isSearchable(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException
	{
		return false;
	}

	/**
	 * Returns collection of the names of prompts this one depends on.
	 * When those change this ValueProvider's getValues method will be called.
	 */
	public Collection getDependentPromptNames(Locale locale)
	{
		// list of names of prompts we depend on
		List dependentPrompts = new ArrayList();
		return dependentPrompts;
	}

	/**
	 * Get all values as a List of choice labels.
	 * @param locale return values localized to this specified locale
	 * @param dynamicPromptValueContext get the data provider from this context
	 * @return Object containing List
	 * @throws ValueProviderException if problem occurs in retrieving values 
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException
	{
		// from 0 with count -1 asks for all values.
		return getValues(locale, dynamicPromptValueContext, ValueType.LIST, null, 0, -1);
	}

	/**
	 * Get the values, either as a List of choice labels, or as a tree.
	 * No context is used.
	 * @param locale return values localized to this specified locale
	 * @param returnType data type to return, supports List and tree
	 * @param from starting value to return
	 * @param count number of values to return starting from ordinal value #from
	 * @return Object containing List or tree
	 * @throws ValueProviderException if problem occurs in retrieving values 
	 */
	public Object getValues(Locale locale, ValueType returnType, int from, int count) throws ValueProviderException
	{
		return getValues(locale, null, returnType, from, count);
	}

	/**
	 * Get the values as a List of choice labels. No context is used.
	 * @param locale return values localized to this specified locale
	 * @param sc set of values to search within, used by the searchable facility
	 * @param from starting value to return
	 * @param count number of values to return starting from ordinal value #from
	 * @return Object containing List
	 * @throws ValueProviderException if problem occurs in retrieving values 
	 */
	public Object getValues(Locale locale, SearchCriteria sc, int from, int count) throws ValueProviderException
	{
		return getValues(locale, null, sc, from, count);
	}

	/**
	 * Get the values, either as a List of choice labels, or as a tree.
	 * @param locale return values localized to this specified locale
	 * @param dynamicPromptValueContext get the data provider from this context
	 * @param returnType data type to return, supports List and tree
	 * @param from starting value to return
	 * @param count number of values to return starting from ordinal value #from
	 * @return Object containing List or tree
	 * @throws ValueProviderException if problem occurs in retrieving values 
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, int from, int count) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, returnType, null, from, count);
	}

	/**
	 * Get the values as a List of choice labels.
	 * @param locale return values localized to this specified locale
	 * @param dynamicPromptValueContext get the data provider from this context
	 * @param sc set of values to search within, used by the searchable facility
	 * @param from starting value to return
	 * @param count number of values to return starting from ordinal value #from
	 * @return Object containing List
	 * @throws ValueProviderException if problem occurs in retrieving values 
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria sc, int from, int count) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, ValueType.LIST, sc, from, count);
	}

	/**
	 * Get the values, either as a List of choice labels, or as a tree.
	 * Other return types yield null.
	 * @param locale return values localized to this specified locale
	 * @param dynamicPromptValueContext get the data provider from this context
	 * @param returnType data type to return, supports List and tree
	 * @param sc set of values to search within, used by the searchable facility
	 * @param from starting value to return
	 * @param count number of values to return starting from ordinal value #from
	 * @return Object containing List or tree
	 * @throws ValueProviderException if problem occurs in retrieving values 
	 */
	private Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, SearchCriteria sc, int from, int count) throws ValueProviderException
	{
		// the list of new values
		Object oReturnObject = null;

		// return type of values to retrieve [list or tree]
		if (returnType == ValueType.LIST || returnType == ValueType.TREETHENLIST)
		{
			// list of choice labels
			oReturnObject = getChoiceLabels(locale, dynamicPromptValueContext, sc, from, count);
		}
		else if (returnType == ValueType.TREE)
		{
			// tree in dom
			oReturnObject = getValuesAsTree(locale, sc, from, count);
		}
		return oReturnObject;
	}

	/**
	 * Throws for any tree request rather than returning null.
	 */
	private Object getValuesAsTree(Locale locale, SearchCriteria sc, int i, int j) throws ValueProviderException
	{
		// NOT SUPPORTED by this ValueProvider
		throw new UnsupportedOperationException("Tree not supported for this ValueProvider");
	}

	/**
	 * Get the choice labels as a List.  This implementation queries the
	 * table names and returns a copy of them as the labels.
	 */
	private List getChoiceLabels(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria sc, int from, int count) throws ValueProviderException
	{
		// The from, count and sc arguments are passed on, but getQueryResults ignores them, so
		// every table is always returned.
		values = getQueryResults(locale, dynamicPromptValueContext, values, sc, from, count);

		// create list of values to return
		List oReturnObject = new ArrayList();

		// add to list, could filter unwanted values out here
		oReturnObject.addAll(values);
		return oReturnObject;
	}

	private List getQueryResults(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, List choiceLabels, SearchCriteria sc, int from, int count) 
	{
		Connection jdbcConnection = null;
		try
		{
			//Get the connection context from which to validate
			DataProviderInterface dataprovider = null;
			if (dynamicPromptValueContext != null)
			{
				dataprovider = dynamicPromptValueContext.getDataProvider();
			}
			// A null context leaves dataprovider null, and a provider that is not a DataProvider
			// fails the cast; either way the exception is caught below and an empty list is
			// returned.
			jdbcConnection = (Connection)((DataProvider)dataprovider).getConnection(getLogicalServerName());
			String lib = "";
			// get table names for libname and pattern type filter
			DatabaseMetaData metaData = jdbcConnection.getMetaData();
			// The schema pattern is the empty lib string and the table pattern is empty too, so
			// which tables match depends on how the driver treats empty patterns. Only the TABLE
			// type is asked for.
			ResultSet tables = metaData.getTables(null, lib, "", new String[] {"TABLE"});
			// create list of values to return
			List oReturnObject = new ArrayList();
			
			while (tables.next()) {
				// Columns 2 and 3 of DatabaseMetaData.getTables are TABLE_SCHEM and TABLE_NAME. A
				// null schema throws NullPointerException here, which ends the whole listing with
				// an empty result.
				String libName = tables.getObject(2).toString().trim();
				String tableName = tables.getObject(3).toString().trim();
				// Builds "schema.table", for example schema "SASHELP" and table "CLASS" give
				// "SASHELP.CLASS".
				oReturnObject.add(new StringBuffer().append(libName).append(".").append(tableName).toString());
			}
			return oReturnObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The connection is closed on every path. A failure while closing is ignored so it
			// cannot hide the result or the earlier error.
			if(jdbcConnection != null) {
				try {jdbcConnection.close();} catch(SQLException sqle){}
			}
		}
		// Only reached after an exception. The shared immutable empty list is returned, so callers
		// must not add to it.
		return Collections.EMPTY_LIST;
		
	}

	/**
	 * Copy the instance of this ValueProvider. A Vector of values is copied,
	 * any other list of values is shared with the copy.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone shares the values reference; a Vector is copied so the clone can change it
		// independently.
		TableNamesValueProvider clone = (TableNamesValueProvider) super.clone();
		// copy the collection objects
		if (values instanceof Vector)
		{
			clone.values = (List) ((Vector) values).clone();
		}
		else
		{
			clone.values = values;
		}
		return clone;
	}

	public String getDefinitionElementName()
	{
		return "TableNamesValueProvider";
	}

}
