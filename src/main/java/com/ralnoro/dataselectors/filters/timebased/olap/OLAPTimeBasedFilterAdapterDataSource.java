package com.ralnoro.dataselectors.filters.timebased.olap;

import com.ralnoro.dataselectors.filters.FilterBaseModelData;
import com.ralnoro.dataselectors.filters.OLAPMemberTreeModel;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.log.LoggerRepository;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A class to collect the needed data from the model and OLAP cube to return all member names and readable labels
 *
 */
public class OLAPTimeBasedFilterAdapterDataSource implements OLAPTimeBasedFilterAdapterDataSourceInterface{

    /**
     * Label pair for the current level, rebuilt lazily by getPeriodTypeLabels and reset to null
     * whenever setPeriodType runs.
     */
    private List periodTypeLabels;
    /**
     * Cached label and unique name pairs from getPeriodTypes; it is filled only while empty, and
     * setDataItem clears it.
     */
    private List periodTypeList = ListFactory.newList();
	/**
	 * Unique level name to level; a LinkedHashMap keeps the order of the levels, so the first
	 * usable level becomes the default and getPeriodTypes lists levels in that order.
	 */
	private Map periodTypeMap = new LinkedHashMap();
	
    BusinessQueryProviderInterface model;
    String cubeName;
    
    FilterBaseModelData baseModel;
    DataItem dataItem;
    private String periodType;
    /**
     * Depth passed to the member tree models; it stays -1 until a level with a readable depth is
     * chosen, and keeps its old value when a later level cannot report one.
     */
    private int periodDepth = -1;
    private DefaultTreeModel startTreeModel, endTreeModel;
    
    LevelInterface[] levels;

    /**
     * The protected constructor prevents the default construction
     */
    protected OLAPTimeBasedFilterAdapterDataSource(){
    	baseModel = null;
    }
    
    /**
     * Creates a new OLAPTimeBasedFilterAdapterData source with the FilterBaseModelData
     * @param baseModel FilterBaseModelData
     */
    public OLAPTimeBasedFilterAdapterDataSource (FilterBaseModelData baseModel){
    	this();
    	this.baseModel = baseModel;
    	if( baseModel != null){
    		setCubeName(baseModel.getModel());
    	}
    }

    /**
     * Creates a new instance
     * @param model BusinessQueryProviderInterface
     */
    public OLAPTimeBasedFilterAdapterDataSource(BusinessQueryProviderInterface model){
    	this();
        baseModel = new FilterBaseModelData(model, null);
        this.model = model;
		setCubeName(model);
    }
    /**
     * Creates a new instance
     * @param model BusinessModel
     * @param md MetadataInterface
     */
	public OLAPTimeBasedFilterAdapterDataSource(BusinessModel model, MetadataInterface md){
		this();
	    baseModel = new FilterBaseModelData(model, md);
		setCubeName(model);
	}

// Creates a metadata interface from the base model, or returns null if there is none
	protected MetadataInterface getMetadataInterface(){
		MetadataInterface metadata = null;
		try{
			if( baseModel != null){
				metadata = baseModel.createMetadata();
			}
		} catch( Exception e){
			LoggerRepository.getLogger(this.getClass().getName(), null).error(e.getMessage(), e);
		}
		return metadata;
	}
	
	public void releaseResources(){
		if( baseModel != null){
			baseModel.releaseResources();
		}
	}

	/**
	 * Attempts to get the cube name from the business model 
	 * @param model
	 */
	protected void setCubeName(Object model){
        try{
        	if( model instanceof BusinessModel){
	            cubeName = OLAPConnectionInfoUtil.getCubeName((BusinessModel) model);
        	}
        	else if( model instanceof OLAPDataSetInterface){
        		cubeName = ((OLAPDataSetInterface) model).getCubeName();
        	}
		} catch ( Exception e){
			cubeName = "";
		}
	}
    /**
     * Sets the column of the filter to this data source
     * @param dataItem Object
     */
	public void setDataItem(Object dataItem){
		// Passing the same DataItem again, or any object that is not a DataItem, keeps all cached
		// state unchanged.
		if( dataItem instanceof DataItem && dataItem != this.dataItem){
			this.dataItem = (DataItem) dataItem;
			this.periodType = null;
			this.periodTypeList.clear();
			this.levels = null;
			setDefaultPeriodType();
		}
	}

