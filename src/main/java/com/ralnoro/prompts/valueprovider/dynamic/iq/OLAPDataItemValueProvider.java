/*
 * Supplies prompt values for an OLAP business data item, either as a metadata tree rooted at a
 * level or as flat lists of ValueItems whose PARENT attribute holds a path split from each
 * member's unique name. getValues picks a metadata source in a fixed order: the user-set one, then
 * the prompt view's, then the dynamic context's, then a fresh one from the business model that it
 * releases itself. It then builds a tree or calls getValuesAsList, which goes to one of three
 * paths: a child-member lookup, an MDX text search, or a plain member listing. Text searches
 * become MDX FILTER queries using PRXMATCH, FIND or an upper-cased comparison, and are run through
 * an OLAPDataSet. Their tuples are cached with the criteria, so paging through the same search
 * reuses them until reset or the no-criteria path clears the cache. isValid checks a unique member
 * name against the item's hierarchy or level, and clearConnection releases metadata that the tree
 * path fetched.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DoubleType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.MemberValueValidatorInterface;
import com.ralnoro.prompts.OLAPPromptViewInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DataProviderUtil;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PerformanceTuning;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.storage.olap.tree.LevelNode;
import com.ralnoro.storage.olap.tree.MetadataEntityTreeNode;
import com.ralnoro.storage.olap.tree.MetadataTreeModel;
import com.ralnoro.storage.valueprovider.OLAPSearchCriteria;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderUtil;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.Util;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;

import javax.swing.tree.TreeModel;

import org.w3c.dom.Element;

/**
 * A class for OLAP Items
 * 
 */
public class OLAPDataItemValueProvider extends DataItemValueProvider implements MemberValueValidatorInterface {

	private static final long serialVersionUID = -1797295015981586441L;

	/**
	 * Node kind passed to every LevelNode built by getValuesAsTree; the constructor sets it to
	 * MEMBER_TREE and clone copies it, but as a transient field Java serialization restores it as
	 * 0.
	 */
	private transient int valueType;

    /**
     * Deepest level index listed by getMembers: -1 (the default, also written to and read from
     * XML) lists only the direct members, while n >= 0 lists levels 0 through n of the hierarchy.
     */
    private int descendentLevel;

    /**
     * Tuples fetched by the last _executeQuery, kept so that later pages of an unchanged search
     * can be served by getList without re-running the MDX.
     */
    private TupleInterface[] tupleArray;

    /**
     * Total tuple count of the last search's column axis; -1 after clearPreviousQueryResults marks
     * that no search result is held.
     */
    private int searchTupleCount;

    /**
     * Criteria of the last text search, compared by isSameQuery to decide whether tupleArray can
     * be reused.
     */
    private SearchCriteria lastSearchCriteria;
    
	/**
	 * Metadata fetched from the business model by getValuesAsTree; it is held here, not released
	 * after the call, and clearConnection releases it.
	 */
	private MetadataInterface _metadata;

	/**
	 * Caller-supplied metadata that takes precedence over every other source in getValues;
	 * clearConnection only drops the reference and never releases it.
	 */
	private MetadataInterface _userMetadata;

    
    /**
     * Create an OLAPDataItemValueProvider
     *
     */
    public OLAPDataItemValueProvider() {
        // Delegates with a null data item, so the defaults below are set the same way by both
        // constructors.
        this(null);
    }

    /**
     * Create an OLAPDataItemValueProvider with the given DataItem
     * @param dataItem The DataItem the values are returned for
     */
    public OLAPDataItemValueProvider(DataItem dataItem) {
        super();
        setDataItem(dataItem);
        // Defaults: member-tree nodes, the OLAP list threshold, descendentLevel -1 (direct members
        // only) and no cached search.
        valueType = MetadataEntityTreeNode.MEMBER_TREE;
        setThreshold(DataProviderUtil.DEFAULT_OLAP_THRESHOLD);
        setDescendentLevel(-1);
        lastSearchCriteria = null;
    }

	/**
	 * Set before getValues to override prompt view and context metadata; it stays in use until
	 * clearConnection clears it.
	 */
	public void setUserMetadata(MetadataInterface metadata) {
		_userMetadata = metadata;
	}

