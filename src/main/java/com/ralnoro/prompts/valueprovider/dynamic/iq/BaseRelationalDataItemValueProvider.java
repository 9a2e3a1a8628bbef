package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.beans.PropertyChangeSource;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DateRangeType;
import com.ralnoro.datatypes.DateType;
import com.ralnoro.datatypes.DoubleType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.datatypes.TimeStampType;
import com.ralnoro.datatypes.TimeType;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.FindPromptValuesByPromptDefinitionIDVisitor;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.valueprovider.AllowUserValuesInterface;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.util.Strings;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

public abstract class BaseRelationalDataItemValueProvider extends
		DataItemValueProvider implements AllowUserValuesInterface, PropertyChangeSource {
	
	protected static final Object[] EMPTY_VALUEITEM_ARRAY = new ValueItem[0];
	/**
	 * The cache limit is ten times DEFAULT_THRESHOLD. The field is static but not final, so a
	 * change applies to every instance.
	 */
	protected static int MAX_CACHE_SIZE = DEFAULT_THRESHOLD * 10;

	private boolean trimLabels;
	private boolean trimValues;
	
	/**
	 * For a searchable value provider, the data type of the search item.
	 * It is null until isSearchable() determines it from the search item.
	 */
	protected DataTypeInterface labelDataType;
	
	/**
	 * Whether to retrieve the formatted values or the raw values
	 */
	protected boolean formattedValues;
	
	protected PropertyChangeSupport propertyChangeSupport;
	
	protected ExpressionInterface valueItemExpression;
	
	public BaseRelationalDataItemValueProvider() {
		this (null);
	}
	
	public BaseRelationalDataItemValueProvider(DataItem dataItem) {
		super();
		setDataItem(dataItem);
		dataType = null;
		trimLabels = false;
		trimValues = false;
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public void setTrimLabels(boolean trimLabels) {
		this.trimLabels = trimLabels;
	}

	public boolean isTrimLabels() {
		return trimLabels;
	}
	
	public void setTrimValues(boolean trimValues) {
		this.trimValues = trimValues;
	}
	
	public boolean isTrimValues() {
		return trimValues;
	}
	
	public void setQualifyLabelWithValue(boolean qualifyLabelWithValue) {
		setValueDisplayed(qualifyLabelWithValue);
	}
	
	public boolean isQualifyLabelWithValue() {
		return isValueDisplayed();
	}
	
	/**
	 * Imlplements a standard way of determining if searchable is allowed.  If it
	 * can handle a DataItem then it checks the expression type, and only if it
	 * is a char expression is it searchable.  Otherwise, if an expression is
	 * supplied, it must be a char expression to be searchable.
	 */
	public boolean isSearchable() throws ValueProviderException {
		DataItem searchItem = getSearchItem(null);
		if (searchItem != null) {
			// Caches the search item's type in labelDataType as a side effect, so callers reading
			// labelDataType see it only after this method has run.
			labelDataType = convertExpressionTypeToDataType(searchItem);
			return labelDataType instanceof StringType;
		} else if (valueItemExpression != null) {
			// Only expression type 3 counts as searchable here, the same code that
			// dataTypeForExpression maps to StringType.
			return valueItemExpression.getExpressionType() == 3;
		}
		return false;	
	}
	
    public boolean isSearchable(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException {
		return isSearchable();
    }

	public DataTypeInterface getDataType() throws ValueProviderException {
		//  the value provider will always return the formatted value so explicitly set
		//  the data type to StringType
		if (formattedValues) return StringType.DEFAULT_INSTANCE; 
		
		DataItem valueDataItem = getDataItem();
		if (valueDataItem == null && valueItemExpression == null)
			throw new ValueProviderException(RB.getStringResource("BaseRelationalDataItemValueProvider.DataItemNotSetError.txt"));
		
		// The type is computed once and cached in dataType; the constructor resets it to null, and
		// it stays fixed after that even if the data item or expression changes later.
		if (dataType == null) {
			// valueItemExpression takes precedence over the data item when both are set.
			if (valueItemExpression != null) {
				dataType = dataTypeForExpression(valueItemExpression.getExpressionType());
			} else if (valueDataItem != null) {
				dataType = convertExpressionTypeToDataType(valueDataItem);	
			}
		}
		return dataType;
	}
    
    public DataTypeInterface getDataType(DynamicPromptValueContextInterface dynamicContext) throws ValueProviderException {
    	return getDataType();
    }
    
	protected DataTypeInterface convertExpressionTypeToDataType(DataItem dataItem) {
		// ignore expression types forced by formatting
		int expType = dataItem.getExpressionTypeIgnoringFormattingForced();
		DataTypeInterface dt = dataTypeForExpression(expType);
		return dt;
	}
	
	/**
	 * Unknown expression codes fall back to StringType, so this never returns null. Codes 3 and 9
	 * both map to StringType.
	 */
	private DataTypeInterface dataTypeForExpression(int expType) {
		Object result;
		switch (expType) {
			case 3 : result = StringType.DEFAULT_INSTANCE; break;
			case 2 : result = DoubleType.DEFAULT_INSTANCE; break;
			case 4 : result = DateType.DEFAULT_INSTANCE; break;
			case 5 : result = TimeType.DEFAULT_INSTANCE; break;
			case 6 : result = TimeStampType.DEFAULT_INSTANCE; break;
			case 7 : result = DateRangeType.DEFAULT_INSTANCE_YEAR; break;
			case 8 : result = DateRangeType.DEFAULT_INSTANCE_DATE; break;			
			case 9 : result = StringType.DEFAULT_INSTANCE; break;			
			default : 
				result = StringType.DEFAULT_INSTANCE; break;
		};			
		return (DataTypeInterface) result;
	}
	
	public void consumeAttributes(AttributesProvider provider) {
		super.consumeAttributes(provider);
		setTrimLabels(provider.consumeBooleanAttr("trimLabels", false));
		setTrimValues(provider.consumeBooleanAttr("trimValues", false));
	}
	
	protected void writeDefinition(Element element, 
			PromptsWritingContext writingContext) throws BackingStoreException {
		super.writeDefinition(element, writingContext);
		
		XmlUtil.setBooleanAttr(element,
				"trimLabels", isTrimLabels(), false);
		XmlUtil.setBooleanAttr(element,
				"trimValues", isTrimValues(), false);
	}
	
	/**
	 * Returns true when there are no dependent prompts. Otherwise it returns false as soon as the
	 * context or its prompt values are missing, or a lookup throws PromptValueNotFoundException.
	 * Values found along the way are added to defintionValueMap, keyed by the prompt definition,
	 * when that map is non-null.
	 */
	protected boolean isAllDependentPromptValuesSet(DynamicPromptValueContextInterface dynamicPromptValueContext, Locale locale, Map defintionValueMap) throws ValueProviderException {
		Collection dependentPrompts = getDependentPrompts(locale, dynamicPromptValueContext);
		if (dependentPrompts == null || dependentPrompts.isEmpty())
			return true;
		
		if (dynamicPromptValueContext == null) 
			return false;
			
		try {
			PromptValuesInterface promptValues = dynamicPromptValueContext.getPromptValues();
			if (promptValues != null) {
				PromptDefinitionInterface dependentPrompt;
				for (Iterator iter = dependentPrompts.iterator(); iter.hasNext();) {
					if (promptValues != null) {
						Object obj = iter.next();
						dependentPrompt = null;
						
						// A dependent prompt may be given as a prompt name, a Prompt, or a
						// PromptDefinitionInterface. Any other type fails the cast with
						// ClassCastException, which is not caught here.
						if (obj instanceof String)
							dependentPrompt = promptValues.getPromptDefinition((String) obj, true);
						else if (obj instanceof Prompt) 
							dependentPrompt = ((Prompt)obj).getPromptDefinition();
						else 
							dependentPrompt = (PromptDefinitionInterface) obj;
						
						
						Object promptValue = null;
						// If the definition object itself is not found, the value is looked up by
						// prompt ID, so an equivalent definition held under a different instance
						// still resolves.
						if (promptValues.isPromptValueAvailable(dependentPrompt)) {
							promptValue = promptValues.getPromptValue(dependentPrompt);
						} else {
							// look the value up by the prompt ID instead
                            FindPromptValuesByPromptDefinitionIDVisitor visitor = new FindPromptValuesByPromptDefinitionIDVisitor(dependentPrompt.getPromptID());
                            promptValues.acceptPromptValuesVisitor(visitor);
                            PromptDefinitionInterface pd = visitor.getPromptDefinition(); 
                            if (pd != null)
                            	promptValue = promptValues.getPromptValue(pd);
						}
						
						// record any value that is set
						if (defintionValueMap != null) {
							// A prompt with no value is not recorded but still counts as set, so
							// the method can return true while the map holds fewer entries than
							// there are dependent prompts.
							if (promptValue != null)
								defintionValueMap.put(dependentPrompt, promptValue);
						}
					} else {
						return false;
					}			
				}
			} else {
				return false;
			}
		} catch (PromptValueNotFoundException pe) {
			//either values have not been set for all prompts
			//or the dependent prompt has not been found
			return false;
		}
		
		return true;
	}
	
	protected static boolean isEmpty(StringBuffer s) {
		return (s == null || s.length() == 0 );
	}

	/**
	 * Strips a leading ColumnInfo.DEFAULT_FORMAT, plus one separator character after it, before
	 * testing for emptiness, so a string holding only the default format counts as empty.
	 */
	protected static boolean isFormatEmpty(String s) {
		if (s != null && s.length() > 0) {
			int index = s.indexOf(ColumnInfo.DEFAULT_FORMAT);
			if (index >= 0) {
				if (s.length() > ColumnInfo.DEFAULT_FORMAT.length())
					s = s.substring(ColumnInfo.DEFAULT_FORMAT.length()+1, s.length());
				else
					s = null;
			}
		}
		return isEmpty(s);
	}
	
	protected static boolean isEmpty(String s) {
		return (s == null || s.length() == 0 );
	}

	// ---------------- SEARCH SUPPORT ---------------- //
	
	protected FilterItem buildSearchFilter(DataSelection searchQuery, SearchCriteria searchCriteria) 
		throws ValueProviderException {
			
		FilterItem searchFilter = null;
		
		Object operator = searchCriteria.getOperator();
		
		// Operators are tested in this order. An operator matching none of them returns a null
		// filter rather than throwing.
		if (_isContainsSearch(searchCriteria)) {
			searchFilter = _buildContainsSearchFilter(searchQuery, searchCriteria);
		} else if (_isEqualsSearch(searchCriteria) )  {
			searchFilter = _buildEqualsSearchFilter(searchQuery, searchCriteria);
		} else if (SearchCriteria.OPERATOR_STARTS_WITH.equals(operator)) {
			searchFilter = _buildStartsWithSearchFilter(searchQuery, searchCriteria);
		} else if (SearchCriteria.OPERATOR_ENDS_WITH.equals(operator)) {
			searchFilter = _buildEndsWithSearchFilter(searchQuery, searchCriteria);
		} else if (SearchCriteria.OPERATOR_MATCH_PATTERN.equals(operator))  {
			searchFilter = _buildMatchPatternSearchFilter(searchQuery, searchCriteria);
		} 

		return searchFilter;
	}
	
	private boolean _isContainsSearch(SearchCriteria searchCriteria) {
		Object operator = searchCriteria.getOperator();
		return SearchCriteria.OPERATOR_CONTAINS.equals(operator) || SearchCriteria.OPERATOR_NOT_CONTAINS.equals(operator);
	}

	private boolean _isEqualsSearch(SearchCriteria searchCriteria) {
		Object operator = searchCriteria.getOperator();
		return SearchCriteria.OPERATOR_EQUAL.equals(operator) || SearchCriteria.OPERATOR_NOT_EQUAL.equals(operator);
	}
	
	
	private FilterItem _buildEqualsSearchFilter(DataSelection searchQuery,
			SearchCriteria searchCriteria)
		throws ValueProviderException {
		// get the opertor (negation) and send it to the general impl
        Object operator = searchCriteria.getOperator();
		boolean isNegated = SearchCriteria.OPERATOR_NOT_EQUAL.equals(operator);
        
		return (buildEqualsSearchFilter(searchQuery, searchCriteria, isNegated));
		
	}
	
	// HOOK THAT CAN BE OVERRIDDEN BY SUBCLASSES
	protected DataItem getSearchItem(DataSelection dataselection) throws ValueProviderException {
		return getDataItem();
	}
	
	
	/**
	 * Should the search be run over the formatted values or over the raw values
	 * 
	 * Formatted means the user will see SearchCriteria.textToMatch as formatted values
	 * If false, then this means that the user will see the raw values
	 */
	protected boolean isFormattedSearch() {
		return false;
	}
	
	/**
	 * Builds the filter item that will be used to execute the search query
	 * 
	 * It is important to note that if MetadataException is thrown it should be wrapped into a ValueProviderException
	 * Informing the user that the search was not executed due to a Metadata error
	 * 
	 * @throws ValueProviderException
	 */
	private FilterItem buildEqualsSearchFilter(DataSelection searchQuery, 
			SearchCriteria searchCriteria, boolean isNegated) throws ValueProviderException {
		
		try {
			DataItem searchItem = getSearchItem(searchQuery);
			BusinessModel searchBusinessModel = searchQuery.getBusinessModel();
			// Build what to compare expression
			DataItemFormattingExpression diFormatRep = new DataItemFormattingExpression();
			diFormatRep.setDataItem(searchItem);
			// Matches raw values unless a subclass overrides isFormattedSearch.
			diFormatRep.setIsFormatted(isFormattedSearch());
			diFormatRep.setIsCharacterFormattedWhenNoFormat(false);
			ExpressionInterface whatToCompare = diFormatRep;
	        
			// Build the text to compare expression
			String textToMatch = searchCriteria.getTextToMatch();
			// if not case sensitive and the query supports it
			// then wrap the what to compare in an upcase function
			// and upcase the text to compare
			if (!searchCriteria.isCaseSensitiveSearch()) {
				// get the database function
	    		Function function = searchBusinessModel.getServerProperties().getFunctionByNameID(FunctionNameID.UPCASE);
	    		if (function != null) {
	    			// upcase the what to compare
		    		whatToCompare = new FunctionCall(function, whatToCompare);
		    		// upcase the text to compare
		    		Locale queryLocale = searchBusinessModel.getDataLocale();
		    		textToMatch = textToMatch.toUpperCase(queryLocale);
	    		} else { // case sensitive query not supported exception
	    			throw new ValueProviderException(RB.getStringResource("RelationalDataItemValueProvider.CaseSensitiveSearchNotSupportedError.txt"));
	    		}
			}
			
			ConstantExpression valueExpression = new ConstantExpression();
			// Type 3 marks the constant as a character value, matching the character comparison.
			valueExpression.setExpressionType(3);
			valueExpression.setValue(textToMatch);
			
			
			// Build the equals comparison expression
			SimpleConditionalExpression_Comparison equalsExpression = new SimpleConditionalExpression_Comparison();
			equalsExpression.setLeftExpression(whatToCompare);
			equalsExpression.setRightExpression(valueExpression);
			equalsExpression.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
			equalsExpression.setIsNegated(isNegated);

			FilterItem searchFilter = searchQuery.newFilterItem();
			searchFilter.setExpression(equalsExpression);
			
			return searchFilter;
		} catch (MetadataException mExc) {
			throw new ValueProviderException(mExc, mExc.getMessage());
		}
	}
	/**
	 * Builds the filter item that will be used to execute the search query
	 * 
	 * It is important to note that if MetadataException is thrown it should be wrapped into a ValueProviderException
	 * Informing the user that the search was not executed due to a Metadata error
	 * 
	 */
	private FilterItem _buildContainsSearchFilter(DataSelection searchQuery, 
			SearchCriteria searchCriteria) throws ValueProviderException {
		
		try {
			DataItem searchItem = getSearchItem(searchQuery);
			BusinessModel businessModel = searchQuery.getBusinessModel();
	        
			// Build what to compare expression
			DataItemFormattingExpression diFormatRep = new DataItemFormattingExpression();
			diFormatRep.setDataItem(searchItem);
			diFormatRep.setIsFormatted(isFormattedSearch());
			diFormatRep.setIsCharacterFormattedWhenNoFormat(false);
			ExpressionInterface whatToCompare = diFormatRep;
	        
			// Build the text to compare expression
			String textToMatch = searchCriteria.getTextToMatch();
			// if not case sensitive and the query supports it
			// then wrap the what to compare in an upcase function
			// and upcase the text to compare
			if (!searchCriteria.isCaseSensitiveSearch()) {
				// get the database function
	    		Function function = businessModel.getServerProperties().getFunctionByNameID(FunctionNameID.UPCASE);
	    		if (function != null) {
	    			// upcase the what to compare
		    		whatToCompare = new FunctionCall(function, whatToCompare);
		    		// upcase the text to compare
		    		Locale queryLocale = businessModel.getDataLocale();
		    		textToMatch = textToMatch.toUpperCase(queryLocale);
	    		} else { // case sensitive query not supported exception
	    			throw new ValueProviderException(RB.getStringResource("RelationalDataItemValueProvider.CaseSensitiveSearchNotSupportedError.txt"));
	    		}
			}
			
			ConstantExpression valueExpression = new ConstantExpression();
			valueExpression.setExpressionType(3);
			valueExpression.setValue(textToMatch);
			

			// Build the contains expression
			SimpleConditionalExpression_Contains containsExpression = new SimpleConditionalExpression_Contains(businessModel);
			containsExpression.setWhatToCompare(whatToCompare);
			containsExpression.setWhatToContain(valueExpression);
			containsExpression.setIsNegated(SearchCriteria.OPERATOR_NOT_CONTAINS.equals(searchCriteria.getOperator()));

			// This filter is created from the search query, like the equals and LIKE filters.
			FilterItem searchFilter = searchQuery.newFilterItem();
			searchFilter.setExpression(containsExpression);
			
			return searchFilter;
			
		} catch (MetadataException mExc) {
			throw new ValueProviderException(mExc, mExc.getMessage());
		}
	}
	
	private FilterItem _buildStartsWithSearchFilter(DataSelection searchQuery, 
			SearchCriteria searchCriteria) throws ValueProviderException {
		return (_buildLikeFilter(searchQuery, searchCriteria));
	}

	private FilterItem _buildEndsWithSearchFilter(DataSelection searchQuery, 
			SearchCriteria searchCriteria) throws ValueProviderException {
		return (_buildLikeFilter(searchQuery, searchCriteria));
	}

	private FilterItem _buildMatchPatternSearchFilter(DataSelection searchQuery, 
			SearchCriteria searchCriteria) throws ValueProviderException {
		return (_buildLikeFilter(searchQuery, searchCriteria));
	}

	private FilterItem _buildLikeFilter(DataSelection searchQuery, 
			SearchCriteria searchCriteria) throws ValueProviderException {
		
		try {
			DataItem searchItem = getSearchItem(searchQuery);

			Object operator = searchCriteria.getOperator();

			// Build what to compare expression
			DataItemFormattingExpression diFormatRep = new DataItemFormattingExpression();
			diFormatRep.setDataItem(searchItem);
			diFormatRep.setIsFormatted(isFormattedSearch());
			diFormatRep.setIsCharacterFormattedWhenNoFormat(false);
			ExpressionInterface whatToCompare = diFormatRep;

	        
			// Build the text to compare expression
			String text = searchCriteria.getTextToMatch();
			// A null search text yields no filter, whereas the equals and contains builders go on
			// with a null text.
			if (text == null) return null;
			
			BusinessModel bm = searchQuery.getBusinessModel();

			//	wrap the what to compare in an trim function
			Function function = bm.getServerProperties().getFunctionByNameID(FunctionNameID.TRIM);
			// The compared column is trimmed, when the server offers TRIM, so trailing padding
			// does not stop a pattern such as "abc%" or "%abc" from matching. Without TRIM the
			// column is compared as it is.
			if (function != null) {
	    		// trim the what to compare
				whatToCompare = new FunctionCall(function, whatToCompare);
			}
			
			
			// if not case sensitive and the query supports it
			// then wrap the what to compare in an upcase function
			// and upcase the text to compare
			if (!searchCriteria.isCaseSensitiveSearch()) {
				// get the database function
	    		function = bm.getServerProperties().getFunctionByNameID(FunctionNameID.UPCASE);
	    		// UPCASE is applied on top of TRIM, so the final expression is UPCASE(TRIM(item)).
	    		if (function != null) {
	    			// upcase the what to compare
		    		whatToCompare = new FunctionCall(function, whatToCompare);
		    		// upcase the text to compare
		    		Locale queryLocale = bm.getDataLocale();
		    		text = text.toUpperCase(queryLocale);
	    		} else { // case sensitive query not supported exception
	    			throw new ValueProviderException(RB.getStringResource("RelationalDataItemValueProvider.CaseSensitiveSearchNotSupportedError.txt"));
	    		}
			}
			
			StringBuffer textToMatch = new StringBuffer(text);

			String likeIndicator = "%";
			String singleCharacterMatch = "_";
			// replace the * and ? wildcards with the LIKE wildcards % and _
			if (SearchCriteria.OPERATOR_STARTS_WITH.equals(operator)) {
				textToMatch.append(likeIndicator);
			} else if (SearchCriteria.OPERATOR_ENDS_WITH.equals(operator))  {
				textToMatch.insert(0, likeIndicator);
			} else if (SearchCriteria.OPERATOR_MATCH_PATTERN.equals(operator)) {
				textToMatch = Strings.replace(textToMatch, "*", likeIndicator);
				textToMatch = Strings.replace(textToMatch, "?", singleCharacterMatch);		
			}
			
			ConstantExpression valueExpression = new ConstantExpression();
			valueExpression.setExpressionType(3);
			valueExpression.setValue(textToMatch.toString());
			

			// Now create the expression for like
			SimpleConditionalExpression_Like likeExpression = new SimpleConditionalExpression_Like();
			likeExpression.setWhatToCompare(whatToCompare);
			likeExpression.setPatternExpression(valueExpression);
			// LIKE searches are never negated; there are no negated forms of starts-with,
			// ends-with or pattern.
			likeExpression.setIsNegated(false);

			
			FilterItem searchFilter = searchQuery.newFilterItem();
			searchFilter.setExpression(likeExpression);
			
			return searchFilter;
		} catch (MetadataException mExc) {
			throw new ValueProviderException(mExc, mExc.getMessage());
		}
		
	}

	// ---------------- END SEARCH SUPPORT ---------------- //
	
	public void setFormattedValues(boolean isFormatted) {
		formattedValues = isFormatted;
	}
	
	public boolean isFormattedValues() {
		return formattedValues;
	}
	
    /**
     * Joins the reasons' toString values with newlines and no trailing newline. An empty list
     * gives an empty string, and a null list throws NullPointerException.
     */
    protected String getReasonsMessage(List reasons) {
        StringBuffer reasonsText = new StringBuffer();
        for (int i = 0; i < reasons.size(); i++) {
        	Reason reason = (Reason) reasons.get(i);
        	if (reasonsText.length() > 0) {
        		reasonsText.append("\n");
        	}
        	reasonsText.append(reason.toString());
        }
        return reasonsText.toString();
    }
	

	/** Hands this provider's logger factory to a child object that logs, such as its where clause. */
	protected void attachLoggerFactoryToChild(Object child) {
		if (child instanceof com.ralnoro.util.log.ComponentLogFactoryInterface) {
			((com.ralnoro.util.log.ComponentLogFactoryInterface) child).setLoggerFactory(getLoggerFactory());
		}
	}
}