    /**
     * Get the first available level on the column (decription check the level) and set the period type
     *
     */
    private void setDefaultPeriodType() {
        // Levels are read from the data item only once; setDataItem sets them to null so a new
        // item reloads them.
        if(levels == null){
            levels = IQUeryUtil.getLevels(dataItem);
        }
			
			periodTypeMap.clear();
            String periodType = null;
            // Every usable level goes into the map, but only the first one becomes the period
            // type, because setPeriodType runs only while none is set. A level that throws is left
            // out of the map.
            for (int i = 0; i < levels.length; i++) {
                try {
                    // Type 2 levels are skipped
                    if( levels[i].getType() != 2){
                        periodType = levels[i].getUniqueName();
			        	periodTypeMap.put(periodType, levels[i]);
                        // The caller must reset periodType first, which setDataItem does, or an
                        // old level would survive a change of column.
                        if( getPeriodType() == null ){
                            setPeriodType(periodType);
                        }
                    }
                } catch (OLAPException e1) {
                    
                }
            }
			
    }

    /**
     * Gets the current string value of the first period
     * @return String the member's unique name
     */
    public String getCurrentFirstPeriod() {
        // Index 0 asks for the first member of the current level.
        return periodType == null ? null : getPeriod(0);
    }

    /**
     * Gets the current string value of the last period
     * @return String
     */
    public String getCurrentLastPeriod() {
        // Index -1 is turned into the last member position in getPeriod.
        return periodType == null ? null : getPeriod(-1);
    }

    /**
     * Gets the current first period's readable label
     * @return String
     */
    public String getCurrentFirstPeriodLabel() {
		return getLabel(getCurrentFirstPeriod());
    }

    /**
     * Gets the current last period's readable label
     * @return String
     */
    public  String getCurrentLastPeriodLabel() {
		return getLabel(getCurrentLastPeriod());
    }

    /**
     * Sets the level the report is using and clear the labels and the trees to cause it to reload
     * @param periodType String
     */
    public void setPeriodType(String periodType) {
        // If the levels change clear the label cache and the tree models
        periodTypeLabels = null;

        // The trees are dropped only when the level really changes, so setting the same level
        // again keeps the built trees. A null level also keeps them.
        if (periodType != null && periodType.equals(this.periodType) == false) {
            startTreeModel = null;
            endTreeModel = null;
        }
        this.periodType = periodType;
		try{
			// A name not in the map leaves periodDepth as it was.
			LevelInterface level = (LevelInterface)periodTypeMap.get(periodType);
			if( level != null ){
				periodDepth = level.getDepth();
			}
		} catch( OLAPException oe){
			// Do not set it and it will load everything in the tree
		}
    }
    /**
     * Gets the current level unique name
     * @return String
     */
    public String getPeriodType() {
        return periodType;
    }

    /**
     * Gets the level's unique name of the input member unique name
     * @param uniqueDateMemberName String
     * @return String
     */
    public String getPeriodType(String uniqueDateMemberName) {
        String periodType = null;
        if (uniqueDateMemberName != null && dataItem != null && cubeName != null) {
            // Levels are looked up by member here, so the level name argument is null.
            LevelInterface level = OLAPTimeFilterUtil.getLevel( dataItem.getBusinessModel(), getMetadataInterface(), cubeName, null, uniqueDateMemberName);
            if( level != null ){
                try{
                    periodType = level.getUniqueName();
                } catch( OLAPException oe){
                    // Nothing here but consoling the compiler
                }
            }
        }
        return periodType;
    }

    /**
     * Gets the level's type using passed in uniqueLevel name
     * @param uniqueDateLevelName String
     * @return int
     */
    public int getPeriodLevelType(String uniqueDateLevelName) {
        // Zero is returned when the level cannot be found or its type cannot be read.
        int periodLevelType = 0;
        if (uniqueDateLevelName != null && dataItem != null && cubeName != null) {
            LevelInterface level = OLAPTimeFilterUtil.getLevel( dataItem.getBusinessModel(), getMetadataInterface(), cubeName, uniqueDateLevelName, null );
            if( level != null ){
                try{
                    periodLevelType = level.getType();
                } catch( OLAPException oe){
                    // Nothing here but consoling the compiler                    
                }
            }
        }
        return periodLevelType;
    }
	/**
	 * Provides label value pairs for the list
	 * @return List list of String[] which are possible levels the report can use String[0] is the label and [1] is he uniquename   
	 */
	public List getPeriodTypes(){
		// Built once from the level map; an empty map leaves the list empty, so it is rebuilt on
		// the next call.
		if( periodTypeList.isEmpty() && dataItem != null ){
			Iterator iter = periodTypeMap.values().iterator();
			
            while (iter.hasNext()) {
                try {
                	LevelInterface level = (LevelInterface)iter.next();
                	// Each entry is {label, unique name}, in the order used by getPair.
                	periodTypeList.add(getPair(level.getLabel(), level.getUniqueName()));
                } catch (OLAPException e1) {
                   // Just continue as we do not want it there
                }
            }
        }

		return periodTypeList;
	}
	public TreeModel getStartTreeModel(){
		// The tree is built only once per level; setPeriodType drops it when the level changes.
		if( dataItem != null && startTreeModel == null){
			try {
				startTreeModel  = new OLAPMemberTreeModel( dataItem, getMetadataInterface(), periodDepth);
			} catch (Exception e) {
				// Just let the start tree model be null
			}
		}
		// When no tree could be built, an empty one is returned so callers never get null. Because
		// it is cached, no new attempt is made until the level changes.
		if( startTreeModel == null){
			startTreeModel = getDummyTreeModel();
		}
		return startTreeModel;
	}
	public TreeModel getEndTreeModel(){
			// Same rules as the start tree, but built as a separate instance so the two pickers do
			// not share state.
			if( dataItem != null && endTreeModel == null){
				try {
					endTreeModel  = new OLAPMemberTreeModel( dataItem, getMetadataInterface(), periodDepth);
				} catch (Exception e) {
					// Just let the end tree model be null
				}
			}
			if( endTreeModel == null){
			    endTreeModel = getDummyTreeModel();
			}
			return endTreeModel;
	}
	
