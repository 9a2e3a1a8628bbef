package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.valueprovider.dynamic.BasePromptDynamicValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnAttributes;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.PhysicalTableInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.text.Message;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * Implementation of ValueProvider consumed and instantiated by a custom prompt. this
 * framework specific implementation returns columnNames for the table refered in the
 * sbipUrl<br>
 * 
 */
public class ColumnNamesValueProvider extends BasePromptDynamicValueProvider
{

	/**
	 * Stores the column names that are retrieved
	 */
	private List values;

	/**
	 * Specifies the table name to serve as context for retrieving column names
	 */
	private String tableName;

	/**
	 * Specifies the source path refering to the table that is chosen
	 */
	private String sbipUrl;

	public ColumnNamesValueProvider()
	{
	}

	public ColumnNamesValueProvider(String sbipUrl)
	{
		setSbipUrl(sbipUrl);
	}

	public boolean isSearchable(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
			throws ValueProviderException
	{
		return false;
	}

	public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
	{
		List dependentPrompts = new ArrayList();
		// always an empty collection
		return dependentPrompts;
	}

	/**
	 * Get the name of the table that is set.
	 * 
	 * @return tableName name of this table.
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * set the table name to be consumed by this value provider, The passed table name
	 * serves as context for retrieving column names and this is an optional attribute for
	 * writing to the definition. 
	 * 
	 * @param tableName Specifies the tablename that serves as context
	 * for the column names that are retrieved
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * get the source path specification for reading the table
	 * 
	 * @return String sbipUrl
	 */
	public String getSbipUrl()
	{
		return sbipUrl;
	}

	/**
	 * sets the sbipUrl that is passed to resolve within context to PhysicalTableInterface
	 * to get the column names. The value specified can be null. Clears the cached
	 * column names when the url changes.
	 * 
	 * @param theSbipUrl
	 *            sbipUrl specifying the path of the table
	 */
	public void setSbipUrl(String theSbipUrl)
	{
		theSbipUrl = PersistHelper.parseSBIPUrl(theSbipUrl);
		// This compares references, not contents: an equal string in a new object still clears the
		// cached values and forces a reload.
		if (sbipUrl != theSbipUrl)
		{
			sbipUrl = theSbipUrl;
			values = null;
		}
	}

	/**
	 * Returns the column names. See @ValueProviderInterface#getValues( Locale,
	 * ValueProviderData ) for details about the passed parameters.
	 * 
	 * @return list of column names.
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
			throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, ValueType.LIST, null, 0, -1);
	}

	/**
	 * See @ValueProviderInterface#getValues( ValueType, int, int ) for details about the
	 * passed parameters, This value provider assumes that the prompt is not dependent on
	 * other prompts, and context can be resolved by using the sbipUrl.
	 * 
	 * @param locale
	 *            local if returning displayable text
	 * @param index
	 *            specifies where to start retrieving from the results
	 * @param count
	 *            specifies how many columns to retrieve.<br>
	 * 
	 * @return either a List or a TreeModel.
	 */
	public Object getValues(Locale locale, ValueType returnType, int index, int count) throws ValueProviderException
	{
		return getValues(locale, null, returnType, index, count);
	}

	/**
	 * See @ValueProviderInterface#getValues( SearchCriteria, index, count ) for details
	 * about the passed parameters, This value provider assumes that the prompt is not
	 * dependent on other prompts, and context can be resolved by using the sbipUrl.
	 * 
	 * @param locale
	 *            local if returning displayable text
	 * @param searchCriteria
	 *            the search criteria for retrieving values
	 * @param index
	 *            specifies where to start retrieving from the results
	 * @param count
	 *            specifies how many columns to retrieve.<br>
	 * 
	 * @return either a List or a TreeModel.
	 */
	public Object getValues(Locale locale, SearchCriteria searchCriteria, int index, int count) throws ValueProviderException
	{
		return getValues(locale, null, searchCriteria, index, count);
	}

	/**
	 * See @ValueProviderInterface#getValues(
	 * ValueProviderData, ValueType, index, count ) for details about the passed
	 * parameters, for resolving dependent prompts context data is passed in
	 * dynamicPromptValueContext.
	 * 
	 * @param locale
	 *            local if returning displayable text
	 * @param dynamicPromptValueContext
	 *            the context data used to resolve values for dependent prompts.
	 * @param index
	 *            specifies where to start retrieving from the results
	 * @param count
	 *            specifies how many columns to retrieve.<br>
	 * 
	 * @return either a List or a TreeModel.
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, int index,
			int count) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, returnType, null, index, count);
	}

	/**
	 * See @ValueProviderInterface#getValues( ValueProviderData, SearchCriteria, index,
	 * count ) for details about the passed parameters, for resolving dependent prompts
	 * context data is passed in dynamicPromptValueContext.
	 * 
	 * @param locale
	 *            local if returning displayable text
	 * @param dynamicPromptValueContext
	 *            the context data used to resolve values for dependent prompts.
	 * @param searchCriteria
	 *            the search criteria for retrieving values
	 * @param index
	 *            specifies where to start retrieving from the results
	 * @param count
	 *            specifies how many columns to retrieve.<br>
	 * 
	 * @return either a List or a TreeModel.
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria searchCriteria,
			int index, int count) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, index, count);
	}

	/**
	 * For contracts not supported by {@link com.ralnoro.storage.valueprovider.ValueType} see overloaded method. 
	 * @param locale
	 *            local if returning displayable text
	 * @param dynamicPromptValueContext
	 *            the context data used to resolve values for dependent prompts. 
	 * @param returnType the value type to return; ValueType.LIST and ValueType.TREETHENLIST return a list,
	 *            ValueType.TREE is not supported.
	 * @param searchCriteria
	 *            the search criteria for retrieving values 
	 * @param index
	 *            specifies where to start retrieving from the results
	 * @param count
	 *            specifies how many columns to retrieve.<br>
	 * 
	 * @return a List, or null for any other value type
	 */
	private Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType,
			SearchCriteria searchCriteria, int index, int count) throws ValueProviderException
	{

		Object returnObject = null;

		/**
		 * assumes caller knows how to interpret the object
		 */
		if (returnType == ValueType.LIST || returnType == ValueType.TREETHENLIST)
		{
			returnObject = getValuesAsList(locale, dynamicPromptValueContext, searchCriteria, index, count);
		}
		else if (returnType == ValueType.TREE)
		{
			returnObject = getValuesAsTree(locale, searchCriteria, index, count);
		}

		return returnObject;
	}

