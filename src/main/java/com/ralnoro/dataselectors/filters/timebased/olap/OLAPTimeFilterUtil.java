package com.ralnoro.dataselectors.filters.timebased.olap;

import com.ralnoro.dataselectors.filters.AdvancedFilterModelInterface;
import com.ralnoro.dataselectors.filters.FilterConditionInterface;
import com.ralnoro.dataselectors.filters.FilterItemInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeObjectMap;
import com.ralnoro.dataselectors.filters.FilterValueInterface;
import com.ralnoro.dataselectors.filters.FilterableItemInterface;
import com.ralnoro.dataselectors.filters.FilterableListModelInterface;
import com.ralnoro.dataselectors.filters.SimpleFilterLogicTreeInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An utility class for service functions
 *
 */
public class OLAPTimeFilterUtil {

	public static final String RB_KEY = "OLAPTimeFilterUtil.";

	public static String OLAP_RELATIVE_TIME_CONDITION_CLASS_NAME =
		"com.ralnoro.swing.visuals.dataselectors.filters.OLAPRelativeTimeFilterPanel";

    public static List getReadableTextForTimeLevel (Object model, MetadataInterface metadata, String cubeName, String uniqueLevelName, String uniqueMemberName){
		// Uses the JVM default locale for the resource strings.
		Locale locale = Locale.getDefault();
    	return getReadableTextForTimeLevel ( model, metadata, cubeName, uniqueLevelName, uniqueMemberName, locale );
    }
    