	/**
	 * A tree with only an empty root, used when the member tree cannot be built.
	 */
	private DefaultTreeModel getDummyTreeModel(){
        TreeNode root = new DefaultMutableTreeNode();
	    DefaultTreeModel model = new DefaultTreeModel(root);
	    return model;
	}
	
	private String[] getPair(String text, String value){
		String[] pair = new String[2];
		pair[0] = text;
		pair[1] = value;
		return pair;
	}
	
	public List getPeriodTypeLabels(){
		// Cached until setPeriodType clears it; it stays null while no data item or cube name is
		// set.
		if( this.periodTypeLabels == null && dataItem != null && cubeName != null){
			periodTypeLabels = OLAPTimeFilterUtil.getReadableTextForTimeLevel(dataItem.getBusinessModel(), getMetadataInterface(), cubeName, getPeriodType(), null);
		}
		return periodTypeLabels;
	}
    
    /**
     * A method to get the first or last time period from the level set in the report
     * @param index int 0 for the first member, -1 for the last member of the level
     * @return String the member's unique name
     */
    private String getPeriod(int index) {
        if (periodType == null) {
            return null;
        }
        MetadataInterface metadata = getMetadataInterface();
        if( metadata != null ){
            try {
                Filter filter = new Filter();
                filter.setCubeName( cubeName );
                filter.setUniqueLevelName(periodType);
                // A -1 index becomes the last position, for example 12 members gives index 11. An
                // empty level keeps -1 as the start index.
                if( index == -1){
                    LevelInterface level = metadata.getLevel(filter);
                    if( level.getMemberCount() > 0 ){
                        index = level.getMemberCount() -1;
                    }
                }
                MemberInterface member = null;
                try{
                    // A request for exactly one member starting at the index.
                    MemberInterface[] members = metadata.getMembers(filter, index, 1);
                    member = members[0];
                    if( member == null){
                        return null;
                    }
                    return member.getUniqueName();
                } catch( OLAPException oe){
                    // If you get exception try other method
                    return index == 0 ?
                    IQUeryUtil.getFirstLastMemberUniqueNameViaMDX( true, cubeName, periodType, metadata.getConnection()) :
                    IQUeryUtil.getFirstLastMemberUniqueNameViaMDX( false, cubeName, periodType, metadata.getConnection());
                }
            } catch (OLAPException oe) {
                return null;
            }
        }
        return null;
    }
    
	public String getLabel( String uniqueMemberName ){
        StringBuffer label = new StringBuffer();
		if( uniqueMemberName != null ){
			Filter filter = new Filter();
			// Asks for the member together with all of its ancestors, so the label holds the whole
			// path.
			filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR | Filter.SELF_TREE_OPERATOR);
			filter.setUniqueMemberName(uniqueMemberName);
		    MetadataInterface metadata = getMetadataInterface();
		    if( metadata != null ){

				try {
					filter.setCubeName( cubeName );
					MemberInterface[] members = metadata.getMembers(filter, 0, -1);
                    // Sorting by level puts the higher levels first, so a month reads as year,
                    // then quarter, then month, for example "2005.Q1.Jan".
                    Arrays.sort(members, MemberLevelComparator.defaultInstance);
					for( int i = 0 ; i < members.length;  i++){
					    // Type 2 members are skipped, the same way setDefaultPeriodType skips type
					    // 2 levels.
					    if( members[i].getType() != 2 ){
					        String text = members[i].getLabel().trim();
					        if( label.length() > 0){
					            label.append(".");
					        }
					        label.append( text );
					    }
					}
				} catch (OLAPException oe) {
					// When the lookup fails, the unique name itself is used as the label. A null
					// name or missing metadata gives an empty string.
					label = new StringBuffer( uniqueMemberName );
				}
		    } 
		}

		return label.toString();
	}

	/**
	 * A shallow copy: the lists, map, trees and base model are shared with the original.
	 */
	public Object clone(){
		try{
			return super.clone();
		} catch ( CloneNotSupportedException e){
			return null;
		}
	}

}