	private List getValuesAsList(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext,
			SearchCriteria searchCriteria, int index, int count) throws ValueProviderException
	{
		// returns empty collection instead of null
		List returnList = Collections.EMPTY_LIST;
		// A negative index or a count of 0 returns an empty list without touching the server; a
		// negative count means "all remaining".
		if ((index >= 0) && (count != 0))
		{

			// Column names are loaded once and cached; the cache is cleared only when the sbip url
			// changes, so later calls reuse it regardless of the context passed.
			if ((values == null) && !isEmpty(sbipUrl))
			{
				if (dynamicPromptValueContext != null)
				{
					dataprovider = dynamicPromptValueContext.getDataProvider();
				}

				// The data provider from the context is used when given; otherwise an earlier one
				// held by the base class is kept, and having none is an error.
				if (dataprovider == null)
				{
					throw new ValueProviderException(RB
							.getStringResource("ColumnNamesValueProvider.InvalidDataProvider.txt"));
				}
				getLogger().debug("getValuesAsList for", sbipUrl);
				try
				{
					PhysicalTableInterface physicalTable = ((DataProvider) dataprovider)
							.getPhysicalTable(this.sbipUrl);

					if (null == physicalTable)
					{
						throw new ValueProviderException(Message.format(RB
								.getStringResource("ColumnNamesValueProvider.InvalidPath.fmt.txt"), sbipUrl));
					}
					BaseDataSource ds = new BaseDataSource(1L, sbipUrl);
					List cols = physicalTable.getColumns();

					int size = cols.size();
					if (getLogger().isDebugEnabled())
					{
						getLogger().debug("The table has this many columns:", Integer.toString(size));
					}
					values = ListFactory.newList(size);
					for (int i = 0; i < size; ++i)
					{
						ColumnInterface column = (ColumnInterface) cols.get(i);
						// Stays -1 for any SAS column type other than "C" or "N".
						long columnType = -1;
						String description = column.getDescription();
						// An empty or null description falls back to the column name, so every
						// item has display text.
						if ((description == null) || (description.length() == 0))
						{
							description = column.getName();
						}
						DataSourceColumnWithFormat dsColumn = new DataSourceColumnWithFormat(ds, column.getName(), description,
								columnType);
						ColumnAttributes ca = column.getColumnAttributes();
						String sasColumnType = ca.getSasColumnType();
						String format = ca.getSasFormat();
						// Builds the format as the default format, a space, then the column's SAS
						// format, e.g. a format of "DATE9." gives the default followed by "
						// DATE9.".
						dsColumn.setFormat(ColumnInfo.DEFAULT_FORMAT + ' ' + format);

						// column type codes: 1 character, 2 numeric, 4 date, 8 time, 16 datetime
						if (sasColumnType.equals("C"))
						{
							columnType = 1L;
						}
						else if (sasColumnType.equals("N"))
						{
							SASFormat sasFormat = null;
							// A numeric column with no format is treated as plain numeric (2).
							if ((format != null) && (format.length() > 0))
							{
								sasFormat = SASFormat.getInstance(format, locale);
							}
							// Date is tested before time and datetime, so a format reporting more
							// than one kind is typed as date.
							if ((sasFormat != null) && sasFormat.isDateFormat())
							{
								columnType = 4L;
							}
							else if ((sasFormat != null) && sasFormat.isTimeFormat())
							{
								columnType = 8L;
							}
							else if ((sasFormat != null) && sasFormat.isDateTimeFormat())
							{
								columnType = 16L;
							}
							else
							{
								// Numeric
								columnType = 2L;
							}
						}

						// The type is set after construction because it is only known once the
						// format has been examined.
						dsColumn.setColumnType(columnType);
						ValueItem valueItem = new ValueItem(description, dsColumn);

						valueItem.setAttribute(ValueItem.PARENT, physicalTable.getName());

						values.add(valueItem);
					}
				}
				catch (ServerConnectionException e)
				{
					throw new ValueProviderException(e, e.getMessage());
				}
				catch (RemoteException e)
				{
					throw new ValueProviderException(e, e.getMessage());
				}
				catch (ServiceException e)
				{
					throw new ValueProviderException(e, e.getMessage());
				}
			}

			// search criteria are not applied

			if (values != null)
			{
				// reset the returnList
				int size = values.size();
				// An index at or past the end returns the empty list.
				if (index < size)
				{
					int maxValues = count;
					// Clamps the window to what remains: with 10 cached columns, index 7 and count
					// 5 give 3 items; a negative count also gives all 3.
					if ((maxValues > size - index) || (maxValues < 0))
					{
						maxValues = size - index;
					}
					returnList = ListFactory.newList(maxValues);
					for (int i = index, l = 0; l < maxValues; ++i, ++l)
					{
						returnList.add(l, values.get(i));
					}
				}
			}
			return returnList;
		} // index < 0 or count == 0
		return returnList;
	}