    public static List getReadableTextForTimeLevel ( Object model, MetadataInterface metadata, String cubeName, String uniqueLevelName, String uniqueMemberName, Locale locale ){
        // Returns null when no level is found, unlike the empty list returned for an unknown type.
        LevelInterface level = getLevel(model, metadata, cubeName, uniqueLevelName, uniqueMemberName);
        List levelNameList = null;
        if( level != null ){
            levelNameList = new ArrayList(2);
            // The default type of 32768 matches no case below, so when the type cannot be read the
            // result is an empty list instead of null.
            int type = 32768;

            try{
                type = level.getType();
            } catch (OLAPException oe ){
            }
            // Each known level type adds two entries: index 0 is the singular label and index 1
            // the plural. Any other type leaves the list empty.
            switch( type ){
            case 32:
            levelNameList.add(RB.getStringResource(RB_KEY, "year.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "years.txt", locale));
	        break;
          case 64:
            levelNameList.add(RB.getStringResource(RB_KEY, "halfYear.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "halfYears.txt", locale));
	        break;
          case 128:
            levelNameList.add(RB.getStringResource(RB_KEY, "quarter.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "quarters.txt", locale));
	        break;
          case 256:
            levelNameList.add(RB.getStringResource(RB_KEY, "month.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "months.txt", locale));
	        break;
          case 512:
            levelNameList.add(RB.getStringResource(RB_KEY, "week.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "weeks.txt", locale));
	        break;
        case 1024:
            levelNameList.add(RB.getStringResource(RB_KEY, "day.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "days.txt", locale));
	        break;
        case 2048:
            levelNameList.add(RB.getStringResource(RB_KEY, "hour.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "hours.txt", locale));
	        break;
        case 4096:
            levelNameList.add(RB.getStringResource(RB_KEY, "minute.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "minutes.txt", locale));
	        break;
        case 8192:
            levelNameList.add(RB.getStringResource(RB_KEY, "second.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "seconds.txt", locale));
	        break;
        case 16384:
            levelNameList.add(RB.getStringResource(RB_KEY, "period.txt", locale));
            levelNameList.add(RB.getStringResource(RB_KEY, "periods.txt", locale));
	        break;
            }
           }

        return levelNameList;
    }
    
   public static LevelInterface getLevel(Object model, MetadataInterface metadata, String cubeName, String uniqueLevelName, String uniqueMemberName){
		LevelInterface level = null;
		BusinessModel bm = null;

		// A BusinessQuery, a query provider or a BusinessModel are all reduced to the business
		// model; any other object gives null.
		if( model instanceof BusinessQuery ){
			bm = ((BusinessQuery) model).getBusinessModel();   
		} else if( model instanceof BusinessQueryProviderInterface){
			bm = ((BusinessQueryProviderInterface) model).getBusinessQuery().getBusinessModel();
		} else if( model instanceof BusinessModel){
			bm = (BusinessModel) model;
		}

        // At least one of the two names is needed. When both are given, the level name wins.
        if( ( uniqueLevelName == null && uniqueMemberName == null ) || bm == null){
            return null;
        }
		
		// Records whether the metadata was opened here, so that only metadata created by this
		// method is released, never the caller's.
		boolean iqCreatedMetadata = false;
		try{
			if( metadata == null){
        		metadata = BusinessQueryOLAPUtil.getMetadataInterface( bm );
				iqCreatedMetadata = true;
        	}
			if( metadata != null ){
				if( uniqueLevelName != null){
					Filter filter = new Filter();
    	            filter.setUniqueLevelName(uniqueLevelName);
    	            filter.setCubeName(cubeName);
    	            level = metadata.getLevel(filter);
				} else {
					Filter filter = new Filter();
                    // Asks for only the member itself, whose level is then read.
                    filter.setTreeOperator(Filter.SELF_TREE_OPERATOR);
                    filter.setUniqueMemberName(uniqueMemberName);
                    filter.setCubeName(cubeName);

                    MemberInterface[] member = metadata.getMembers(filter, 0 , 1);
                    if( member.length > 0 ){
                        level = member[0].getLevel();
                    }
				}
			}
		}  catch (MetadataException e) {
			// If getting the metadata fails return the level found so far
		} catch (OLAPException e) {
			// If OLAP exception occurs return the level found so far
		} catch (IQueryServicesException e) {
			// If an IQuery problem happens return the level found so far
		} finally {
			// Runs on every path, exceptions included, so metadata created here is always
			// released.
			if( iqCreatedMetadata && metadata != null){
				BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
				metadata = null;
			}
		}
		return level;

	}

    public static String capitalize(String s) {
        // Null and empty strings are returned unchanged.
        if ( (s == null) || (s.length() == 0) ) return s;
        // Only the first character is uppercased and the rest is kept as it is, for example
        // "month" gives "Month".
        return new StringBuffer()
        	.append(s.substring(0, 1).toUpperCase()).append(s.substring(1))
        	.toString();
    }

    /**
     * Determines if the passed in filter model and selected condition
     * is an instance of an RTF
     * @param isFullSearch boolean
     * @param validModel AdvancedFilterModelInterface
     * @param selectedCondition String
     * @return boolean
     */
    public static boolean isOLAPRelativeTimeCondition(boolean isFullSearch, AdvancedFilterModelInterface validModel,
            String selectedCondition) {

        Class conditionClass = getConditionClass(isFullSearch, validModel, selectedCondition );
        // The class is matched by name, so the panel class does not need to be loaded here.
        if (conditionClass != null && OLAP_RELATIVE_TIME_CONDITION_CLASS_NAME.equals(conditionClass.getName())) {
            // The correct class so return true
            return true;
        }
        return false;
    }

    /**
     * Determines if the payload in the input test node refers to an RTF
     * @param filterLogicTestNode FilterLogicTestNodeInterface
     * @return boolean
     */
    public static boolean isOLAPRelativeTimeCondition(FilterLogicTestNodeInterface filterLogicTestNode) {

        Class conditionClass = getConditionClass(filterLogicTestNode);
        if (conditionClass != null && OLAP_RELATIVE_TIME_CONDITION_CLASS_NAME.equals(conditionClass.getName())) {
            // The correct class so return true
            return true;
        }
        return false;

    }

    /**
	 * Determines this filterable list model has any RTF upon its items
	 * @param aModel FilterableListModelInterface
	 * @return boolean
	 */
	public static boolean isOLAPRelativeTimeFilterToApply(FilterableListModelInterface aModel) {

		if (aModel != null) {
			List filterables = aModel.getFilterableItems();
			// Returns true at the first item that qualifies, so later items are not examined.
			if (filterables != null && filterables.size() > 0) {

				Iterator i = filterables.iterator();
				// This flag is never read.
				boolean allCommit = true;

				while (i.hasNext()) {

					FilterableItemInterface item = (FilterableItemInterface) i.next();

					AdvancedFilterModelInterface filterModel = item.getFilterModel();
					Object testNodeValueObject = getTestNodeValueObject(filterModel);

                    Class conditionClass = getConditionClass(filterModel);
                    boolean isOLAPTimeBasedFilterAdapterModified = false;
                    // When a condition class is present, the item counts only if it is the
                    // relative time panel and the adapter reports a change.
                    if (conditionClass != null) {
                        if (testNodeValueObject instanceof OLAPTimeBasedFilterAdapterInterface) {
                             isOLAPTimeBasedFilterAdapterModified =
                                 ((OLAPTimeBasedFilterAdapterInterface) testNodeValueObject).isModified();
                        }

                        if (OLAP_RELATIVE_TIME_CONDITION_CLASS_NAME.equals(conditionClass.getName())
                                && isOLAPTimeBasedFilterAdapterModified) {
                            return true;    // Exit here the class is correct and the adapter is modified
                        }
                    } else {
                        // With no condition class, any adapter value counts, modified or not.
                        if (testNodeValueObject instanceof OLAPTimeBasedFilterAdapterInterface) {
                                return true;
                        }
                    }

				}
			}
		}
		return false;
	}

	private static Object getTestNodeValueObject(AdvancedFilterModelInterface model) {
		FilterLogicTestNodeInterface filterLogicTestNode = getFilterLogicTestNode(model);
		return OLAPTimeFilterUtil.getTestNodeValueObject(filterLogicTestNode);
	}

    /**
     * Extracts the payload in the input test node
     * @param filterLogicTestNode FilterLogicTestNodeInterface
     * @return Object
     */
    public static Object getTestNodeValueObject(FilterLogicTestNodeInterface filterLogicTestNode) {

		Object valueObject = null;
		
		if ( filterLogicTestNode != null ) {
			List valuesList = filterLogicTestNode.getTestValuesList();
			
			// A value is returned only when there is exactly one test value and it wraps its data;
			// otherwise the result is null.
			if ( valuesList != null && valuesList.size() == 1 ) {
				Object objectValue = valuesList.get(0);

				if( objectValue instanceof FilterValueInterface ){
					valueObject = ((FilterValueInterface) objectValue).getData();
				}
			}
		}

		return valueObject;
	}

    /**
     * Determines if this filter was created using a previous version of the API for definition.
     * true means we found the column and the values do no match ones in filterModel
     * @param advancedFilterModel AdvancedFilterModelInterface
     * @return boolean
     */
    public static boolean isOLAPRetiveTimeFilterNewDefinition(
        AdvancedFilterModelInterface advancedFilterModel) {
        if (advancedFilterModel != null) {
            // Only the first filter item is checked; this assumes the data source has at least one
            // item.
            Object dataItem = ((FilterItemInterface) advancedFilterModel.getDataSource().getFilterItemList().get(0))
                .getItem();

            if (dataItem instanceof DataItem) {
                boolean isTimeDimension = false;
                try {
                    isTimeDimension =
                        IQUeryUtil.isTimeDimension(((DataItem) dataItem)
                        .getBusinessModel(), (DataItem) dataItem);
                } catch (OLAPException oe) {
                    // Do not worry about it if you throw problems it is not a valid filter
                }
                // True means the filter has to be redefined: a time dimension with no selection,
                // or with a condition that is not the relative time panel.
                if (isTimeDimension) {
                    // We have the RTF so we will set to new definition
                    if (advancedFilterModel.getSelectionCount() <= 0) {
                        return true;
                    } else {
                        Class conditionClass = getConditionClass(advancedFilterModel);

                        if (conditionClass == null ||
                            !OLAP_RELATIVE_TIME_CONDITION_CLASS_NAME.
                            equals(conditionClass.getName())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * From the Filter model and its selected condition will get and return the condition class
     * @return Class in the map
     * @param isFullSearch boolean
     * @param validModel AdvancedFilterModelInterface
     * @param selectedCondition String
     */
    private static Class getConditionClass(boolean isFullSearch, AdvancedFilterModelInterface validModel,
            String selectedCondition) {

        Class conditionClass = null;

        if (validModel != null) {
            // If we designate the selected map condition ensure it is correct
            if (selectedCondition != null) {
                FilterLogicTestNodeObjectMap objectMap =
                    (FilterLogicTestNodeObjectMap) validModel.getApplicationData();
                if (objectMap != null) {
                    Map map = objectMap.getFilterConditionMap();
                    if (map != null && map.containsKey(selectedCondition)) {
                        Object currentCondition = map.get(selectedCondition);
                        Object conditionObject = null;

                        if (currentCondition instanceof FilterConditionInterface) {
                            conditionObject = ((FilterConditionInterface) currentCondition).getCondition();
                        }

                        if (conditionObject instanceof Class) {
                            conditionClass = (Class) conditionObject;
                        }
                    }
                }
            }
            // The filter logic tree is searched only when the full search is requested and the map
            // gave no class.
            if (conditionClass == null && isFullSearch) {
                // Not found in the condition map, so look in the filter logic tree
                conditionClass = getConditionClass(validModel);
            }
        }
        return conditionClass;
    }

    /**
     * Determines the associated filter condition's class for the input
     * filter model
     * @param model AdvancedFilterModelInterface
     * @return Class
     */
    private static Class getConditionClass(AdvancedFilterModelInterface model) {

        Class conditionClass = null;
        FilterLogicTestNodeInterface filterLogicTestNode = getFilterLogicTestNode(model);

        if ( filterLogicTestNode != null ) {
            conditionClass = getConditionClass(filterLogicTestNode);
        }

        return conditionClass;
    }

    /**
     * From the filter model we will grab the only test node in the tree
     * @param model AdvancedFilterModelInterface
     * @return FilterLogicTestNodeInterface
     */
    private static FilterLogicTestNodeInterface getFilterLogicTestNode(AdvancedFilterModelInterface model) {

    	FilterLogicTestNodeInterface filterLogicTestNode = null;
    	
    	if ( model != null ) {
    		SimpleFilterLogicTreeInterface logicTree = model.getSelectionTree();
    		
    		if ( logicTree != null ) {
    			List testNodeList = logicTree.getUnderstoodTestNodeList();
    			
    			// A tree with zero test nodes, or with more than one, gives null.
    			if ( testNodeList != null && testNodeList.size() == 1 ) {
    				filterLogicTestNode = (FilterLogicTestNodeInterface) testNodeList.get(0);
    			}
    		}
    	}
    	
        return filterLogicTestNode;
    }

    /**
     * Returns the filter condition class from the input test node
     * @param filterLogicTestNode FilterLogicTestNodeInterface
     * @return Class
     */
    private static Class getConditionClass(FilterLogicTestNodeInterface filterLogicTestNode) {

    	Class conditionClass = null;
    	
    	if ( filterLogicTestNode != null ) {
    		FilterConditionInterface condition = filterLogicTestNode.getCondition();

    		if (condition != null) {
                Object conditionObject = condition.getCondition();

                if (conditionObject instanceof Class) {
                    conditionClass = (Class) conditionObject;
                }
            }
        }

        return conditionClass;
    }

}
