package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.models.MutableThresholdInterface;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicListSearchInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.datatypes.values.StringValue;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProviderUtil;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.valueprovider.ListSearchInterface;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ResourceReferencesInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.MetadataDescriptor;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

 /**
 * Abstract Provider for dynamic values from metadata DataItems.
 * This provider module is meant to be extended with concrete implementations.
 */
public abstract class DataItemValueProvider extends AbstractPersistence implements
                                         ValueProviderInterface,
                                         DynamicValueProviderInterface,
                                         ListSearchInterface,
                                         DynamicListSearchInterface,
                                         ResourceReferencesInterface,
                                         MutableThresholdInterface
{
	static final String RB_KEY = "DataItemValueProvider.";
	
	public static int DEFAULT_THRESHOLD = DataProviderUtil.DEFAULT_RELATIONAL_THRESHOLD;
	
	private String infoMapUrl;
	private String dataItemId;
	protected DataTypeInterface dataType;
	protected boolean displayValue;
	protected BusinessQuery businessQuery;
	
	private transient DataItem valueDataItem;
	private int threshold;
	private List filterList;
	protected List allFilterList;
	private QueryConnectorInterface queryConnector;
	
	private DataProvider dataProvider = null;
	protected List dependentPrompts;

	protected DataItemValueProvider()
	{
	    // Every instance starts at DEFAULT_THRESHOLD. That same value is used when reading a saved
	    // threshold and as the default when writing one.
	    setThreshold(DEFAULT_THRESHOLD);
	}
	
	public final void setThreshold(int userThreshold)
	{
	    this.threshold = userThreshold;
	}
	
	public int getThreshold()
	{
	    return this.threshold;
	}
	
	public void setValueDisplayed(boolean displayValue)
	{
		this.displayValue = displayValue;
	}
	
	public boolean isValueDisplayed()
	{
		return this.displayValue;
	}
	
	public String getInfoMapUrl()
	{
	    return this.infoMapUrl;
	}
	
	public void setDataItemId(String dataItemId)
	{
	    this.dataItemId = dataItemId;
	    // Changing the id or url calls the clearConnection hook. Note that the cached
	    // valueDataItem is not reset here.
	    clearConnection();
	}
	
	public void setInfoMapUrl(String infoMapUrl)
	{
	    this.infoMapUrl = infoMapUrl;
	    clearConnection();
	}

	protected void clearConnection()
	{
	}
	
	protected String getDataItemId()
	{
	    return this.dataItemId;
	}

    /** Core inherited functionality for DynamicValueProvider.  Other methods call this one.
    * null is acceptable input for all arguments except returnType
    * @param locale the locale
    * @param returnType return collection or count
    * @param index zero based index.  ignored when returnType equals COUNT
    * @param count requested count of values starting at index.  Ignored when returnType equals COUNT
    * @return Collection or Integer, depending on returnType.  Collection return type is safest to assume.
    */
    protected abstract Object getValues(Locale locale,
                                        DynamicPromptValueContextInterface dynamicPromptValueContext,
                                        ValueType returnType, 
                                        SearchCriteria searchCriteria, 
                                        int index, 
                                        int count) throws ValueProviderException;

    /** the main method for PromptView access to dynamic value information. null is acceptable for all arguments except returnType
    */
    protected abstract Object getValues(Locale locale,
                                        PromptViewInterface promptView,
                                        DynamicPromptValueContextInterface dynamicPromptValueContext,
                                        ValueType returnType, 
                                        SearchCriteria searchCriteria, 
                                        int index, 
                                        int count) throws ValueProviderException;

	public void setQueryConnector(QueryConnectorInterface queryConnector)
	{
		this.queryConnector = queryConnector;
	}

	public QueryConnectorInterface getQueryConnector()
	{
		return this.queryConnector;
	}

    /** Basic inherited functionality for ValueProviderInterface, up to the threshold.
    * @param locale the locale
    * @param returnType return collection or count
    * @return Collection or Integer, depending on returnType.  Collection return type is safest to assume.
    */
	public Object getValues(Locale locale,
                            ValueType returnType) throws ValueProviderException
	{
		// Calls without an explicit count are capped at the current threshold, starting from index
		// 0.
		return getValues(locale, returnType, null, 0, getThreshold());
	}

    /** Same as two-arg version but gives ability to manually set index and count.
    * @param locale the locale
    * @param returnType return collection or count
    * @param index zero based index.  ignored when returnType equals COUNT
    * @param count requested count of values starting at index.  Ignored when returnType equals COUNT
    * @return Collection or Integer, depending on returnType.  Collection return type is safest to assume.
    */
	public Object getValues(Locale locale,
                            ValueType returnType,
                            int index,
                            int count) throws ValueProviderException
	{
		return getValues(locale, returnType, null, index, count);
	}

	/** Basic inherited functionality for ValueProviderInterface, returning a list up to the threshold.
    * @param locale the locale
    * @return Collection
    */
	public Object getValues(Locale locale)
			throws ValueProviderException
	{
		return getValues(locale, ValueType.LIST, null, 0, getThreshold());
	}

    /** Same as single-Locale arg version but gives ability to manually set index and count.
    * @param locale the locale
    * @param index zero based index
    * @param count requested count of values starting at index
    * @return Collection
    */
	public Object getValues(Locale locale,
                            int index,
                            int count) throws ValueProviderException
	{
		return getValues(locale, ValueType.LIST, null, index, count);
	}

    /** Same as single-Locale arg version but gives ability to handle SearchCriteria
    * @param locale the locale
    * @param searchCriteria the search hint
    * @return Collection
    */
	public Object getValues(Locale locale,
                            SearchCriteria searchCriteria) throws ValueProviderException
	{
		return getValues(locale, ValueType.LIST, searchCriteria, 0, getThreshold());
	}

	
    /** Same as single-Locale arg version but gives ability to handle SearchCriteria with index and count as well
    * @param locale the locale
    * @param searchCriteria the search hint 
    * @param index zero based index
    * @param count requested count of values starting at index
    * @return Collection
    */
	public Object getValues(Locale locale,
                            SearchCriteria searchCriteria,
                            int index,
                            int count) throws ValueProviderException
	{
		Collection c = (Collection)getValues(locale, ValueType.LIST, searchCriteria, index, count);
		return c;
	}

    /** Same as single-Locale arg version but gives ability to manually set ReturnType, index and count.
    * @param locale the locale
    * @param returnType return collection or count
    * @param index zero based index
    * @param count requested count of values starting at index
    * @return Collection or Integer, depending on returnType.  Collection return type is safest to assume.
    */
	protected Object getValues(Locale locale, 
                               ValueType returnType,
                               SearchCriteria searchCriteria,
                               int index,
                               int count) throws ValueProviderException
	{
		// Every overload that takes no context ends up here with a null dynamic context, then
		// reaches the abstract context-based getValues.
		return getValues(locale, null, returnType, searchCriteria, index, count);
	}

	/*********************************************************
	 *  DynamicValueProviderInterface Methods
	 *********************************************************/

    /** Same as single-Locale arg version but with DynamicPromptValueContextInterface and index, count
    * @param locale the locale
    * @param dynamicPromptValueContext the DynamicPromptValueContextInterface that gives dependentValues
    * @param searchCriteria the search hint 
    * @param index zero based index
    * @param count requested count of values starting at index
    * @return Collection
    */
	public Object getValues(Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            SearchCriteria searchCriteria,
                            int index,
                            int count) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, index, count);
	}

    /** Same as single-Locale arg version but with DynamicPromptValueContextInterface and index, count
    * @param locale the locale
    * @param dynamicPromptValueContext the DynamicPromptValueContextInterface that gives dependentValues
    * @param returnType return collection or count
    * @param index zero based index
    * @param count requested count of values starting at index
    * @return Collection or Integer, depending on returnType
    */
	public Object getValues(Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            ValueType returnType,
                            int index,
                            int count) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, returnType, null, index, count);
	}

    /** Same as single-Locale arg version but with DynamicPromptValueContextInterface
    * @param locale the locale
    * @param dynamicPromptValueContext the DynamicPromptValueContextInterface that gives dependentValues
    * @param returnType return collection or count
    * @return Collection or Integer, depending on returnType
    */
	public Object getValues(Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            ValueType returnType) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, returnType, null, 0, getThreshold());
	}

	/*********************************************************
	 *  DynamicListSearchInterface Method
	 *********************************************************/

    /** Same as single-Locale arg version but with DynamicPromptValueContextInterface and SearchCriteria
    * @param locale the locale
    * @param dynamicPromptValueContext the DynamicPromptValueContextInterface that gives dependentValues
    * @param searchCriteria the search hint 
    * @return Collection
    */
	public Object getValues(Locale locale,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            SearchCriteria searchCriteria) throws ValueProviderException
	{
		return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, 0, getThreshold());
	}

	/*********************************************************
	 *  PromptView Methods
	 *********************************************************/

    /** Same as single-Locale arg version but with PromptView
    * @param returnType return collection or count
    * @return Collection or Integer, depending on returnType
    */
	public Object getValues(Locale locale, 
                            PromptViewInterface promptView,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            ValueType returnType) throws ValueProviderException
	{
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, null, 0, getThreshold());
	}

    /** Same as single-Locale arg version but with PromptView and index, count
    * @param locale the locale
    * @param promptView the promptView that gives dependentValues
    * @param returnType return collection or count
    * @param index zero based index 
    * @param count requested count of values starting at index
    * @return Collection or Integer, depending on returnType
    */
	public Object getValues(Locale locale, 
                            PromptViewInterface promptView,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            ValueType returnType, 
                            int index, 
                            int count) throws ValueProviderException
	{
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, null, index, count);
	}

    /** Same as single-Locale arg version but with PromptView and index, count
    * @param locale the locale
    * @param promptView the promptView that gives dependentValues
    * @param searchCriterion the search hint
    * @param index zero based index 
    * @param count requested count of values starting at index
    * @return Collection
    */
	public Object getValues(Locale locale, 
                            PromptViewInterface promptView,
                            DynamicPromptValueContextInterface dynamicPromptValueContext,
                            SearchCriteria searchCriterion, 
                            int index, 
                            int count) throws ValueProviderException
	{
		return getValues(locale, promptView, dynamicPromptValueContext, ValueType.LIST, searchCriterion, index, count);
	}

    /*********************************************************
     *  Other inherited Methods
     *********************************************************/


    /**
    * Sets the List of filters.  Replaces any previous List of dependencies.
    * @param filters is a List of items that should implement the FilterItem interface.
    */
	public void setFilterList(List filters)
	{
		this.filterList = filters;
		// Setting new filters drops the cached dependent prompts, so the next getDependentPrompts
		// call rebuilds them.
		dependentPrompts = null;
	}

    /**
    * Returns the List of filters.  This is not a copy, so modifying
    * the list will modify the dependencies, however this is not
    * recommended.
    * @return the List of referenced FilterItem elements.
    */
	public List getFilterList()
	{
		return filterList;
	}

	public void setDataItem(DataItem dataItem)
	{
		valueDataItem = dataItem;
		// dataType is cleared so that it is worked out again for the new item.
		this.dataType = null;
		clearConnection();
	}
	
	public DataItem getDataItem()
	{
		// The data item is resolved lazily and only once all three are present: url, id and data
		// provider. Once it is cached, later changes to the url or id do not reload it; only
		// setDataItem replaces it.
		if (null == valueDataItem && null != getInfoMapUrl() && null != getDataItemId() && null != getDataProvider()) 
        {
		    try {
		        valueDataItem = dataProvider.getDataItemFromId(this.getInfoMapUrl(), this.getDataItemId());
		        // An id that the map does not know is treated as a state error, while a connection
		        // failure is only logged. In that case the method returns null, so callers must
		        // handle a null result.
		        if (valueDataItem == null) 
		        {
		            String msg = MessageFormat.format(RB.getStringResource("DataItemValueProvider.invalidDataItemID.txt.fmt"), new String[] {this.getDataItemId()});
		            throw new IllegalStateException(msg);
		        }
	        }
	        catch (ServerConnectionException e)
	        {
	            getLogger().error(e.getMessage(), e);
	        }
		}
		return valueDataItem;
	}
	
	/**
	 * This works the same way as getDataItem, but it reports an unknown id as a checked
	 * ValueProviderException instead of IllegalStateException.
	 */
	protected DataItem getDataItemFromID() throws ValueProviderException
	{
		if (null == valueDataItem && null != getInfoMapUrl() && null != getDataItemId() && null != getDataProvider()) 
        {
		    try {
		        valueDataItem = dataProvider.getDataItemFromId(this.getInfoMapUrl(), this.getDataItemId());
		        if (valueDataItem == null) 
		        {
		            String msg = MessageFormat.format(RB.getStringResource("DataItemValueProvider.invalidDataItemID.txt.fmt"), new String[] {this.getDataItemId()});
		            throw new ValueProviderException(msg);
		        }
	        }
	        catch (ServerConnectionException e)
	        {
	            getLogger().error(e.getMessage(), e);
	        }
		}
		return valueDataItem;
	}

	public void setBusinessQuery(BusinessQuery bq)
	{
	    businessQuery = bq;
	}

    /**
    * Returns the prompt definitions referenced by the filters of this provider.
    * The result is computed once and cached until the filter list changes.
    * @param locale the locale
    * @param dynamicPromptValueContext may be used to resolve filter ids in context.
    * @return Collection of prompt definitions.
    */
	public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
	{
		// The dependent prompt list is built once and reused. setFilterList resets it to null,
		// which is the only thing that forces a rebuild, so a change made to the returned filter
		// list in place is not seen here.
		if (dependentPrompts == null) 
        {
			dependentPrompts = new LinkedList();
			try {
			    // allFilterList is rebuilt alongside dependentPrompts. It gathers every filter
			    // that is resolved or added while walking the filter list, so it only holds
			    // current content after this method has run.
			    allFilterList = new ArrayList();
			    addFilterPrompts(dependentPrompts, dynamicPromptValueContext);
		    } 
            catch (ServerConnectionException se) {
		        getLogger().error(se.getMessage(), se);
		    }
		}
		return dependentPrompts;
	}

	private void addFilterPrompts(List dependentPrompts, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ServerConnectionException
	{
		if (filterList != null && !filterList.isEmpty()) {
		    addFilterPrompts(filterList, dependentPrompts, dynamicPromptValueContext);
		    return;
		}
	}

    /** passing null to dynamicPromptValueContext accepted for scenario where filterList prompt references are globals
    */
	protected void addFilterPrompts(Collection filters, List dependentPrompts, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ServerConnectionException
	{
	    Iterator iter = filters.iterator();
	    while (iter.hasNext()) {
	        Object fi = iter.next();
            FilterItem filterItem = null;
            
	        // Each entry may be a raw expression, a FilterItem, or a String filter id. An
	        // expression is wrapped in a new FilterItem from the data item's business model, and
	        // is skipped when getDataItem returns null.
	        if (fi instanceof ExpressionInterface) 
            {
	            ExpressionInterface exp = (ExpressionInterface) fi;
	            try {
	                DataItem di = this.getDataItem();
	                if (null != di) {
	                    filterItem = di.getBusinessModel().newFilterItem();
	                    filterItem.setExpression(exp);
	                    allFilterList.add(filterItem);
	                }
	            } 
	            catch (MetadataException me) {
	                getLogger().warn(RB.getStringResource("DataItemValueProvider.InvalidFilterItemError.txt"));
	            }
	        }
            else if (fi instanceof FilterItem)
			{
                filterItem = (FilterItem)fi;
                allFilterList.add(filterItem);
            }
            else if (fi instanceof String && dynamicPromptValueContext != null)
            {
                DataProviderInterface dp = dynamicPromptValueContext.getDataProvider();
                // The id is looked up only when the context's provider is a DataProvider and an
                // information map url is set. Otherwise filterItem stays null, and null is still
                // added to allFilterList.
                if (dp instanceof DataProvider && this.infoMapUrl != null)
                {
                	filterItem = ((DataProvider)dynamicPromptValueContext.getDataProvider()).getFilterItemFromId(this.infoMapUrl, (String)fi);
                }
                allFilterList.add(filterItem);
            }
            if (null != filterItem)
            {
    	        List prompts = filterItem.getPrompts(_DIRECT_PROMPT_REFERENCE_SEARCH_FLAG);
    			Iterator iterator = prompts.iterator();
    			while( iterator.hasNext() ) 
                {
    				Prompt p = (Prompt)iterator.next();
    				dependentPrompts.add(p.getPromptDefinition());
    			}
            }
	    }		
	}
	
	// all search bits set except the two lowest
	public final static int _DIRECT_PROMPT_REFERENCE_SEARCH_FLAG;
	
    static {
		// Start from the low sixteen bits set (0xFFFF = 65535), then clear bit 1 (value 2) and bit
		// 0 (value 1), giving 0xFFFC = 65532. This is the flag set handed to FilterItem.getPrompts
		// when collecting prompts that a filter references.
		int searchFlags = 0xFFFF;
		searchFlags &= ~0x2;
		searchFlags &= ~0x1;
		_DIRECT_PROMPT_REFERENCE_SEARCH_FLAG = searchFlags;
    }

	public Object clone() throws CloneNotSupportedException
	{
	    // The fields are set on this first copy, but the method returns the result of a second
	    // super.clone() call. The caller gets that second object, not the one set here.
	    DataItemValueProvider clone = (DataItemValueProvider)super.clone();
	    clone.threshold = threshold;
	    clone.valueDataItem = valueDataItem;
	    clone.dataType = dataType;
	    return super.clone();
	}

    /* methods of ResourceReferencesInterface */

    /**
    * Returns a List of the DataItem and filters referenced by this,
    * limited to instances of the given type when one is given.
    */
    public java.util.List getReferencedResources(Class type,boolean recursive)
    {
        ArrayList list = new ArrayList(2);
        DataItem di = this.getDataItem();
        if (di != null)
        {
            // With a type given, only matching instances are returned. With a null type, the data
            // item and all filters are returned.
            if (null != type && type.isInstance(di)) list.add(di);
            else if (null == type) list.add(di);
        }

        List currentFilterList = this.getFilterList();
        if (currentFilterList != null && currentFilterList.size() > 0)
        {
            if (null != type) 
            {
                Iterator iterator = currentFilterList.iterator();
                while (iterator.hasNext())
                {
                    Object element = iterator.next();
                    if (type.isInstance(element)) list.add(element);
                }
            } 
            else if (null == type) list.addAll( currentFilterList );
        }
        return list;
    }

	public void consumeRelatedObjects(RelatedObjectListsHolder roHolder) throws SAXException {
	    super.consumeRelatedObjects(roHolder);
	    getLogger().debug("consumeRelObjects, processing filters.");
	    List filterIdList = roHolder.consumeObjects("FilterList");
	    if (!filterIdList.isEmpty()) {
		    PromptsReadingContext rc = roHolder
					.getReadingContext();
		    processFilterIdList(filterIdList, rc);
	    }		
	}
	
	/**
	 * With an outer reading context, each saved entry is a reference id that must resolve to a
	 * FilterItem, or reading fails. Without one, the raw string ids themselves become the filter
	 * list. Any earlier filter list is replaced either way.
	 */
	private void processFilterIdList(List filterIdList, PromptsReadingContext rc) {
		//	 if we have a reading context, then
	    // the filterIdList is actually a list of StringValue id's, which
	    // actually point to filter items in the outer saved DOM.
		// otherwise, the filterIdList holds StringValue ids whose values
		// are stored directly.
	    filterList = new ArrayList(filterIdList.size());	    
	    if (null != rc && null != rc.getReadingContext()) {
	        getLogger().debug("processFilterIdList(), handling reference id's from outer reading context.");

		    IntegratedReadingContext irc = rc.getReadingContext();
	        int cnt = filterIdList.size();
	        for (int i = 0; i < cnt; i++) {
	            String referenceId = (String) ((StringValue) filterIdList.get(i)).getValue();
	            getLogger().debug("Looking for this filter id in outer context:", referenceId);
	            Object out = irc.getObject(referenceId);
	            if (out == null || !(out instanceof FilterItem)) {
		            String msg = MessageFormat.format(RB.getStringResource("DataItemValueProvider.noFilterItem.txt.fmt"), new String[] {referenceId});
		            throw new IllegalStateException(msg);
	            }
	            filterList.add(out);
			}
	    } else {
	        getLogger().debug("processFilterIdList(), handling string id's.");
	        Iterator iter = filterIdList.iterator();
	        while (iter.hasNext()) {
	            StringValue element = (StringValue) iter.next();
		    filterList.add(element.getValue());
	        }
	    }
	}
    
    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        getLogger().debug("Running consumeAttributes().");
	    setThreshold(provider.consumeIntAttr("threshold", DEFAULT_THRESHOLD));
	    setValueDisplayed(provider.consumeBooleanAttr("valueDisplayed", false));
	    
	    	    
	    // The id and url are assigned to the fields directly rather than through the setters, so
	    // clearConnection is not called while reading.
	    this.dataItemId = provider.consumeAttr("dataItemId");
	    this.infoMapUrl = PersistHelper.parseSBIPUrl(provider.consumeAttr("infoMapUrl"));
	    
        // A referenceId attribute takes precedence over the id and url. It must resolve to a
        // DataItem in the reading context, or an IllegalStateException is thrown.
        String refId = provider.consumeAttr("referenceId");
        if (null != refId) {
            PromptsReadingContext rc = provider.getReadingContext();
            if (null != rc) {
			    Object obj = rc.getObject(refId);
			    
			    if (null == obj || !(obj instanceof DataItem)) {
		            String msg = MessageFormat.format(RB.getStringResource("DataItemValueProvider.noDataItem.txt.fmt"), new String[] {refId});
		            throw new IllegalStateException(msg);
			    }
			    this.setDataItem((DataItem) obj);
			    getLogger().debug("Found a DataItem for this id:", refId);
            } else {
                getLogger().warn(RB.getStringResource("DataItemValueProvider.noReadingContext.txt"));
            }
        }
        
        // A DataProvider is built only when no data item was resolved. It lets getDataItem look
        // the item up later from the id and url, and needs a USER_CONTEXT entry in the reading
        // options.
        if (null == this.valueDataItem) {
            // try to build a DataProvider from a user context in the reading options
            getLogger().debug("The valueDataItem is still null.");
            PromptsReadingContext rc = provider.getReadingContext();
            if (null != rc && null != rc.getOptionsMap()) {
                Map optionsMap = rc.getOptionsMap();
                UserContextInterface userContext = (UserContextInterface)optionsMap.get("USER_CONTEXT");
                if (null != userContext) {
                    getLogger().debug("Found a user context, so can make a DataProvider.");
    		        this.dataProvider = new DataProvider(userContext);
    		        ServerInterface server = (ServerInterface) rc.getServer();
    		        if (null != server) {
    		            this.dataProvider.setMetadataServer(server);
                        getLogger().debug("found a server from the reading context, set it on dataprovider");
    		            
    		        }
                }
            }
        }
    }

    protected void writeDefinition(Element element,
                                   PromptsWritingContext writingContext) throws BackingStoreException  {
    	super.writeDefinition(element, writingContext);
        getLogger().debug("Writing definition.");
	    XmlUtil.setIntAttr(element, "threshold", this.getThreshold(), DEFAULT_THRESHOLD);
	    XmlUtil.setBooleanAttr(element, "valueDisplayed", this.isValueDisplayed(), false);

	    
	    // Filters are written before the data item attributes. A null filter list writes no
	    // FilterList at all, while an empty list still passes a list along.
	    List list2 = getWritableFilterIds(writingContext);
	    if (list2 != null) {
		    writeRelatedObjects(list2, element, writingContext, "FilterList");
	    } 
	    
	    // reference the DataItem through the outer context, or write its id and url
        IntegratedWritingContext outer = writingContext.getOuterContext();
        DataItem di = null;
        // getDataItem signals an unknown id with IllegalStateException. It is converted here to
        // the BackingStoreException that this method declares.
        try {
        	di = this.getDataItem();
        } catch (IllegalStateException ie) {
        	String msg = MessageFormat.format(RB.getStringResource("DataItemValueProvider.invalidDataItemIDInDataSource.txt.fmt"), new String[] {this.getDataItemId()});
        	throw new BackingStoreException(msg);
        }
	    // With an outer context, only a reference id is written. Without one, the id and a url
	    // with the "URL::" prefix are written so the item can be found again by id, which is the
	    // web service and shared prompt case.
	    if (null != outer && null != di) {
	        String refId = outer.getReference(di);
	        if (null != refId) {
                getLogger().debug("Writing DataItem reference:", refId);
		    XmlUtil.setAttr(element, "referenceId", refId);
	        } else {
		        getLogger().error(RB.getStringResource("DataItemValueProvider.noRefID.txt"));
	        }
	    } else {
	        getLogger().debug("Writing dataItemId and infoMapUrl for web service and shared prompt cases."); 
	        if (null != di) {
	        	try {
		            getLogger().debug("Writing id and url for real DataItem.");
	        		XmlUtil.setAttr(element, "dataItemId", this.getDataItem().getID());
	        		if (null != di) {
	        			XmlUtil.setAttr(element, "infoMapUrl", new StringBuffer().append("URL::").append(DataProvider.getPathUrl(di)).toString());
	        		}
	        	
		        	// A metadata descriptor for the information map is registered only when a real
		        	// data item exists. The fallback that writes the stored fields adds none.
		        	createMetadataDescriptor(di, writingContext);
	        	} catch (InvalidIDException e) {
	        		getLogger().error(e.getMessage(), e);
	        	}
	        } else {
	            getLogger().debug("Writing local fields for id and url. dataItemId= ", this.dataItemId);
		        XmlUtil.setAttr(element, "dataItemId", this.dataItemId);
	            if (null != this.infoMapUrl) {
	                XmlUtil.setAttr(element, "infoMapUrl", new StringBuffer().append("URL::").append(this.infoMapUrl).toString());
	            }
	        }
	    }
    }
    
    protected final void createMetadataDescriptor(DataItem dataItem, PromptsWritingContext writingContext) {
    	try {
			String url = DataProvider.getPathUrl(dataItem);
			
			MetadataDescriptor md = PersistenceFactory.newMetadataDescriptor(this.getLoggerFactory());
			Map info = new HashMap();
			info.put("SBIP_URL", url);
			md.setAdditionalInfo(info);
			md.setType("INFORMATION_MAP");
			writingContext.addMetadataDescriptor(md);
    	} catch (IllegalStateException e) {
    		getLogger().warn(RB.getStringResource("DataItemValueProvider.noDescriptor.txt"), null, e);
    		
    	}
    }
    
    private List getWritableFilterIds(PromptsWritingContext writingContext) throws BackingStoreException {
	    if (filterList == null) return null;
	    int count = filterList.size();
	    List idList = new ArrayList(count);
	    for (int i = 0; i < count; i++) {
		    StringValue value = new StringValue();
	        Object obj = filterList.get(i);
		    // String ids are written as they are. Other entries need an outer context reference,
		    // or else must be FilterItems that can be found in the data item's information map;
		    // entries that are neither are silently dropped.
		    if (obj instanceof String) {
		        value.setValue(obj);
		        idList.add(value);
		    } else {
		    
		        IntegratedWritingContext outer = writingContext.getOuterContext();
		        if (null != outer) {
		            String refId = outer.getReference(obj);
		            if (null != refId) {
                        getLogger().debug( "Writing FilterItem reference:", refId);
		        	    value.setValue(refId);
		        	    idList.add(value);
		            } else {
		                getLogger().error(RB.getStringResource("DataItemValueProvider.noRefID.txt"));
		            }
		        } else {
				    // without an outer context, a filter item is written by id only
				    // if it can be found in the data item's information map
			        if (obj instanceof FilterItem) {
			            try {
			            	FilterItem fi = (FilterItem) obj;
				            // getDataItem resolves the item first if needed; with no item, the
				            // filter is not written.
				            BusinessModel busModel = null == this.getDataItem() ? null : this.valueDataItem.getBusinessModel();
				            if (busModel instanceof InformationMap && null != DataProvider.getFilterItemFromId((InformationMap)busModel, fi.getID())) {
				            	value.setValue(fi.getID());
				            	idList.add(value);
				            }
			            	
			            } catch (InvalidIDException ie) {
		            		getLogger().error(RB.getStringResource("DataItemValueProvider.noRefID.txt"));

			            } catch (ServerConnectionException e) {
			            	e.printStackTrace();
			            }
			        } 
		        }
		    }
	    }
	    return idList;
    }
	
	public void replace(Object referencedObject, Object replacementObject) {
	    // The replacement is made only when the exact same object is referenced, compared by
	    // identity rather than equality. The data item's lazy lookup may run as part of this
	    // check.
	    if (null != this.getDataItem() && this.getDataItem() == referencedObject) {
	        this.setDataItem((DataItem)replacementObject);
	    }
	}

	/**
	 * @return Returns the dataProvider.
	 */
	protected final DataProvider getDataProvider()
	{
		return this.dataProvider;
	}

	/**
	 * @param dataProvider The dataProvider to set.
	 */
	protected final void setDataProvider(DataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
	}
}