	private Object getValuesAsTree(Locale locale, SearchCriteria searchCriteria, int index, int count)
	{
		// Tree results are not supported; any TREE request ends in this exception.
		throw new UnsupportedOperationException(RB
				.getStringResource("RelationalDataItemValueProvider.UnsupportedMethodError.log"));
	}

	/**
	 * Check if the string is null or is zero length.
	 * 
	 * @param s
	 *            the string to check
	 * @return true if the string is null, or zero length.
	 */
	protected static boolean isEmpty(String s)
	{
		return ((s == null) || (s.length() == 0));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		ColumnNamesValueProvider clone = (ColumnNamesValueProvider) super.clone();
		// The sbipUrl is copied, but the cached values list is not set here, so it is whatever the
		// superclass clone leaves.
		clone.sbipUrl = sbipUrl;
		return clone;
	}

	/**
	 * Reads the sbipUrl in addition to the inherited attributes
	 */
	public void consumeAttributes(AttributesProvider provider)
	{
		super.consumeAttributes(provider);
		// Goes through setSbipUrl so the url is parsed and the cache cleared the same way as a
		// direct set.
		setSbipUrl(provider.consumeAttr("sbipUrl"));

	}

	/**
	 * Writes the sbipUrl attribute; the table name is not saved.
	 */
	protected void writeDefinition(Element element, com.ralnoro.util.xmlpersist.PromptsWritingContext writingContext)
			throws BackingStoreException
	{
		super.writeDefinition(element, writingContext);
		// Only the sbipUrl is written; the table name is not persisted and is lost on reload.
		XmlUtil.setAttr(element, "sbipUrl", getSbipUrl());
	}

	/**
	 * Return the prompt name for this object
	 * 
	 * @return the name of the prompt to store in the preference store
	 */
	public String getDefinitionElementName()
	{
		return "ColumnNamesValueProvider";
	}

}