    /**
     * Locale and context are ignored; the answer depends only on the data item's type, so measures
     * report false.
     */
    public boolean isSearchable(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
        throws ValueProviderException {
        return isSearchable();
    }

    /**
	 * Get the VP definition element name
	 * 
	 * @return the definition element name for this object
	 */
    public String getDefinitionElementName() {
        return "OLAPDataItemValueProvider";
    }

    
    /**
	 * Gets the metadata from the context, or else from its data provider.
     */
	private MetadataInterface getMetadataFromDynamicPromptValue(
			DynamicPromptValueContextInterface dynamicPromptValueContext)   throws IQueryServicesException {
		
		MetadataInterface metadata = null;
		
		// Only a DynamicPromptValueContext carries metadata directly; other context types go
		// straight to the data provider below.
		if(dynamicPromptValueContext != null && dynamicPromptValueContext instanceof DynamicPromptValueContext)
			metadata = ((DynamicPromptValueContext)dynamicPromptValueContext).getMetadata(); 
		
		// Fallback to the data provider's OLAP metadata for this item's business model; callers
		// treat this metadata as not owned and do not release it.
		if(dynamicPromptValueContext != null && metadata == null)
		{
			// fetch metadata from DP
			DataProvider dp = (DataProvider) dynamicPromptValueContext.getDataProvider();
			if(dp != null)
				metadata = dp.getOLAPMetadataFromIQ(getDataItem().getBusinessModel());
		}
		
		return metadata;		
    }

	private MetadataInterface getMetadataFromPromptView( 
			PromptViewInterface promptView) {
		
		MetadataInterface metadata = null;
		
		// Only OLAP prompt views carry metadata; any other view, or null, yields null so the
		// caller tries the next source.
		if(promptView != null && promptView instanceof OLAPPromptViewInterface)
			metadata = ((OLAPPromptViewInterface)promptView).getMetadata(); 
		
		return metadata;
    }

	/**
	 * Returns fresh metadata from the business model, which the caller owns and must pass to
	 * releaseMetadataFromIQ; null when the data item is null.
	 */
	private MetadataInterface getMetadataFromDataItem(DataItem di) throws IQueryServicesException {
		// obtain metadata from IQ 
		MetadataInterface metadata = null;
		if (di != null)
		{
			metadata = BusinessQueryOLAPUtil.getMetadataInterface(di.getBusinessModel());
		}
		return metadata;
    }
	
	/**
	 * Null-safe so the finally blocks can call it even if fetching the metadata failed.
	 */
	private void releaseMetadataFromIQ(MetadataInterface metadata)
	{
		if( metadata != null )
			BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
	}

	
	/**
	 * Closing drops the user metadata and releases metadata held from tree building.
	 */
	public void close() {
		clearConnection();
    }

	/**
	 * Returns true only when the member exists, its unique name matches case-insensitively, and
	 * its level or hierarchy is the one this data item stands for; lookup failures other than "no
	 * member" become ValueProviderException.
	 */
	public boolean isValid(String memberName, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException
    {
        boolean isValid = false;
		boolean iqCreatedMetadata = false;
		MetadataInterface metadata = null;
		
        // A null name skips the lookup entirely and returns false after the debug log.
        if (memberName != null) 
		{
            try 
			{
				metadata = getMetadataFromDynamicPromptValue(dynamicPromptValueContext);

				// The flag marks metadata this method fetched itself, so the finally block
				// releases only that and never context-owned metadata.
				if( metadata == null )
				{ 
					// fetch metadata from IQServices
					metadata = getMetadataFromDataItem(getDataItem());
					iqCreatedMetadata = true;
				}
		
                String cubeName = getCubeName();

                // The same Filter is reused for the member, hierarchy and level lookups, so each
                // later use calls reset and sets the cube name again before adding its own key.
                Filter f = new Filter();
                f.setCubeName(cubeName);
                f.setUniqueMemberName(memberName);
                
                MemberInterface member = null;
                
                try 
				{
                    // At most one member is requested and the first is taken; an OLAPException
                    // here is read as "no such member" and gives false rather than an error.
                    member = metadata.getMembers(f, 0, 1)[0];
                } catch(OLAPException oe) 
				{
                    // no member matches
                    return isValid;
                }
                
                // The lookup may match loosely, so the returned unique name must equal the
                // requested one ignoring case, for example "[Geo].[East]" against "[GEO].[EAST]".
                if (memberName.equalsIgnoreCase(member.getUniqueName())) 
				{
                    // looks good, but we need to check the hierarchy
                    ExpressionInterface exp = getDataItem().getExpression();
                    // A resource-based item has no hierarchy object of its own, so its hierarchy
                    // name is resolved through the business model before the comparison.
                    if (exp instanceof ResourceAwareStringExpression) 
					{
                        String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(getDataItem().getBusinessModel(), getDataItem());
                        f.reset();
                        f.setCubeName(cubeName);
                        f.setUniqueHierarchyName(hierarchyName);
                        HierarchyInterface hierarchy = metadata.getHierarchy(f);
                        // The member's level's hierarchy must be the same object-equal hierarchy
                        // the metadata returns for this item.
                        if (member.getLevel().getHierarchy().equals(hierarchy)) {
                            isValid = true;
                        }
                    } else if ((exp instanceof Hierarchy)
                            && (exp instanceof OlapItem))
					{
                        f.reset();
                        f.setCubeName(cubeName);
                        f.setUniqueHierarchyName(((Hierarchy) exp).getHierarchyUniqueName());
                        HierarchyInterface hierarchy = metadata.getHierarchy(f);
                        if (member.getLevel().getHierarchy().equals(hierarchy)) {
                            isValid = true;
                        }
                    }
                    
                    // This check is separate from the hierarchy checks above, so a Level
                    // expression is accepted when the member sits on exactly that level.
                    if (exp instanceof Level) {
                        // Since this unique name already exists, we only need
                        // to check that the level is correct for this data item.
                        f.reset();
                        f.setCubeName(cubeName);
                        f.setUniqueLevelName(((OlapItem) exp).getUniqueName());
                        LevelInterface level = metadata.getLevel(f);
                        if (member.getLevel().equals(level)) {
                            isValid = true;
                        }
                    }
                }
                
            } catch (IQueryServicesException se) 
			{
				LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(se.getMessage());
				throw new ValueProviderException(se, se.getMessage());

			} catch (OLAPException se) 
			{
	            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(se.getMessage());
				throw new ValueProviderException(se, se.getMessage());

			} finally
			{
				// Runs on every exit, including the early return for no match and the rethrown
				// errors.
				if( iqCreatedMetadata && metadata != null )
					releaseMetadataFromIQ(metadata);
			}
        }
        
        LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug("isValid:memberName="+memberName);

        return isValid;
    }

    /**
     * Treats two searches as the same query when Util.equal says so, or when both are non-null
     * with the same operator and text, so differences in any other criteria field do not force a
     * new MDX run.
     */
    private boolean isSameQuery(SearchCriteria sc) {
        
        boolean isSameSearchCriteria = false;
        
        if (Util.equal(lastSearchCriteria, sc)) {
            isSameSearchCriteria = true;
        } else if ((lastSearchCriteria != null) && (sc != null)
                && (lastSearchCriteria.getOperator().equals(sc.getOperator()))
                && (Util.equal(lastSearchCriteria.getTextToMatch(), sc.getTextToMatch())))
		{
            isSameSearchCriteria = true;
        }
        
        return isSameSearchCriteria;
    }
    
	/**
	 * Throws instead of guessing when no data item is set; otherwise the derived type is cached in
	 * dataType and reused by later calls.
	 */
	public DataTypeInterface getDataType() throws ValueProviderException {

        // The data item may not be set yet
		if(getDataItem() == null )
		{
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(RB.getStringResource("OLAPDataItemValueProvider.ValueDataItemNotSetError.txt"));
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.ValueDataItemNotSetError.txt"));
        }
        if (dataType == null) {
            dataType = convertExpressionTypeToDataType(getDataItem()); 
        }
        return dataType;
    }

	/**
	 * The context plays no part; the type comes only from the data item.
	 */
	public DataTypeInterface getDataType(DynamicPromptValueContextInterface dynamicContext)
		throws ValueProviderException

	{
        return getDataType();
    }

    /**
     * Measures map to DoubleType and every other structure, such as levels and hierarchies, maps
     * to StringType.
     */
    private DataTypeInterface convertExpressionTypeToDataType(DataItem dataItem) {
        
        StructureOfDataItem expType = dataItem.getStructure();

        DataTypeInterface dt = null;
        
        dt = (expType.equals(StructureOfDataItem.STRUCTURE_MEASURE)) ? DoubleType.DEFAULT_INSTANCE
                : StringType.DEFAULT_INSTANCE;
                
        return dt;
    }

	/**
	 * Only string-typed items can be text-searched, so a measure item (DoubleType) reports false.
	 */
	public boolean isSearchable() throws ValueProviderException {
        
        boolean isSearchable = getDataType() instanceof StringType;
        
        LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug("isSerchable="+isSearchable);

        return isSearchable;
    }

    
    /**
      Function to set the level till which a flat list of Members must be returned
      @param levelDepth an integer indicating the level depth at which Members must be
      retrieved.
      */
    public void setDescendentLevel(int levelDepth) {
        // Negative values keep the flat list to the direct members; a value such as 2 makes
        // getMembers walk levels 0, 1 and 2.
        descendentLevel = levelDepth;
    }

    public int getDescendentLevel() {
        return descendentLevel;
    }

	/**
	 * Counting is not implemented; it always returns 0 after a debug log.
	 */
	public int count() {
        LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug("Count is Not Supported yet");
        return 0;
    }

    // Gets the values for the data item, using the prompt view's metadata when it has one
	protected Object getValues(Locale locale, PromptViewInterface promptView, 
                               DynamicPromptValueContextInterface dynamicPromptValueContext,
                               ValueType returnType, SearchCriteria searchCriteria, int index, int count)
	throws ValueProviderException
	{
        // Get the dataItem for this Provider, if not available create it.
        if (getDataItem() == null && dynamicPromptValueContext != null) {
			try {
				// When the data item is not yet resolved, it is looked up on the data provider by
				// info map URL and item id; other provider types leave it null and the call fails
				// below.
				DataProviderInterface dp =  dynamicPromptValueContext.getDataProvider();
                
                if (dp != null && dp instanceof DataProvider) {
					setDataItem(((DataProvider) dp).getDataItemFromId(
							getInfoMapUrl(), getDataItemId()));
                }
			} catch (ServerConnectionException se) {
				throw new ValueProviderException(se,se.getMessage());
			}
        }
        
        // Returns an empty list while any prompt this view depends on has no value, before the
        // data item or metadata is touched.
        if (promptView != null && !dynamicPromptValueContext.isValueSetForAllDependentPromptViews(promptView)) {
            return Collections.EMPTY_LIST;
        }

        if (getDataItem() != null) {
            // compute the threshold to use for the list
			calculateThreshold(dynamicPromptValueContext);
            
			// Only metadata fetched from the business model inside this call is released in the
			// finally block; user, view and context metadata are left to their owners.
			MetadataInterface metadata = null;
			
			boolean iqCreatedMetadata = false;
			
			try 
			{
				// IQServices metadata object set by user has precedence over others
				if( _userMetadata != null )
					metadata = _userMetadata;

				// metadata from promptview is next to have precedence
				if (promptView != null && metadata == null)
					metadata = getMetadataFromPromptView(promptView);
				
				// metadata from DP is next to have precedence
				if (dynamicPromptValueContext != null && metadata == null)
					metadata = getMetadataFromDynamicPromptValue(dynamicPromptValueContext);
				
                // Stays null when no tree is asked for, or when getValuesAsTree finds no matching
                // hierarchy or level, so the list path below runs in either case.
                Object returnObject = null;
                
                // TREETHENLIST tries the tree first and falls back to a list only if no tree could
                // be built.
                if (returnType == ValueType.TREE
					|| returnType == ValueType.TREETHENLIST)
                {
					returnObject = getValuesAsTree(metadata);
                }
                
                // If the previous operation didn't return a value, or if the LIST returnType is explicitly set
                // then try to get a list of values.
                if (returnObject == null || returnType == ValueType.LIST) {
					// A missing metadata source is filled from the business model here and flagged
					// so that it is released after the list is built.
					if (metadata == null) {
						// fetch metadata from IQServices
						metadata = getMetadataFromDataItem(getDataItem());
						iqCreatedMetadata = true;
					}
					// For LIST the list replaces any tree built above, but TREE and TREETHENLIST
					// never produce a tree together with LIST.
					returnObject = getValuesAsList(metadata, searchCriteria, index, count);
				}
                return returnObject;
				
            } catch (IQueryServicesException ie) 
			{
				throw new ValueProviderException(ie, ie.getMessage());
			} finally
			{
				if( iqCreatedMetadata && metadata != null )
					releaseMetadataFromIQ(metadata);
			}
				
        } else {
			// the operation has no dataItem set
			getLogger().error(RB.getStringResource("OLAPDataItemValueProvider.ValueDataItemNotSetError.txt"));
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.ValueDataItemNotSetError.txt"));
        }
    }
    
    /**
	 * Retrieve DataProvider threshold map and calculate threshold to use for
	 * this VP.
     * @param dyp 
     */
	private void calculateThreshold(DynamicPromptValueContextInterface dyp) {

        // Starts from this provider's own threshold, which the data provider's value replaces when
        // its threshold map has an OLAP list entry.
        int userThreshold = getThreshold();
		
        if (dyp != null) {
			DataProviderInterface dp = dyp.getDataProvider(); 

        	if(dp instanceof DataProvider) {
				Map thresholdMap = ((DataProvider) dp).getThresholdMap();

        		// the dataprovider threshold, when present, replaces this value provider's threshold
                if (thresholdMap.containsKey(DataProviderUtil.OLAP_LIST_THRESHOLD)) {
            		// The map value must be an Integer; any other type fails with a
            		// ClassCastException.
            		userThreshold = ((Integer) thresholdMap.get(DataProviderUtil.OLAP_LIST_THRESHOLD)).intValue();
                    getLogger().debug("Using dataprovider threshold:", String.valueOf(userThreshold));
				}
			}
		}

        // The result is stored, so a data provider override stays in effect for later calls even
        // with a different context.
        setThreshold(userThreshold);
	}

	protected void clearConnection()
	{
		// Only the reference to user metadata is dropped, because its owner releases it.
		_userMetadata = null;
		
		// Releases metadata that getValuesAsTree fetched itself, then clears the field so a second
		// close does nothing.
		if( _metadata != null )
		{
			releaseMetadataFromIQ(_metadata);
		}
		_metadata = null;
	}
	
	
    /**
     * Gets the values without a prompt view.
     */
	protected Object getValues(Locale locale,
                               DynamicPromptValueContextInterface dynamicPromptValueContext,
                               ValueType returnType, SearchCriteria searchCriteria,
                               int index, int count)
	throws ValueProviderException
	{
        // Same lookup with no prompt view, so the dependent-prompt check and the prompt view
        // metadata source are skipped.
        return getValues(locale, null, dynamicPromptValueContext, returnType, searchCriteria, index, count);
    }
    
    private TreeModel getValuesAsTree(MetadataInterface metadata) throws ValueProviderException
    {
        // Tree values exist only for OLAP structures; other items get an unchecked
        // UnsupportedOperationException, which is not wrapped in ValueProviderException.
        if (!getDataItem().getStructure().isOLAP()) {
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error("OLAPDataItemValueProvider.UnsupportedOperationError.txt");
            throw new UnsupportedOperationException(RB.getStringResource("OLAPDataItemValueProvider.UnsupportedOperationError.txt"));
        }
        
        MetadataEntityTreeNode me = null;
        
        MetadataTreeModel model = null;
        
		try 
		{
			if( metadata == null )
			{
				metadata = getMetadataFromDataItem(getDataItem());
				// Fetched metadata is kept in _metadata instead of being released here;
				// clearConnection releases it later.
				_metadata = metadata;
			}
	            
            String cubeName = getCubeName();

            ExpressionInterface exp = getDataItem().getExpression();
            
            Filter f = new Filter();
            f.setCubeName(cubeName);
            
            // when this item is a hierarchy
            if (exp instanceof OMAHierarchy) {
				f.setUniqueHierarchyName(((OMAHierarchy) exp).getHierarchyUniqueName());
                HierarchyInterface hier = metadata.getHierarchy(f);
                LevelInterface[] levels = hier.getLevels();
                if( levels != null && levels.length > 0 )
                {
               		// An empty level array leaves model null, so getValues falls back to a list.
               		me = new LevelNode(levels[0], valueType);
                	model = new MetadataTreeModel(me);
                }
            } 
            
            // when this item is a level
            if (exp instanceof Level) {
                f.setUniqueLevelName(((OlapItem) exp).getUniqueName());
                LevelInterface level = metadata.getLevel(f);
           		me = new LevelNode(level, valueType);
            	model = new MetadataTreeModel(me);
            }
            
            // when this item is a Resource
            else if (exp instanceof ResourceAwareStringExpression) {
                String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(getDataItem().getBusinessModel(), getDataItem());
                 
                f.setUniqueHierarchyName(hierarchyName);
                HierarchyInterface hier = metadata.getHierarchy(f);
                LevelInterface[] levels = hier.getLevels();
                if( levels != null && levels.length > 0 )
                {
					LevelInterface level = levels[0]; // get the top most level
	           			me = new LevelNode(level, valueType);
		           		model = new MetadataTreeModel(me);
                }
        	}
			// Null when the expression matched none of the three kinds; getValues then builds a
			// list instead.
			return model;

		}catch(OLAPException e)
		{
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(e.getMessage());
			throw new ValueProviderException(e, e.getMessage());
			
		}catch(MetadataException e)
		{
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(e.getMessage());
			throw new ValueProviderException(e, e.getMessage());
			
		}catch (IQueryServicesException e) {
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(e.getMessage());
			throw new ValueProviderException(e, e.getMessage());
		}
	}

    /**
     * Marks the search cache as empty: no criteria, no tuples and a count of -1, so the next
     * search always runs its query.
     */
    private void clearPreviousQueryResults() {
        lastSearchCriteria = null;
        tupleArray = null;
        searchTupleCount = -1;
    }
    
    /**
     * This method reset this value provider. It clear the cached query result, which ensures
     * that the next query on the value provider is "new".
     */
    public void reset()
    {
         // Callers use this to force the next search to re-run its MDX even when the criteria look
         // unchanged.
         clearPreviousQueryResults();
    }
    
	/**
	 * Chooses one of three paths: an OLAPSearchCriteria lists a member's children, other criteria
	 * run or reuse a text search, and null criteria list members and clear the search cache.
	 */
	protected Collection getValuesAsList(MetadataInterface metadata, SearchCriteria searchCriteria, int index,
			int count) throws ValueProviderException {
        Collection values = Collections.EMPTY_LIST;

        // The cast through Object lets the instanceof test compile whatever the declared relation
        // between the two criteria types is.
        if ((searchCriteria != null) && ((Object) searchCriteria instanceof OLAPSearchCriteria)) {

            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug("Member Search Criteria specified");

            // Search member names
            String memberName = ((OLAPSearchCriteria) (Object) searchCriteria).getUniqueMemberName();

            // A member search with no unique member name returns the shared empty list.
            if (memberName != null) {
				values = getMemberSearchValues(metadata, memberName, index, count);
            }
        }

        else if (searchCriteria != null) {
            // Case-sensitive searches are rejected before any cache lookup or query building.
            verifySearchCriteria(searchCriteria);
            // reuse the cached tuples when the search has not changed
            if (isSameQuery(searchCriteria)) {
                try 
                {
                    // Stored again so that isSameQuery compares against the newest equivalent
                    // criteria object.
                    lastSearchCriteria = searchCriteria;
                    // Reuse is tried while no count is known (-1) or the index is inside the
                    // result; an index at or past the count returns the empty list, signalling the
                    // end of the data.
                    if( (searchTupleCount < 0) || index < searchTupleCount )
                    {
                        // getList returns null when the requested window is not inside the cached
                        // tuples, and control then falls through to a fresh query.
                        Collection c = (tupleArray == null) ? null : getList(tupleArray, index, count);
                        if (c != null)
                            return c;
                        // else we will have to re-query
                    }
                    else
                    {
                        // the index is beyond what we have, so simply
                        // return an empty collection indicating there
                        // are no more
                        return values;
                    }
                } catch (OLAPException ve) {
                    throw new ValueProviderException(ve,ve.getLocalizedMessage());
                }
            }

            // Recorded before the query runs, so a failed query still leaves these criteria as the
            // last ones.
            lastSearchCriteria = searchCriteria;

            // build the search query
            String searchQuery = buildSearchQuery(searchCriteria);
            
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug("SearchQuery= "+searchQuery);

			// Runs the MDX and refreshes tupleArray and searchTupleCount for later pages.
			values = _executeQuery(metadata, searchQuery, index, count);

        } else {
            // no search criteria asked - get a list of values
            clearPreviousQueryResults(); // ensure the next search is "new"
			// A plain listing ignores the search cache, and the cache was just cleared so the next
			// search starts fresh.
			values = getListValues(metadata, index, count);
        }
        
        return values;
    }

	/**
	 * Lists the direct children of the member with the given unique name; index and count are not
	 * applied, so every child is returned.
	 */
	private Collection getMemberSearchValues(MetadataInterface metadata, String memberName, int index, int count)
			throws ValueProviderException {
        Collection values = new ArrayList(32);

		try 
		{
            String cubeName = getCubeName();

            Filter f = new Filter();
            f.setCubeName(cubeName);
            
                f.setUniqueMemberName(memberName);
            // Only the first match is used; its children become the values.
            MemberInterface[] members = metadata.getMembers(f, 0, 1);
                MemberInterface[] mem = members[0].getChildren();
                
                if (mem != null && mem.length > 0) 
                {
                    // Generate a list of Values
                    ValueItem vi = null;
                    Object path = null;
                    for (int i = 0; i < mem.length; i++) {
                        vi = new ValueItem(mem[i].getName(), mem[i].getUniqueName());
                        
                        // Set the parent information - path for OLAP data
                        path = ValueProviderUtil.splitOLAPName(mem[i].getUniqueName());
                        // The parent path is derived from each child's unique name by
                        // ValueProviderUtil.splitOLAPName.
                        vi.setAttribute(ValueItem.PARENT, path);
                        
                        values.add(vi);
                    }
                }
                
		} catch (OLAPException e) 
		{
            // OLAP errors are only logged, so the caller gets the values gathered so far, possibly
            // none, instead of an exception.
            String msg = e.getMessage();
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(msg);
		}
        
        return values;
    }

	/**
	 * Builds the flat member list for the three expression kinds; both resource-based and
	 * hierarchy items go through the filter-based getMembers, while levels use the level-array
	 * overload.
	 */
	private Collection getListValues(MetadataInterface metadata, int index, int count) throws ValueProviderException {

		Collection values = new Vector();

        try 
		{
            String cubeName = getCubeName();

            // Get the dataItem expression
            ExpressionInterface exp = getDataItem().getExpression();
                
            Filter f = new Filter();
            f.setCubeName(cubeName);
            
            // Resource-based and hierarchy items both list members by hierarchy name, which
            // getMembers expands to levels when descendentLevel is set.
            if (exp instanceof ResourceAwareStringExpression) {
                String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(getDataItem().getBusinessModel(), getDataItem());
                f.setUniqueHierarchyName(hierarchyName);
				getMembers(metadata, f, values, index, count);
            } else if ((exp instanceof Hierarchy)
                    && (exp instanceof OlapItem)) {
                f.setUniqueHierarchyName(((Hierarchy) exp).getHierarchyUniqueName());
				getMembers(metadata, f, values, index, count);
            }

            // If the item is a level, get all the members of that level
            if (exp instanceof Level) {
                f.setUniqueLevelName(((OlapItem) exp).getUniqueName());
                // The level lookup can return several levels, but getMembers reads only as many of
                // them as descendentLevel allows, starting from the first.
                LevelInterface[] levels = metadata.getLevels(f);
				getMembers(levels, values, index, count);
            }
            
            return values;

		} catch (OLAPException e) {
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(e.getMessage());
			throw new ValueProviderException(e, e.getMessage());
			
		} catch (MetadataException e) {
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(e.getMessage());
			throw new ValueProviderException(e, e.getMessage());
		}

	}
	
	/**
	 * With descendentLevel < 0 the metadata returns one page of members for the filter; otherwise
	 * the filter's hierarchy is expanded level by level.
	 */
	private void getMembers(MetadataInterface metadata, Filter filter, Collection values, int index, int count)
		throws OLAPException
	{
		// There is only one level from which to get the members. If there is specified a descendentlevel>0,
		// we need to find that level from the hierarchy
		if( descendentLevel < 0 )
		{
			// just get the top level desired.
			MemberInterface[] members = metadata.getMembers(filter, index, count);
			// A null or empty member array adds nothing and does not count as an error.
			if( members != null && members.length > 0)
			{
				ValueItem vi = null;
				Object path = null;
				for (int i = 0; i < members.length; i++) {
					vi = new ValueItem(members[i].getName(), members[i].getUniqueName());
					// Set the parent information - path for OLAP data
					path = ValueProviderUtil.splitOLAPName(members[i].getUniqueName());
					vi.setAttribute(ValueItem.PARENT, path);
					
					values.add(vi);
				}
			}
		}else
		{
			// get all levels from the hierarchy
			LevelInterface[] levels = metadata.getHierarchy(filter).getLevels();
			// The hierarchy's levels are listed from the top down to descendentLevel.
			getMembers(levels, values, index, count);
		}
	}
	
	/**
	 * Appends members from levels[0] up to levels[descendentLevel], stopping at the end of the
	 * array; a null or empty array adds nothing.
	 */
	private void getMembers(LevelInterface[] levels, Collection values, int index, int count)
		throws OLAPException
	{
		if( levels == null || levels.length < 1)
			return;
		
		int level = 0;

		// Math.max makes a negative descendentLevel read level 0 only; for example descendentLevel
		// 1 with three levels reads levels 0 and 1, and with one level reads only level 0.
		while( level < levels.length && level <= Math.max(descendentLevel, 0) )
		{
			// Each level is paged with the same index and count, so several levels can add up to
			// count members each.
			MemberInterface[] members = levels[level].getMembers(index, count);
			if ( members != null && members.length > 0)
			{
				for( int j = 0; j < members.length; j++)
				{
					ValueItem vi = new ValueItem(members[j].getName(), members[j].getUniqueName());
					// Set the parent information - path for OLAP data
                        Object path = ValueProviderUtil.splitOLAPName(members[j].getUniqueName());
                    vi.setAttribute(ValueItem.PARENT, path);
                    
                    values.add(vi);
				}
			}
			
			// increment to the next level
			level++;
		}
	}
	
	
    /**
     * Figures out the cubeName from the DataItem's BusinessModel
     */
	private String getCubeName() throws ValueProviderException {
        // Scans every data source of the business model; the cube name is needed by every Filter
        // and by the FROM clause of each MDX query.
        BusinessModel bm = getDataItem().getBusinessModel();
        
        List dataSourceList;
        
        String cubeName = null;
        
        try {
	       dataSourceList = bm.getObjects(true, DataSource.class);
          Iterator iter = dataSourceList.iterator();
          
            while (iter.hasNext()) {
                // the last OLAP cube data source gives the cube name
    			DataSource ds = (DataSource) iter.next();
                // Each OLAP cube source overwrites the previous name, so the last one in list
                // order wins.
                if (ds.getStructure().isOLAP() && ds instanceof DataSourceCube) {
                    cubeName = ((DataSourceCube) ds).getCube().getCubeName();
                }
            }

        }catch(MetadataException me)
		{
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug(me.getMessage());
			// The metadata error is logged only at debug level and replaced with a localized
			// query-failed message.
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.QueryFailedError.txt"));
			
        }
        
        LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).debug("CubeName="+cubeName);
        
        // Null when the model has no OLAP cube data source.
        return cubeName;
    }
    

    /**
     *  Simple clone method.  This just clones this object.
     */
	public Object clone() throws CloneNotSupportedException {

    	// The business query and data item are set on the copy explicitly; valueType is copied by
    	// hand because it is transient.
    	OLAPDataItemValueProvider clone = (OLAPDataItemValueProvider) super.clone();
        clone.businessQuery = businessQuery;

        clone.setDataItem(getDataItem());

        clone.valueType = valueType;
        
        return clone;
    }

    /**
      Utility function to check for an empty string. Return true for a null string pointer too.
      @param s The String to check for emptyness
      @return True if the string is empty; else False
     */
    protected static boolean isEmpty(String s) {
        // Treats null and zero-length strings alike; whitespace counts as content.
        return (s == null || s.length() == 0);
    }

    /**
      Protected method to verify the search criteria, and throw a ValueProviderException
      if it asks for a case sensitive search.
     */
    protected void verifySearchCriteria(SearchCriteria searchCriteria)
        throws IllegalArgumentException, ValueProviderException {

        // Only the case-sensitive flag is checked; OLAP searches here are built case-insensitive,
        // with the 'i' flag, FIND's 'i' argument or UPCASE.
        if (searchCriteria.isCaseSensitiveSearch()) {
            // Case sensitive search is not supported
            String msg = "Case sensitive search is not supported for OLAP";
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(msg);
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.CaseSensitiveSearchNotSupportedError.txt"));
        }
    }

    /**
      Internal method to build the search query.
      @param searchCriteria The searchCriteria of the Search
      @return The MDX search query, or null if the operator is not supported
      */
    protected String buildSearchQuery(SearchCriteria searchCriteria) throws ValueProviderException {
        // Null criteria give an empty string rather than a query.
        if (searchCriteria == null) {
            return "";
        }

        SearchCriteria odSearchCriteria = searchCriteria;
        String searchFilterMDX = null;        

        Object operator = odSearchCriteria.getOperator();        
        // CONTAINS and NOT_CONTAINS share this branch; the negation is applied inside
        // _buildContainsSearchQuery.
        if (_isContainsSearch(odSearchCriteria)) {
            String textToMatch = odSearchCriteria.getTextToMatch();
            
            // a contains search with empty text is run as a starts-with search
           if(textToMatch == null || textToMatch.length() == 0) {
               // Empty contains text is run as a starts-with search, which in turn uses the "$"
               // pattern.
               searchFilterMDX = _buildStartsWithSearchQuery(odSearchCriteria);
           } else {
               searchFilterMDX = _buildContainsSearchQuery(odSearchCriteria);
           }
        } else if (_isEqualsSearch(odSearchCriteria)) {
            searchFilterMDX = _buildEqualsSearchQuery(odSearchCriteria);
        } else if (SearchCriteria.OPERATOR_STARTS_WITH.equals(operator)) {
            searchFilterMDX = _buildStartsWithSearchQuery(odSearchCriteria);
        } else if (SearchCriteria.OPERATOR_ENDS_WITH.equals(operator)) {
            searchFilterMDX = _buildEndsWithSearchQuery(odSearchCriteria);
        } else if (SearchCriteria.OPERATOR_MATCH_PATTERN.equals(operator)) {
            searchFilterMDX = _buildMatchPatternSearchQuery(odSearchCriteria);
        }
        
        // Stays null when the operator matches none of the branches.
        return searchFilterMDX;
    }

	/**
	 * Runs the MDX search query and caches its tuples.
	 * @param metadata
	 * @param mdxQuery
	 * @param index
	 * @param count
	 * @throws ValueProviderException
	 */
    private Collection _executeQuery(MetadataInterface metadata, String mdxQuery, int index, int count)
            throws ValueProviderException 
            {
       // Runs the MDX, sizes the fetch from the threshold and the result's tuple count, caches the
       // fetched tuples and returns the requested page; the data set is closed on every exit.
       OLAPDataSetInterface olapDataSet = null;
       
        try {

            // Create the olapDataSet, resultSetMetadata and execute the query.
            olapDataSet = new OLAPDataSet(metadata.getConnection(),
                    mdxQuery, 1);
            
            
            // Tuning is read from the data set when it exists and built fresh otherwise, so the
            // settings below always apply.
            PerformanceTuning pf = olapDataSet.getPerformanceTuning();
            if (pf == null)
                pf = new PerformanceTuning();
            
            ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
            // Axis 0 is the columns axis the search queries put their filtered members on.
            AxisInterface colAxis = resultSetMeta.getAxes(0, 1)[0];
            // The count is stored before the index checks, so it stays valid for the cache even
            // when this call returns an empty page.
            searchTupleCount = colAxis.getTupleCount();

            // Set buffer to max of the threshold and tuple count so all can be fetched if fewer.
            int bufferSize = Math.max(getThreshold(), searchTupleCount);
            // Example: threshold 20 and 50 matches give a buffer of 50, so all 50 tuples are
            // fetched at once and later pages come from tupleArray.
            pf.setBufferSize(PerformanceTuning.COLUMNS_AXIS_TYPE, bufferSize);
            // Pages are threshold-sized on the columns axis, with a single page.
            pf.setPageSize(PerformanceTuning.COLUMNS_AXIS_TYPE, getThreshold());

            // Set Pages count to 1
            pf.setPageCount(PerformanceTuning.COLUMNS_AXIS_TYPE, 1);
            olapDataSet.setPerformanceTuning(pf);

            // Checked only after the query has run; the finally block still closes the data set.
            if (index < 0) {
                throw new ValueProviderException("Invalid Index specified " + index);
            }

            // Return empty collection when index is past the tuple count.
            if (index >= searchTupleCount) {
                // An index at or past the number of matches means there are no more values.
                return Collections.EMPTY_LIST;
            }

            // make sure count does not exceed the limit.
            if( (index + count) > searchTupleCount)
            {
                // Count is capped at the full tuple count here and trimmed to the remaining tuples
                // in getList; for example 50 matches, index 40 and count 20 become count 50 here
                // and 10 there.
                count = searchTupleCount;
            }

            // Fetches tuples 0 to bufferSize and keeps them in tupleArray, so later pages of the
            // same search are served by getList.
            tupleArray = resultSetMeta.getTuples(0, 0, bufferSize);
            return getList(tupleArray, index, count);

        } catch (OLAPException e) {
			LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(e.getMessage());
			throw new ValueProviderException(e, RB.getStringResource("OLAPDataItemValueProvider.SearchFailedError.txt"));

		} finally {
            // A close failure is only logged so it does not hide the result or the original error.
            if (olapDataSet != null) {
                try {
                    olapDataSet.close();
                } catch (OLAPException e) {
                    LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error(RB.getStringResource("OLAPDataItemValueProvider.ResultSetCloseError.txt"));
				}
            }
        }

    }

    /**
     * Turns a window of cached tuples into ValueItems labelled with each first element's label and
     * valued with its name, or returns null when the window cannot be served from these tuples.
     */
    private Collection getList(TupleInterface[] tuples, int index, int count) throws OLAPException {

        int firstTupleIndex = tuples[0].getTupleIndex();
        int lastTupleIndex = tuples[tuples.length - 1].getTupleIndex();
        // Null means "re-query": the count exceeds the cached array, the index lies outside the
        // cached tuple indexes, or it is past the result.
        if ((count > tuples.length) || (index < firstTupleIndex) || (index > lastTupleIndex)
            || (index >= searchTupleCount)) {
            return null;
        }

        // A negative count or one running past the end is cut to the tuples left; for example 50
        // tuples, index 40 and count 20 give 10.
        if ((count < 0) || (index + count) > searchTupleCount) {
            count = searchTupleCount - index;
        }
        List l = new ArrayList(count);
        // Converts the absolute tuple index into an array position; with cached tuples starting at
        // index 0, index 40 reads tuples[40] onward.
        int startIndex = Math.abs(firstTupleIndex - index);
        int i = startIndex;
        while (i < (startIndex + count)) {
            TupleElementInterface[] tupleElement = tuples[i].getElements(0, 1);
            ValueItem vi = new ValueItem(tupleElement[0].getLabel(), tupleElement[0]
                    .getName());
            List path = Collections.EMPTY_LIST;
            // Members at depth 1 or less get an empty parent path; deeper ones get the path split
            // from their unique name.
            if (tupleElement[0].getLevelDepth() > 1) {
                // level depth of 1 means its a top level member and does not have a parent so ignore it
                path = ValueProviderUtil.splitOLAPName(tupleElement[0].getName());
            }
            vi.setAttribute(ValueItem.PARENT, path);

            l.add(vi);
            i++;
        }
        return l;
    }

    /**
     * True for both CONTAINS and NOT_CONTAINS, which are built by the same method.
     */
    private boolean _isContainsSearch(SearchCriteria searchCriteria) {
        Object operator = searchCriteria.getOperator();
        return (SearchCriteria.OPERATOR_CONTAINS.equals(operator)) || (SearchCriteria.OPERATOR_NOT_CONTAINS.equals(operator));
    }
    
    /**
     * True for both EQUAL and NOT_EQUAL; _buildEqualsSearchQuery picks the comparison sign.
     */
    private boolean _isEqualsSearch(SearchCriteria searchCriteria) {
        Object operator = searchCriteria.getOperator();
        return (SearchCriteria.OPERATOR_EQUAL.equals(operator)) || (SearchCriteria.OPERATOR_NOT_EQUAL.equals(operator));
    }

    /**
     * Builds a PRXMATCH query from a pattern in which '?' and '*' act as wildcards, anchored at
     * both ends.
     */
    private String _buildMatchPatternSearchQuery(SearchCriteria searchCriteria) throws ValueProviderException {

        // build the match pattern query
        String textToMatch = searchCriteria.getTextToMatch();
        // Double quotes are doubled first because the pattern ends up inside a double-quoted MDX
        // string.
        textToMatch = textToMatch.replaceAll("\"", "\"\"");

        // empty text and '*' both use the "$" pattern
        if(textToMatch.length() == 0 || textToMatch.equals("*")) {
            // Empty text and a lone '*' both use "$", a pattern that every name matches.
            return buildSearchQuery("$");
        } else {
            textToMatch = processForWildCardSymbols(textToMatch);
            // Anchoring makes the whole name match; for example "a?c" becomes "a.c" and then
            // "^a.c$".
            textToMatch = "^" + textToMatch + "$";
            return buildSearchQuery(textToMatch);
        }
    }

    private String _buildStartsWithSearchQuery(SearchCriteria searchCriteria) throws ValueProviderException  {
        String textToMatch = searchCriteria.getTextToMatch();

        // empty text uses the "$" pattern
        if (textToMatch.length() == 0) {
            // Empty text uses "$", so every name matches.
            return buildSearchQuery("$");
        }

        // build the startsWith query
        textToMatch  = processSpecialSymbolsForPerl(searchCriteria.getTextToMatch());

        // Escaping makes the text literal before anchoring; for example "a.b" becomes "^a\.b".
        textToMatch = '^' + textToMatch;

        return buildSearchQuery(textToMatch);
    }

    /**
     * Mirrors the starts-with builder, anchoring the escaped text at the end instead; "a.b"
     * becomes "a\.b$".
     */
    private String _buildEndsWithSearchQuery(SearchCriteria searchCriteria)  throws ValueProviderException {

        String textToMatch = searchCriteria.getTextToMatch();

        // empty text uses the "$" pattern
        if (textToMatch.length() == 0) {
            return buildSearchQuery("$");
        }

        // build the EndsWith query
        textToMatch = processSpecialSymbolsForPerl(searchCriteria.getTextToMatch());
        textToMatch = textToMatch + '$';
        return buildSearchQuery(textToMatch);
    }

    /**
     * Makes user text match literally inside a Perl pattern: double quotes are doubled for the MDX
     * string, the listed metacharacters get a backslash, and line breaks are removed.
     */
    private String processSpecialSymbolsForPerl(String textToMatch) {
         String processedText;
         
         // replace any " with ""
         processedText = textToMatch.replaceAll("\"", "\"\"");
         
         // escape '\' and the Perl special characters below so they are matched literally
         
         processedText = processedText.replaceAll("\\\\", "\\\\\\\\");
         // Existing backslashes were doubled on the previous line before any escapes are added, so
         // the backslashes added here are not doubled again; "a\b?" becomes "a\\b\?".
         processedText = processedText.replaceAll("\\?", "\\\\?");
         processedText = processedText.replaceAll("\\*", "\\\\\\*");
         processedText = processedText.replaceAll("\\\\&", "\\\\\\&");
         processedText = processedText.replaceAll("\\$", "\\\\\\$");
         processedText = processedText.replaceAll("\\'", "\\\\'");
         processedText = processedText.replaceAll("\\!", "\\\\!");
         processedText = processedText.replaceAll("\\~", "\\\\~");
         processedText = processedText.replaceAll("\\`", "\\\\`");
         processedText = processedText.replaceAll("\\@", "\\\\@");
         processedText = processedText.replaceAll("\\#", "\\\\#");
         processedText = processedText.replaceAll("\\^", "\\\\^");
         processedText = processedText.replaceAll("\\+", "\\\\+");
         processedText = processedText.replaceAll("\\|", "\\\\|");
         processedText = processedText.replaceAll("\\.", "\\\\.");
         processedText = processedText.replaceAll("\\(", "\\\\(");
         processedText = processedText.replaceAll("\\)", "\\\\)");
        
         // no carriage return or line feeds
         processedText = processedText.replaceAll( "\r\n", "");
         // Runs after the combined "\r\n" removal, so lone CR and LF characters are dropped as
         // well.
         processedText = processedText.replaceAll( "\n", "");
         processedText = processedText.replaceAll( "\r", "");
         
        return processedText;
    }

    /**
     * Escapes the same metacharacters as processSpecialSymbolsForPerl, plus spaces, but leaves
     * '?', '*' and backslashes unescaped so they can be turned into wildcards and escapes below.
     */
    private String processForWildCardSymbols(String textToMatch) {

         String processedText;
         
        processedText = textToMatch;
        
        // '?' and '*' are left unescaped; they become wildcards below
         
        processedText = processedText.replaceAll("\\\\&", "\\\\\\&");
        processedText = processedText.replaceAll("\\$", "\\\\\\$");
        processedText = processedText.replaceAll("\\'", "\\\\'");
        processedText = processedText.replaceAll("\\!", "\\\\!");
        processedText = processedText.replaceAll("\\~", "\\\\~");
        processedText = processedText.replaceAll("\\`", "\\\\`");
        processedText = processedText.replaceAll("\\@", "\\\\@");
        processedText = processedText.replaceAll("\\#", "\\\\#");
        // Spaces are escaped here, unlike in the literal-text variant.
        processedText = processedText.replaceAll("\\ ", "\\\\ ");
        processedText = processedText.replaceAll("\\^", "\\\\^");
        processedText = processedText.replaceAll("\\+", "\\\\+");
        processedText = processedText.replaceAll("\\|", "\\\\|");
        processedText = processedText.replaceAll("\\.", "\\\\.");
        processedText = processedText.replaceAll("\\(", "\\\\(");
        processedText = processedText.replaceAll("\\)", "\\\\)");


         // no carriage return or line feeds
        processedText = processedText.replaceAll( "\r\n", "");
        processedText = processedText.replaceAll( "\n", "");
        processedText = processedText.replaceAll( "\r", "");

         
        int i;
        StringBuffer sb = new StringBuffer();
        
        // The first character is handled apart because the loop compares each later character with
        // the one before it; a leading '?' becomes '.' and a leading '*' becomes ".*".
        if ((processedText.charAt(0) == '?')) {
            sb.append('.');
        } else if (processedText.charAt(0) == '*') {
            sb.append(".*");
            processedText = processedText + '$';
        } else if (processedText.charAt(0) == '\\') {
            if (processedText.length() == 1) {
                sb.append("\\\\");
            } else if ((processedText.charAt(1) != '?')
                       && (processedText.charAt(1) != '*')) {
                sb.append("\\\\");
            }
        } else {
            sb.append(processedText.charAt(0));
        }
        
          
        // Example: "ab*cd" copies 'a' and 'b', turns the unescaped '*' into ".*" and copies 'c'
        // and 'd', giving "ab.*cd", later anchored as "^ab.*cd$".
        for (i = 1; i < processedText.length(); i++) {
                      
            // An unescaped '?' becomes '.', matching any single character.
            if (processedText.charAt(i) == '?') {
                if (processedText.charAt(i - 1) == '\\') {
                    sb.append("\\\\?");
                } else {
                    sb.append('.');
                }
            } else if (processedText.charAt(i) == '*') {
                // A '*' preceded by a backslash stays a literal star; otherwise it becomes ".*".
                if (processedText.charAt(i - 1) == '\\') {
                    sb.append("\\*");
                } else {
                    // A trailing unescaped '*' also prefixes the pattern built so far with '^'.
                    if (i== (processedText.length() -1)) {
                        sb = new StringBuffer((new StringBuffer().append('^').append(sb.toString())).toString());
                    }
                    sb.append(".*");
                }
            } else if (processedText.charAt(i) == '\\') {
                // A backslash before '?' or '*', or next to another backslash, is skipped and
                // leaves the neighbour to decide; a trailing or otherwise lone backslash is
                // written as an escaped backslash.
                if (i == processedText.length() - 1) {
                    sb.append("\\\\");
                } else if ((processedText.charAt(i + 1) == '?')
                           || (processedText.charAt(i + 1) == '*')) {
                    continue;
                } else if (processedText.charAt(i - 1) == '\\') {
                    continue;
                } else if (processedText.charAt(i + 1) == '\\') {
                    continue;
                } else {
                    sb.append("\\\\");
                    continue;

                }
                
            } else {
                sb.append(processedText.charAt(i));
            }
        }
        
        return sb.toString();        
    }

    /**
     * Wraps a Perl pattern in an MDX query that keeps the members of this item's hierarchy or
     * level whose name PRXMATCH accepts, case-insensitively through the 'i' flag.
     */
    private String buildSearchQuery(String textToMatch) throws ValueProviderException {

        try {
            String expName = null;
            String dimensionName = null;
            
            ExpressionInterface exp = getDataItem().getExpression();
            
            // A resource-based or hierarchy item filters its own members by its own name; a Level
            // below replaces both with the level's name and its dimension.
            if (exp instanceof ResourceAwareStringExpression) {
                expName = BusinessQueryOLAPUtil.getHierarchyName(getDataItem().getBusinessModel(), getDataItem());
                dimensionName = expName;
            } else if (exp instanceof Hierarchy) {
                expName = ((OlapItem) exp).getUniqueName();
                dimensionName = expName;
            }
            
            // Levels take the member set from the level and the current member from its dimension.
            if (exp instanceof Level) {
                expName = ((OlapItem) exp).getUniqueName();
                dimensionName = ((OlapItem) exp).getDimensionName();
            }
            
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT FILTER (");
            
            // When no name could be found, only "SELECT FILTER (" is returned with no member set
            // or cube.
            if ((expName != null) && (dimensionName != null)) {
                sb.append('{');
                sb.append(expName);
                sb.append(".MEMBERS }, ");
                // The pattern is written as "'pattern'i" inside double quotes; callers have
                // already doubled any double quotes in the user text.
                sb.append("PRXMATCH( ");
                sb.append('"');
                sb.append('\'');
                sb.append(textToMatch);
                sb.append("'i");
                sb.append('"');
                sb.append(", ");
                sb.append(dimensionName);
                sb.append(".currentMember.name)) ");
                sb.append("ON COLUMNS FROM ");
                sb.append(getCubeName());
            }
            
            return sb.toString();

        } catch (MetadataException oe) {
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error("Error generating  search query");
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.SearchFailedError.txt"));
		}

    }
    
    /**
     * Builds a FIND or NOT FIND query on the current member's name with the 'i' argument; the
     * names follow the same resource, hierarchy and level rules as the PRXMATCH builder.
     */
    private String _buildContainsSearchQuery(SearchCriteria searchCriteria) throws ValueProviderException
    {
 
        String searchFilterMDX = null;
        try
        {
            
            String expName = null;
            String dimensionName = null;

            ExpressionInterface exp = getDataItem().getExpression();
            if (exp instanceof ResourceAwareStringExpression)
            {
                expName = BusinessQueryOLAPUtil.getHierarchyName(
                                                                 getDataItem().getBusinessModel(), getDataItem());
                dimensionName = expName;
            } else if (exp instanceof Hierarchy)
            {
                expName = ((OlapItem) exp).getUniqueName();
                dimensionName = expName;
            }
            if (exp instanceof Level)
            {
                expName = ((OlapItem) exp).getUniqueName();
                dimensionName = ((OlapItem) exp).getDimensionName() ;
            }

            // get the target text and double any double quote chars
            String textToMatch = searchCriteria.getTextToMatch();
            // Doubling keeps user double quotes from ending the MDX string literal; for example
            // ab"c becomes ab""c.
            textToMatch = textToMatch.replaceAll("\"", "\"\"");

            StringBuffer sb = new StringBuffer();
            sb.append("SELECT FILTER (");

            if ((expName != null) && (dimensionName != null))
            {
                sb.append('{');
                sb.append(expName);
                sb.append(".MEMBERS }, ");
                // The operator chooses between keeping members that contain the text and keeping
                // those that do not.
                sb.append(SearchCriteria.OPERATOR_NOT_CONTAINS.equals(searchCriteria.getOperator()) ? "NOT FIND( " : "FIND( ");
                sb.append(dimensionName);
                sb.append(".currentMember.name,  ");
                sb.append('"');
                sb.append(textToMatch);
                sb.append('"');
                sb.append(", ");
                sb.append("'i')) ");
                sb.append("ON COLUMNS FROM ");
                sb.append(getCubeName());

            }
            searchFilterMDX = sb.toString();
        } catch (MetadataException oe)
        {
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error("Error generating contians search query");
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.SearchFailedError.txt"));
        }

        return searchFilterMDX;
    }
    /**
     * Builds a query that compares the upper-cased member name with the upper-cased text, using
     * "<>" instead of "=" when negated.
     */
    private String buildEqualsSearchQuery(SearchCriteria searchCriteria, boolean isNegated) throws ValueProviderException {
        String searchFilterMDX = null;
        try
        {
            
            String expName = null;
            String dimensionName = null;
            
            ExpressionInterface exp = getDataItem().getExpression();
            if (exp instanceof ResourceAwareStringExpression)
            {
                expName = BusinessQueryOLAPUtil.getHierarchyName(
                    getDataItem().getBusinessModel(), getDataItem());
                dimensionName = expName;
            }
            else if (exp instanceof Hierarchy)
            {
                expName = ((OlapItem)exp).getUniqueName();
                dimensionName = expName;
            }
            if (exp instanceof Level)
            {
                expName = ((OlapItem)exp).getUniqueName();
				dimensionName = ((OlapItem) exp).getDimensionName();
            }
            
            // get the target text and double any double quote chars
            String textToMatch = searchCriteria.getTextToMatch();
            textToMatch = textToMatch.replaceAll("\"", "\"\"");
            
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT FILTER (");
            
            if ((expName != null) && (dimensionName != null))
            {
                sb.append('{');
                sb.append(expName);
                sb.append(".MEMBERS }, ");
                // SUBSTR from position 1 with no length, around UPCASE, makes the comparison
                // case-insensitive; for example text "east" is compared as "EAST".
                sb.append("SUBSTR( UPCASE( ");                
                sb.append(dimensionName);
                sb.append(".currentMember.name),");
                sb.append("1 "); 
                sb.append(isNegated ? ") <> " : ") = ");
                sb.append('"');
                // Upper-casing here uses the default locale, since no locale is passed to
                // toUpperCase.
                sb.append(textToMatch.toUpperCase());
                sb.append("\") ");
                sb.append("ON COLUMNS FROM ");
                sb.append(getCubeName());
            }
            searchFilterMDX = sb.toString();
            
        }
        catch(MetadataException oe)
        {
            LoggerRepository.getLogger(OLAPDataItemValueProvider.class.getName(), null).error("Error creating equals search query");
			throw new ValueProviderException(RB.getStringResource("OLAPDataItemValueProvider.SearchFailedError.txt"));
		}
        return searchFilterMDX;
	}
	
    /**
     * NOT_EQUAL selects the "<>" form and every other operator routed here the "=" form.
     */
    private String _buildEqualsSearchQuery(SearchCriteria searchCriteria) throws ValueProviderException
	{
        Object operator = searchCriteria.getOperator();  
        boolean isNegated = SearchCriteria.OPERATOR_NOT_EQUAL.equals(operator);
        
        return buildEqualsSearchQuery(searchCriteria, isNegated);
    }
    
    /**
       From the XML attributes, initialize this object specific values like
       the descendent level.
     */
    public void consumeAttributes(AttributesProvider provider) {
        // The superclass reads its attributes first; a missing descendentLevel attribute gives -1,
        // the direct-members default.
        super.consumeAttributes(provider);

        setDescendentLevel(provider.consumeIntAttr("descendentLevel", -1));
    }

    /**
       Write this object's definition as XML.  Since any information that
       is needed will be written as attributes, there is no element child
       of the passed in definitionElement.
       @param definitionElement The element for this object
       @param writingContext The current context for writing out data
     */
    protected void writeDefinition(Element definitionElement,
                                   PromptsWritingContext writingContext)
        throws BackingStoreException {

        // Super will set attributes
        super.writeDefinition(definitionElement, writingContext);

        // Written as an int attribute next to the superclass's, so consumeAttributes can read it
        // back with the same name.
        XmlUtil.setIntAttr(definitionElement, "descendentLevel", getDescendentLevel());
    }
    
    /**
      Validate the passed in filters, and store copies of them in allFiltersList.
      @param filters List of filters to be validated
      @param allFiltersList List of all added filter items
      @return always true
     */
    protected boolean validateAndStoreFilters(List filters, List allFiltersList) {

        // Null or empty input adds nothing and still returns true.
        if (filters == null || filters.isEmpty()) {
            return true;
        }

        for (Iterator iter = filters.iterator(); iter.hasNext(); ) {
            Object fi = iter.next();
            // Any non-FilterItem element aborts with IllegalArgumentException, and filters already
            // copied stay in allFiltersList.
            if (! (fi instanceof FilterItem)) {
                throw new IllegalArgumentException("Should be a Filter Item object");
            }

            try {
                BusinessModel bm = getDataItem().getBusinessModel();
                // Each copy is created in, and registered with, this data item's business model.
                FilterItem nfi = bm.newFilterItem();
                bm.addBusinessItem(nfi);
                // The expression is cloned so the stored filter does not share its expression with
                // the caller's filter.
                nfi.setExpression((ExpressionInterface) ((FilterItem)fi).getExpression().clone());
                allFiltersList.add(nfi);
            } catch (CloneNotSupportedException se) {
                // A filter whose copy fails is only logged as a warning and left out, and the loop
                // goes on with the next one.
                getLogger().warn(se.getMessage(), se);
            } catch (MetadataException me) {
                getLogger().warn(me.getMessage(), me);
            }
        }

        // Always true; skipped filters are reported only through the log.
        return true;
    }
    
}
