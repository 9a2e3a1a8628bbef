/*
 * Collects static helpers that turn business-query metadata into MDX text and run small MDX
 * queries against an OLAP cube. generateStepsForFilterExpression maps filter expressions to steps.
 * buildAsClauseForOrphanedFilter renders those steps around the member set built by
 * buildMembersDefinition. buildCoreExpression, buildMDXOnFlyExpression and getSortName resolve
 * data items to unique names or to MDX variable labels kept in a shared OLAPValues instance.
 * buildCacheKey joins the user, cube and filter labels into a connection key, and buildResultSet
 * wraps member names in a temporary named set and executes it. Metadata, prompt and connection
 * failures are logged and rethrown as GenerationException, mostly through
 * rethrowAsGenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

/**
 * A stateless utility whose members are all static, so any generation code can call the methods
 * without creating or preparing an instance; the only state shared between calls is the constants
 * below.
 */
public class MDXGenerationUtil
{
  /**
   * Padded parenthesis delimiters for generated MDX; the spaces sit inside the pair, so
   * LEFT_PARENTHESIS + x + RIGHT_PARENTHESIS yields "( x )".
   */
  final public static String LEFT_PARENTHESIS = "( ";

  final public static String RIGHT_PARENTHESIS = " )";

  /**
   * Square brackets quote MDX identifiers; the query builders below write the same characters as
   * literals, so a cube named Sales appears as [Sales] in the From clause.
   */
  final public static String MDX_LEFT_SET_SEPERATOR = "[";

  final public static String MDX_RIGHT_SET_SEPERATOR = "]";

  /**
   * The platform line separator, read once at class load; it separates members in generated sets
   * and prompt value lists so that the MDX spreads over several lines when logged.
   */
  final public static String NEWLINE = System.getProperty("line.separator");

  final public static String XJOIN = "CROSSJOIN";

  /**
   * The sort-family names that getTypeOfSortString compares, ignoring case, to decide which
   * action-type enumeration a sort direction string belongs to.
   */
  final public static String BusinessQuerySort = "BusinessQuerySort";

  final public static String DataItemSort = "DataItemSort";

  /**
   * Appended to a dimension, hierarchy or level unique name to ask for all its members, for
   * example [Geo].[City] becomes [Geo].[City].MEMBERS in buildMembersDefinition.
   */
  final public static String MEMBER = ".MEMBERS";

  final public static String IQ_IGNORE_STATE_OF_ISESSION = "IGNOREISESSION";

  /**
   * buildFilterKey compares the constructor option against this value, ignoring case; it admits
   * filter labels into the cache key and adds the IQINTERNALFILTER prefix.
   */
  final public static String IQ_INTERNAL_GENERATION = "GENERATION";

  final public static String DEFAULT_CONSTRUCTOR_BEHAVIOR = "DEFAULT_CONSTRUCTOR_BEHAVIOR";

  /**
   * Five spaces, used as one indentation step in formatted MDX.
   */
  final public static String TABOVER = "     ";
  
  /**
   * Set braces with a padding space on the outer side, so concatenated sets read as "{ a } ".
   */
  final public static String MDX_RIGHT_BRACKET = "} ";
  
  final public static String MDX_LEFT_BRACKET = "{ ";
  
  
  /**
   * When the filter DDL of resultItem has a total member, returns the set {{label},clause} so the
   * total comes before the clause's members; otherwise returns the clause unchanged. Example: a
   * label [Geo].[All Geo] and a clause [Geo].[Region].MEMBERS give {{[Geo].[All
   * Geo]},[Geo].[Region].MEMBERS}.
   */
  static public String addAllMemberToAddParents(DataItem resultItem, String clause, OLAPValues olapValues)
  {
    // add {All,Child} AllMember
    StringBuilder allDataItem = new StringBuilder(500);
    // Check if the resultItem has a Total All member e.g. All Regions
    if (olapValues.doesFilterDDLHaveTotal(resultItem))
    {
      // Label of the All member, also for prompt defined DDL
      String  allDataItemLabel = olapValues.getAllTotalLabelForDDL(resultItem); 
      // The inner braces turn the single total member into a set, so that it can be combined with
      // the clause set inside the outer braces.
      allDataItem.append("{{").append(allDataItemLabel).append("}," ).append(clause).append("}");
    }
    else
    {
      allDataItem.append(clause);
    }
    return allDataItem.toString(); 
}

  /**
   * Doubles every single quote so the value can be placed inside a quoted MDX definition such as
   * With Set [x] as '...'. For example O'Brien becomes O''Brien. A value with no quote is returned
   * as the same reference, and a null value throws NullPointerException.
   */
  static public String repairQuotes(String value)
  {
    String returnValue = value;
    String single_quote = "'";
    if (value.indexOf(single_quote) > -1)
    {
      returnValue = value.replace(single_quote, "''");
    }

    return returnValue;

  }

  /**
   * Appends addingList to addedToList but skips a null or empty source, so callers can pass step
   * lists that may be missing; addedToList itself must not be null.
   */
  static public void addToList(List addedToList, List addingList)
  {
    if (addingList != null && addingList.size() > 0)
    {
      addedToList.addAll(addingList);
    }
  }

  /**
   * Writes the message at debug level under the logger of thisClass, and only when debug is
   * enabled for that class; the caller has already built the string.
   */
  static public void applyDebugStatement(String string, Class thisClass)
  {
    if (Logger.isDebugEnabled(thisClass))
    {
      Logger.debug(string, thisClass);
    }
  }

  /*
   * Wraps the value in Descendants() when the member tuple includes all descendants
   */
  static public String applyFilterAttributes(String value, MemberTuple memberTuple)
  {
    StringBuilder valueWithAttributes = new StringBuilder();
    // Each result starts with NEWLINE so consecutive members in a set line up one per line. For
    // example, [Geo].[USA] with all descendants gives a newline followed by
    // Descendants([Geo].[USA]).
    if (memberTuple.isIncludeAllDescendents())
    {
      valueWithAttributes.append(NEWLINE).append("Descendants(").append(value).append(")");
    }
    else
    {
      valueWithAttributes.append(NEWLINE).append(value);
    }
    return valueWithAttributes.toString();
  }
/*
 * This method takes two List objects  and verifies that they are comprised of the same object types
 * This method would need to be changed to accommodate Date, Double and Float differences 
 */
  static public boolean areListsDifferent(List input1, List input2)
  {
    boolean isDifferent = false;
    // Two empty lists count as the same, whatever their element types would have been.
    if (input1.size() == 0 && input2.size() ==0)
    {
      return isDifferent;
    }
  
    // Compares position by position. Strings are compared by content, ignoring case, and other
    // objects only by runtime class, so Integer 1 and Integer 2 match. For example ["a", 5]
    // against ["A", 7] returns false, while ["a"] against [5] returns true. Lists of different
    // sizes return true at once.
    if (input1.size() == input2.size())
    {
      
      Iterator iterator = input1.iterator();
        int count = 0;
        while(iterator.hasNext())
        {
          Object objectInList1 = iterator.next();
          Object objectInList2 = input2.get(count);
          count ++;
          
          if (objectInList1 instanceof String && objectInList2 instanceof String)
          {
              if(!objectInList1.toString().equalsIgnoreCase(objectInList2.toString()))
              {
                isDifferent = true;
                return isDifferent;
                
              }
          }
          else
          {
            if(!objectInList1.getClass().equals(objectInList2.getClass()))
            {
              isDifferent = true;
              return isDifferent;
              
            }
          }
        }
     return isDifferent;   
      
    }
    else
    {
      isDifferent = true;
      return isDifferent;
    }
    
     
  }
  
  /**
   * Maps a primitive to the shared Boolean.TRUE or Boolean.FALSE constant instead of allocating a
   * new wrapper.
   */
  static protected Boolean BooleanValue(boolean value)
  {
    if (value) return Boolean.TRUE;
    else return Boolean.FALSE;
  }

  /**
   * Returns true only when the value equals Boolean.TRUE; a non-Boolean object gives false and a
   * null value throws NullPointerException.
   */
  static protected boolean BooleanObjectValue(Object value)
  {
    if (value.equals(Boolean.TRUE))
      return true;
    else
      return false;
  }
/*
 * Convert a String into a java.lang.Boolean. Case is ignored
 * The only Strings that return Boolean.TRUE are "true". All others return false.
 */
  static protected Boolean BooleanStringValueOf(String value)
  {
    if (value.equalsIgnoreCase("true"))
      return Boolean.TRUE;
    else
      return Boolean.FALSE;
  } 
  
  /**
   * Builds the AS Clause expression that returns the final filtered result that the
   * orphaned filter should return.
   * @param filter the filter item to apply.
   * @param filterDataItem the data item the filter applies to.
   * @param model the current data selection.
   * @param olapValues the OLAP values of the current generation.
   * @return the Set expression containing the result of the filter/steps.
   */
  static public String buildAsClauseForOrphanedFilter(FilterItem filter, DataItem filterDataItem , DataSelection model, OLAPValues olapValues)
      throws GenerationException
  {
    StringBuilder asClause = new StringBuilder();
    // The core set is the member set of the filtered data item, built from the same OLAPValues. It
    // is returned unchanged when the filter expression produces no step, for example when the
    // expression is of a type generateStepsForFilterExpression does not convert.
    String coreExpression = buildMembersDefinition(filterDataItem, olapValues, model);
    
    ExpressionInterface filterExpression = filter.getExpression();
    StepInterface step = generateStepsForFilterExpression(filterExpression);
    
    if(step == null)
    {
      return coreExpression;
    }
    
    // finding if a member filter is a ByGroup filter
    String filterId = "";
    // A failed ID lookup is logged and rethrown, and a null ID is rejected with the same message.
    // Both paths throw, so the ByGroup test below always receives a non-null ID.
    try
    {
      filterId = filter.getID();
    }
    catch ( InvalidIDException iE )
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")};
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      Logger.error(filter.toString(), MDXGenerationUtil.class);
      rethrowAsGenerationException(msF,(Exception)iE);
    }
    
    if ( filterId == null)
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")};
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      Logger.error(filter.toString(), MDXGenerationUtil.class);
      throw new GenerationException(msF);
    }

    // Only member filter expressions with a non-empty ID are checked for ByGroup; an empty ID
    // leaves isOldByGroup false, so such a member step is then rejected below unless it is a
    // slicer.
    boolean isOldByGroup = false;
    if (filterExpression instanceof MemberFilterExpression)
    {
      if (filterId.length() > 0)
      {
        isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, model, filterId, filter);
      }
    }

    // Picks the MDX form by step type. Member filters go to MemberFilter, data-based filters are
    // wrapped as { FILTER({core}, condition) }, and compound steps are rendered by a StepManager.
    // Any other step type leaves the clause empty, so an empty string is returned.
    if (step instanceof DataItemMemberFilter)
    {
    // Only slicer filters and ByGroup filters are allowed as member filters here
      if ( !(filterExpression instanceof SlicerFilterExpression) && ! isOldByGroup )
      {
        throw  new GenerationException(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilBadMemFilter.txt"));
      }
      asClause.append(MemberFilter.getMDXExpression(model, coreExpression, (DataItemMemberFilter) step));

    }
    else if (step instanceof DataItemDataBasedFilter)
    {
      StringBuilder filterExp = new StringBuilder();
      // The opening FILTER text is handed to DataBasedFilter, which appends the condition, and the
      // closing ") }" is appended here, so the two must stay paired. With the core
      // [Geo].[City].MEMBERS the result is { FILTER({[Geo].[City].MEMBERS}, condition) }.
      filterExp.append(" { FILTER({").append(coreExpression).append("}, "); 
      asClause.append(DataBasedFilter.getMDXExpression(model, filterExp.toString(), (DataItemDataBasedFilter) step, olapValues)).append(") }");
    } 
    else if (step instanceof CompoundStep)
    {
      StepManager manager = new StepManager((CompoundStep)step);
      // The manager receives this generation's OLAPValues before generateMDX is called, so the
      // sub-steps it renders use the same value cache as the rest of the query.
      manager.setOLAPValue(olapValues);
      asClause.append(manager.generateMDX(model, coreExpression));
    } 

    if (Logger.isDebugEnabled( MDXGenerationUtil.class))
    {
      Logger.debug( "Building AS Clause for orphaned filter: " + asClause.toString(), MDXGenerationUtil.class);
    }
    return asClause.toString();
  }
  /**
   * Creates the key to be used for accessing the current cube's OLAPConnection.
   * @param businessModel  the current business model.
   * @param constructor The options that may effect the construction of the cacheKey 
   * @return String the unique cache key.
   */  
  static public String buildCacheKey(BusinessModel businessModel, String constructor) throws IQueryServicesException
  {
	  String fullKey = null;		  
	  String key1;
	  String key2;
	  String key3;
	  try
	  {
		  // The key is the user name, the cube name and the filter part joined with no separator.
		  // For example, user u1 on cube Sales with no key filters gives u1SalesNone, so each user
		  // and cube combination gets its own connection entry.
		  key1 = businessModel.getSession().getUserContext().getName();
		  key2 = OLAPConnectionInfoUtil.getCubeName(businessModel);  
		  key3 = buildFilterKey(businessModel, constructor);
		  // A blank filter part is replaced by None, so a key never ends with the bare cube name.
		  if ( key3.trim().length() == 0)
		  {
			  key3 = "None";
		  }
		  fullKey = new StringBuffer().append(key1).append(key2).append(key3).toString();
	  }
	  catch (RemoteException e)
	  {
		  // A RemoteException from any of the three lookups becomes an IQueryServicesException,
		  // with the original exception kept as the cause.
		  throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.badKey.txt"),e);
	  }

	  return fullKey;
  }
	/***
	 * builds the core expression of an OLAP dataItem to be used in generation 
	 * @param expression
	 * @param olapValues
	 * @return
	 * @throws GenerationException
	 */
	public static String buildCoreExpression(ExpressionInterface expression,
			                                     OLAPValues olapValues) throws GenerationException
	{
		String returnValue = "";
		try
		{
			// A plain measure resolves to its unique name. Constants, string expressions and
			// prompts resolve through getExpressionValue with the current DataSelection, so that
			// prompts can read the values set on it.
			if (expression instanceof Measure)
			{
				String measureName = null;
				measureName = ((Measure) expression).getUniqueName();  
				returnValue = measureName;
			} 
			else if (expression instanceof ConstantExpression ||
				  expression instanceof StringExpression ||
				  expression instanceof Prompt		)
			{
				returnValue = getExpressionValue(expression, olapValues.getDataSelection());
			} 
			else
			{
				// Every other expression is handled as a DataItem. An MDX variable that OLAPValues
				// has already registered for the item supplies the label returned below.
				MDXVariable mdxVar = (MDXVariable)olapValues.getOLAPValue((DataItem)expression, OLAPItemType.MDXVARIABLE);				
				
				if (expression instanceof DataItem)
				{
					StructureOfDataItem structure = ((DataItem) expression).getStructure();
					BusinessModel model = ((DataItem) expression).getBusinessModel();
					Role role = Role.COLUMN;
					if(model instanceof DataSelection)
					{
						role = ((DataSelection) model).getResultItemRole((DataItem) expression);
					}
					
					if(role == null)
					{ //if we got a null value (no role defined), default to column
						role = Role.COLUMN;
					}
					
					// A measure-structured data item whose expression is a plain Measure returns
					// the measure's unique name plus a trailing space, before any MDX variable is
					// consulted.
					if (structure == StructureOfDataItem.STRUCTURE_MEASURE)
					{ 
						ExpressionInterface expr;
						expr = ((DataItem) expression).getExpression();
						if (expr instanceof Measure)
						{
							returnValue =   new StringBuffer().append(((Measure) expr).getUniqueName())
																.append(" ")
																.toString();
							return returnValue;
						}
					} // End of if (structure==
				} // End of if (expression instanceof DataItem)
				// Otherwise the label of the registered variable is used. When none is registered,
				// a new MDXVariable is built for the item and labelled with the measure caption
				// from OLAPValues, and that label is returned.
				if(mdxVar != null)
				{
					returnValue = mdxVar.getLabel();
				}
				else
				{
					MDXVariable mdxVariable = new MDXVariable(olapValues.getMetadataInterface(),(DataItem)expression, true);
					mdxVariable.setLabel(olapValues.getMeasureCaption() );
					returnValue = mdxVariable.getLabel();
				}
				
			}// End of else
		} 
		catch (MetadataException e)
		{
			// A MetadataException from a unique-name or prompt lookup is logged and rethrown.
			// rethrowAsGenerationException always throws, so the final return is reached only on
			// success.
			Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt")}; 
			Logger.error(expression.toString(), MDXGenerationUtil.class);
			MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
			rethrowAsGenerationException(msF,(Exception)e);
		}
		
		return returnValue;
	}
/**
* This will build a list of all DataItems that other result items (calculated, time based
* or fraction of total items) are based on.
* The need for this arises because some DataItems are not root level DataItems, but based on other dataItems.
*/
  static public List buildDataItemListInOtherDataItems(DataSelection model, List resultItems )
  {
    List allDataItemInOtheDataItemsRelativeToDataItem = new ArrayList();
    List otherDataItems = new ArrayList();
    //Look at result items and checks for other dataItems
    ListIterator listItA = resultItems.listIterator();
    // First pass: keep the result items, DataItem or DataItemReference, whose expression is an
    // OLAP resource-aware string, a time measure or a fraction of total. Entries of any other kind
    // are ignored.
    while (listItA.hasNext())
    {
      Object item = listItA.next();
      if (item instanceof DataItem)
      {
        ExpressionInterface expression = ((DataItem) item).getExpression();
        if (    expression instanceof OLAPResourceAwareStringExpression 
             || expression instanceof TimeExpressionMeasure
             || expression instanceof FractionOfTotalExpression
             )
        {
          otherDataItems.add(item);
        }
      }
      else if (item instanceof DataItemReference) 
      {
        ExpressionInterface expression = ((DataItemReference) item).getExpression();
        if (    expression instanceof OLAPResourceAwareStringExpression 
             || expression instanceof TimeExpressionMeasure
             || expression instanceof FractionOfTotalExpression
           )
        {
          otherDataItems.add(item);
        }        
      }
    }
    
    // Now check that other DataItems for resources
    ListIterator listItA1 = otherDataItems.listIterator();
    // Second pass: collect what each kept item depends on. String and time expressions contribute
    // all their DataItem resources, while a fraction of total contributes only its numerator.
    // Duplicates are not removed, so an item used by two calculations appears twice.
    while (listItA1.hasNext())
    {
      Object item = listItA1.next();
      //Check for DataItems as resources
      if (item instanceof DataItem)
      {
        ExpressionInterface expression = ((DataItem) item).getExpression();
        if (expression instanceof OLAPResourceAwareStringExpression || expression instanceof TimeExpressionMeasure)
        {
          
          allDataItemInOtheDataItemsRelativeToDataItem.addAll(((DataItem)item).getResources(DataItem.class, 65535));
        }
        else if (expression instanceof FractionOfTotalExpression)
        {
          FractionOfTotalExpression fTE = (FractionOfTotalExpression) expression;
          allDataItemInOtheDataItemsRelativeToDataItem.add(fTE.getNumerator());          
        }
      }
      else if (item instanceof DataItemReference) 
      {
        ExpressionInterface expression = ((DataItemReference) item).getExpression();

        if (expression instanceof OLAPResourceAwareStringExpression || expression instanceof TimeExpressionMeasure)
        {
          allDataItemInOtheDataItemsRelativeToDataItem.addAll(((DataItemReference)item).getResources(DataItem.class, 65535));
        }
        else if (expression instanceof FractionOfTotalExpression)
        {
          FractionOfTotalExpression fTE = (FractionOfTotalExpression) expression;
          allDataItemInOtheDataItemsRelativeToDataItem.add(fTE.getNumerator());
        }
      
      }
    }

    return allDataItemInOtheDataItemsRelativeToDataItem;
  }
  
    
  /**
* This will build a list of all DataItems that are present in any of the sorts
* for both Rows and Columns, and also in the DataItem level sorts if allSort is true.
*/

  static public List buildDataItemListInSort(DataSelection model, boolean allSort )
  {
    List allDataItemInAnySort = new ArrayList();
    List morelist = new ArrayList();
    
    //First do all row and column Sorts
    ListIterator listItA = model.getSortCriteria(Role.ROW).listIterator();
    while (listItA.hasNext())
    {
      Object item = listItA.next();
      if (item instanceof DataItem)
      {
        allDataItemInAnySort.add((DataItem)item);  
      }
      else if (item instanceof List) // nested sort criteria are represented as a list
      {
        morelist.addAll((List)item);
      }
    }

     //Columns    
    ListIterator listItA1 = model.getSortCriteria(Role.COLUMN).listIterator();
    while (listItA1.hasNext())
    {
      Object item = listItA1.next();
      if (item instanceof DataItem)
      {
        allDataItemInAnySort.add((DataItem)item);  
      }
      else if (item instanceof List)
      {
        morelist.addAll((List)item);
      }
    }
    
    // Check for any DataItem level SortCriteria
    if (allSort)
    {
      ListIterator listIt = model.getResultItems().listIterator();
      while (listIt.hasNext())
      {
        Object item = listIt.next();
        if (item instanceof DataItem) 
        {
          DataItem daItem = (DataItem)item;
          morelist.addAll(daItem.getSortCriteria());  
        }
      }
    }
    // Now pull out any DataItems from the nested lists
    ListIterator listItA2 = morelist.listIterator();
    // Only DataItem entries of the gathered lists are kept. The flattening goes one level deep, so
    // a list nested inside a nested list is skipped, and duplicates across row, column and item
    // sorts remain.
    while (listItA2.hasNext())
    {
      Object item = listItA2.next();
      if (item instanceof DataItem)
      {
        allDataItemInAnySort.add((DataItem)item);
      }
    }
    
    return allDataItemInAnySort;
  }

  /**
   * Collects the data items referenced by the model's row and column steps. When allSteps is true
   * it also adds each result item that has steps, together with the items those steps reference.
   * Every row or column step must be a BaseFilter and every result item a DataItem, or the casts
   * throw ClassCastException.
   */
  static public List buildDataItemListInSteps(DataSelection model, boolean allSteps )
  {
    List allStepInQuery = new ArrayList();
    List dataItemInSteps = new ArrayList();

    addToList(allStepInQuery, model.getSteps(Role.ROW));    
    addToList(allStepInQuery, model.getSteps(Role.COLUMN)); 
    
    Iterator check =  allStepInQuery.iterator();
    while (check.hasNext())
    {
      BaseFilter step = (BaseFilter) check.next();
      dataItemInSteps.addAll(step.getResources(DataItem.class, 65535));
    }
    
    if (!allSteps)
    {
      return dataItemInSteps;
    }
    else 
    {
      ListIterator listIt = model.getResultItems().listIterator();
      while (listIt.hasNext())
      {
        DataItem resultItem = (DataItem)listIt.next();
        if (resultItem.hasSteps())
        {
          List steps = resultItem.getSteps();
          if (steps.size() > 0)
          {
            // The result item itself is added before its step resources, so the caller sees the
            // item that owns the filters as well as the items the filters read.
            dataItemInSteps.add(resultItem);
            Iterator iterator = steps.iterator();
            while(iterator.hasNext())
            {
              StepInterface resultStep = (StepInterface)iterator.next();
              dataItemInSteps.addAll(resultStep.getResources(DataItem.class, 65535));
            }
          }
        }
      }
    }
    
    return dataItemInSteps;
  }
  
  /**
   * Creates the key part for the filters used to access a prior OLAPConnection
   * @param businessModel  the current business model.
   * @return String the filter part of the unique key.
   */    
  private static String buildFilterKey(BusinessModel businessModel, String constructor) throws IQueryServicesException
  { 
	  String key3 = "";

	  // Filter labels enter the key only for a look-through data selection or for internal
	  // generation. Every other model gets None, so all such queries for one user and cube share a
	  // key.
	  if ( (businessModel instanceof LookThroughDataSelection) || (constructor.equalsIgnoreCase(MDXGenerationUtil.IQ_INTERNAL_GENERATION)))
	  {

		  DataSelection model = null;
		  if ( businessModel instanceof DataSelection )
		  {
			  model = (DataSelection)businessModel;
			  List filterKeyList  = new ArrayList();
			  // Convert to list
			  Iterator filterIt = model.getEffectiveFilters().iterator();
			  while ( filterIt.hasNext())
			  {
				  FilterItem filterItemDefinition = (FilterItem) filterIt.next();
				  ExpressionInterface filterExpression = MDXGenerationUtil.getRealEffectiveFilter(filterItemDefinition, model);

				  if ( (filterExpression instanceof TimeFilterNParallelPeriodsExpression)
						  || (filterExpression instanceof TimeFilterNPeriodsExpression)
						  || (filterExpression instanceof TimeFilterFirstLastPeriodsExpression)
						  || (filterExpression instanceof TimeRangeFilterExpression)
						  || (filterExpression instanceof MemberFilterExpression)
						  )
				  {
					  String filLabel = filterItemDefinition.getLabel();
					  // A filter without a label falls back to its intra-model ID, so it still
					  // changes the key.
					  if (filLabel.length() == 0)
					  {
						  filLabel = filterItemDefinition.getIntraModelID();
					  }
					  filterKeyList.add(filLabel);
				  } 
			  }
			  ListIterator listIterator = filterKeyList.listIterator();

			  StringBuilder sb = new StringBuilder(500);
			  while (listIterator.hasNext() )
			  {             
				  sb.append((String) listIterator.next());
			  }
			  // Labels are joined with no separator and then trimmed. Internal generation adds the
			  // IQINTERNALFILTER prefix so its key differs from a look-through key with the same
			  // filters; filters Region and Year give IQINTERNALFILTERRegionYear. No qualifying
			  // filter gives None.
			  if (constructor.equalsIgnoreCase(MDXGenerationUtil.IQ_INTERNAL_GENERATION) && filterKeyList.size() > 0 )
			  {
				  key3 = new StringBuffer().append("IQINTERNALFILTER").append(sb.toString().trim()).toString();
			  }
			  else if (filterKeyList.size() > 0 )
			  {
				  key3 = sb.toString().trim();
			  }

			  else
			  {
				  key3 = "None";
			  }   
			  filterKeyList = null;
		  } 
		  else
		  {
			  key3 = "None";
		  }
	  }
	  else 
	  {
		  key3 = "None";	    
	  }

	  return key3;
  }
  
  /**
	 * This will build the MDX expression that represents the on-the-fly expression of a dataItem,
	 * including resource-aware string expressions.
	 */
	static public String buildMDXOnFlyExpression(DataItem dataItem)
										  throws GenerationException
	{
		BusinessModel model = dataItem.getBusinessModel();
		// A fresh DataSelection over the item's model is used for cube lookups, and the finally
		// block disposes it on every exit, including the early returns.
		DataSelection ds = DataSelectionFactory.newDataSelection(model);
		String text;
		try{
		    OLAPConnectionInfoUtil.getCube(ds);
			ExpressionInterface expression = dataItem.getExpression();

			// A dimension resolves, without server utilities, to the unique name of the first
			// level below All in its first hierarchy.
			if (expression instanceof Dimension)
			{
				return MDXGenerationUtil.getDimensionExpression((Dimension)expression,null);
			}
		// Get the starting or top-most level name to build the hierarchy expression
			if ( expression instanceof Hierarchy)
			{
				// A hierarchy needs its starting level name and the cube metadata; the metadata
				// interface is released after the hierarchy expression is built. A null expression
				// from the utilities ends in a GenerationException.
				String startingLevelName = getStartingLevel(dataItem);
				String hierarchy =null;
				OLAPServerUtilities olapSerUtil = OLAPServerUtilities.getInstance();
				try
				{
					olapSerUtil.setOlapMetadata(ds, OLAPConnectionInfoUtil.getCubeName(ds));
					hierarchy = olapSerUtil.getHierarchyExpression((Hierarchy) expression ,startingLevelName);
					
					MetadataInterface metaDataI = olapSerUtil.getOlapMetadata();
					
					//release metadata connection after done
					BusinessQueryOLAPUtil.releaseMetadataInterface(metaDataI); 		
					
				}
				catch (MetadataException me)
				{
					Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaExcHier.txt")};
					Logger.error(expression.toString(), MDXGenerationUtil.class);
					MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
					rethrowAsGenerationException(msF,(Exception)me);
				}
				catch (IQueryServicesException e)
				{
					GenerationException ee = new GenerationException(e,IQDataServicesResourceBundle.getStringResource("OLAPStrategyNoMetadataI.txt"));
					throw ee;
				}
				  
				if (null != hierarchy){
					return hierarchy;
				}
				Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationIllegalExpression.txt")}; 
				Logger.error(expression.toString(), MDXGenerationUtil.class);
				MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
				GenerationException e = new GenerationException(msF);
				throw e;
			}
			else if ( expression instanceof Level )
			{
				// Levels and measures map directly to their unique names. Fraction-of-total items
				// have no on-the-fly MDX form here and are rejected.
				return MDXGenerationUtil.getLevelExpression((Level) expression);
			} 
			else if ( expression instanceof Measure)
			{
				return MDXGenerationUtil.getMeasureExpression((Measure)expression);
			}
			else if ( expression instanceof FractionOfTotalExpression)
			{
				Object msgArgs2[] = {IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt")} ;
				MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
				Logger.error(expression.toString(), MDXGenerationUtil.class);
				GenerationException e = new GenerationException(msF);
				throw e;
				
			}
			 
			// Any expression that is not a resource-aware string yields an empty string rather
			// than an error.
			if (!(expression instanceof ResourceAwareStringExpression))
			{
				return "";
			}
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
			HashMap resourceToMDXMap;	
			try{
				resourceToMDXMap = new HashMap();
				// Look for any resources or objects upon which this string may be based
				List resources = resourceExp.getResources(BusinessModelResource.class, 65535); 

				// Each resource referenced by the string is mapped to its MDX name: data items
				// recursively through this method, and physical dimensions, hierarchies, levels
				// and measures through BusinessQueryOLAPUtil. Any other resource type is an error.
				// getText then replaces each resource in the expression text with its mapped name.
				for (int i = 0; i < resources.size(); i++)
				{
					BusinessModelResource bmaResource =(BusinessModelResource) resources.get(i);
					if (bmaResource instanceof DataItem)
					{
						DataItem di =(DataItem)bmaResource;
						// The recursive call creates and disposes its own DataSelection for the
						// nested item, so deep chains of data items repeat the cube lookup at each
						// level.
						resourceToMDXMap.put(di, buildMDXOnFlyExpression(di));
					} 
					else if (bmaResource instanceof Dimension)
					{
						
						Dimension physDimension =(Dimension) bmaResource;
						String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
													
						resourceToMDXMap.put(physDimension, dimName);
					} 
					else if (bmaResource instanceof Hierarchy)
					{
						Hierarchy physHierarchy = (Hierarchy)bmaResource;
						String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
						
						resourceToMDXMap.put(physHierarchy, hierName);
					} 
					else if (bmaResource instanceof Level) 
					{
						Level physLevel = (Level)bmaResource;
						String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
						
						resourceToMDXMap.put(physLevel, levelName);
						
					} 
					else if (bmaResource instanceof Measure) 
					{
						Measure physMeasure =(Measure) bmaResource;
						String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
						
						resourceToMDXMap.put(physMeasure, measureName);
							
					} 
					else
					{
						// Unsupported resource type
						Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationIllegalExpression.txt")}; 
						Logger.error(expression.toString(), MDXGenerationUtil.class);
						MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
						GenerationException e = new GenerationException(msF);
						throw e;
					} 
				} // End for loop

				// Replace the referenced resources in the string by their MDX names
				text = resourceExp.getText(resourceToMDXMap);

			} catch(MetadataException me)
			{
				ds.dispose();
				Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaHFly.txt")}; 
				Logger.error(expression.toString(), MDXGenerationUtil.class);
				MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
				rethrowAsGenerationException(msF,(Exception)me);
				return "";
			}
		}finally{
			ds.dispose();
		}
		
		return text;
	}
  /*
   * This method requires as input an Olap MetadataInterface, and returns the local name
   * of the Measures dimension for the locale of that MetadataInterface.
   */
  private static String getMeasureLabelFromCube(MetadataInterface metadataInterface)
  {
  
    Filter filterTest = new Filter();
    String returnValue = "";
    try
    {
      // For a non-null interface, returns the bracketed property-file name for the interface's
      // locale. An OLAPException from the locale lookup is only logged, which leaves an empty
      // string rather than null.
      if (metadataInterface != null)
      {
        returnValue =  getLocalMeasure(metadataInterface.getLocale());
      }
    }
    catch(OLAPException e)
    {
      Object[] msgArgs2 = {  IQDataServicesResourceBundle.getStringResource("OLAPValuesNoMeasure.txt")
                             , filterTest.toString()
                             , e.getLocalizedMessage()
                           }; 
      Logger.debug(msgArgs2.toString(), OLAPValues.class);
    }
    return returnValue;
    
    
  }
  /**
   * Builds the member query, for doing calculations 
   * @param resources list of Resources
   * @param exprText String calculated expression
   * @param cubeName String cube name
   * @return string String MDX Expression
   */   
  static  public String buildMemberQuery(List resources, String exprText, String cubeName, BusinessModel businessModel) throws GenerationException
  {
    String dimName =  null;
    Measure measure = null;

    // Initialize measure by looking at the resource expression
    Iterator it = resources.iterator();
    // The first Measure among the resources fixes the dimension the temporary member is created
    // in. Without one, the localized Measures dimension name from getLocalMeasure is used.
    while ( it.hasNext() )
    {
      Object obj = it.next();
      if ( obj instanceof Measure )
      {
        measure = (Measure) obj;
        break;
      }

    }
    // Now initialize dim by "Measures" Dimension
    if (measure != null)
    {
      try
      {
        dimName = measure.getDimensionName();
        // The dimension name is bracketed, for example Measures becomes [Measures], so the member
        // name built below is a qualified MDX name.
        dimName = new StringBuffer().append("[").append(dimName).append("]").toString();
      }
      catch(MetadataException me)
      {
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaExcQuery.txt")}; 
        Logger.error(measure.toString(), MDXGenerationUtil.class);
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        rethrowAsGenerationException(msF,(Exception)me);
      }
    }
    else
    {
      dimName = getLocalMeasure(businessModel, null);
    }
    
    // Escape single quotes of the calculated expression
    exprText = MDXGenerationUtil.repairQuotes(exprText);

    // The temporary member is named dimension.[BIQTempMem<random>], for example
    // [Measures].[BIQTempMem12345]. The random suffix makes a clash with a real member or with a
    // concurrent query unlikely, but it does not rule one out.
    String memberName = new StringBuffer().append(dimName).append(".").append("[").append("BIQTempMem").append(getRandom()).append("]").toString();
    StringBuilder mdxExpression = new StringBuilder(100000);

    // Produces Member [Measures].[BIQTempMem12345] as 'expr' followed by a space. The expression
    // sits inside single quotes, which is why repairQuotes runs first.
    mdxExpression.append("Member").append(" ").append(memberName).append(" as ").append("'").append(exprText).append("' ");      
    
    // The third argument is the temporary member name, so the generated Select returns the
    // calculated member on columns.
    return buildMemberQuery(mdxExpression.toString(), cubeName, memberName) ;
  }
  /**
   * Builds the member query for doing calculations 
   * @param exprText String
   * @param cubeName String
   * @param memberName String - unique Name for temporary member
   * @return string String MDX Expression
   */   
  
  static private String buildMemberQuery(String exprText, 
                                         String cubeName, 
                                         String memberName) throws GenerationException
  {
    // Wraps a WITH definition into a complete query: With definition Select {member} on columns
    // From [cube]. For the cube Sales the query ends with From [Sales].
    StringBuilder mdx = new StringBuilder(1000);
    mdx.append("With ").append(exprText)
    .append(" Select ")
    .append("{").append(memberName)
    .append("}")
    .append(" on columns From ")
    .append("[").append(cubeName).append("]");
    
    return mdx.toString();
  }
  
  static public String buildMemberQuery(String exprText, 
                                        String cubeName, 
                                        String memberName, 
                                        boolean isResourceExpression) throws GenerationException
  {
    StringBuilder mdx = new StringBuilder(9000);
    // A plain set expression goes straight into a NON EMPTY column axis, for example Select NON
    // EMPTY {[Geo].[Region].MEMBERS} on columns From [Sales]. In the resource case, exprText must
    // be a member definition that can follow With, and memberName must name the member it defines.
    if (! isResourceExpression)
    {
      mdx.append(" Select NON EMPTY ")
         .append("{").append(exprText)
         .append("}")
         .append(" on columns From ")
         .append("[").append(cubeName).append("]");
  
      return mdx.toString();
    } 
    else
    {
      return buildMemberQuery( exprText,  cubeName,  memberName) ;
    }
    
  }
  
  /**
   * Builds the MDX definition of an expression.
   * Builds a string expression capable of returning every individual member of the parameter expression. 
   * @param dataItem any expression capable of returning an MDX element
   * @return String expression for the usage in an MDX query or expression
   */
   
  static public String buildMembersDefinition(DataItem dataItem, OLAPValues olapValues, DataSelection dataSelection) throws GenerationException
  {
    StringBuilder coreExpression = new StringBuilder();
    ExpressionInterface expression = dataItem.getExpression();

    if ( (expression instanceof Dimension) || (expression instanceof Hierarchy) || (expression instanceof Level) )
    {
      // For dimension, hierarchy and level items, an applied filter DDL narrows the root whose
      // members are listed. The query property that ignores drill-up for ByGroup values turns that
      // narrowing off.
      boolean ignoreDrillUp = dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES);

      if (olapValues.isFilterDDLApplied( dataItem,  false) && !ignoreDrillUp)
      {
        // get filter and create return value for *.MEMBERS
        ExpressionInterface dIFilterExpression = olapValues.getFilterExpressionListForDDL(dataItem.getLabel());
        
        // Default behaviour
        StringBuilder stValue = new StringBuilder(9000);
        // The default root is the bracketed dimension name, so a dimension Geo gives [Geo] and the
        // result [Geo].MEMBERS when no filter supplies a root.
        stValue.append("[").append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.DIMNAME)).append("]");
        String valueOf = stValue.toString();
        

        if (dIFilterExpression instanceof  MemberFilterExpression ||
            dIFilterExpression instanceof TimeFilterExpression ||
            dIFilterExpression instanceof TimeRangeFilterExpression)
        {
          // Member, time and time-range filters supply their member level root. When the filter
          // uses a prompt, the prompt's root is taken unless it is null or empty. A negated filter
          // ignores both and uses the item's own unique name. The three branches apply the same
          // rule to the three expression types.
          String root = null;
          if (dIFilterExpression instanceof   MemberFilterExpression)
          {
            MemberFilterExpression mfe = (MemberFilterExpression) dIFilterExpression;
            // If the filter uses a Prompt then use the prompt's member level root
            if (mfe.getResources(Prompt.class, 65535).size() > 0)
            {
              root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
            }
            if (root == null)
            {
              root = mfe.getMemberLevelRoot();
            }
            else if (root.length() == 0)
            {
              root = mfe.getMemberLevelRoot();

            }
            if  (( mfe).isNegated())
            {
              root = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
            }

          }          
          else if (dIFilterExpression instanceof TimeFilterExpression)
          {
            TimeFilterExpression mfe = (TimeFilterExpression) dIFilterExpression;
            // If the filter uses a Prompt then use the prompt's member level root
            if (mfe.getResources(Prompt.class, 65535).size() > 0)
            {
              root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
            }
            if (root == null)
            {
              root = mfe.getMemberLevelRoot();
            }
            else if (root.length() == 0)
            {
              root = mfe.getMemberLevelRoot();

            }
            if  (( mfe).isNegated())
            {
              root = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
            }
           
          }
          else if (dIFilterExpression instanceof TimeRangeFilterExpression)
          {
            TimeRangeFilterExpression mfe = (TimeRangeFilterExpression) dIFilterExpression;
            // If the filter uses a Prompt then use the prompt's member level root
            if (mfe.getResources(Prompt.class, 65535).size() > 0)
            {
              root = olapValues.getPromptMemberLevelRoot(dataItem.getLabel());
            }
            if (root == null)
            {
              root = mfe.getMemberLevelRoot();
            }
            else if (root.length() == 0)
            {
              root = mfe.getMemberLevelRoot();

            }
            if  (( mfe).isNegated())
            {
              root = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
            }
     
          }
          // use the filter root when one was found
          if ( root != null )
          {
            valueOf = root;
          }
          
        }
         
        // Whichever root was chosen gets .MEMBERS appended; for example the root [Geo].[Europe]
        // gives [Geo].[Europe].MEMBERS.
        coreExpression.append(valueOf).append(MEMBER);
      } 
      else
      {
        // Without an applied filter, or when drill-up is ignored, the item's own unique name gets
        // .MEMBERS.
        coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME)).append(MEMBER);
      }
    }
    else if ( expression instanceof ResourceAwareStringExpression)
    {
      ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;                

      // A resource-aware string uses the RASE name stored in OLAPValues and falls back to the
      // item's unique name when no RASE name is stored.
      Object RASEString = olapValues.getOLAPValue(dataItem, OLAPItemType.RASENAME);
      if (RASEString == null)
      {
        RASEString = olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME);
      }
      boolean isMembers  = true;
      String RaseStringS = RASEString.toString();
      // isMembers is cleared when MEMBERS appears anywhere after the first character, ignoring
      // case, so .MEMBERS is not appended twice. [Geo].[City].Members is kept as it is, while
      // [Geo].[City] later gets .MEMBERS.
      int indexOFMem = RaseStringS.toUpperCase().indexOf("MEMBERS");
      
      if (indexOFMem > 0)
      {
        isMembers = false;
      }
      
      List resources = resourceExp.getResources(BusinessModelResource.class, 65535); 
      // A string with no resources appends the unique name, and the loop below then runs zero
      // times.
      if (resources.size() == 0)
      {
        coreExpression.append((String)(olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME)));
      }
      // For hierarchy, measure, dimension, level and data-item resources, the first resource alone
      // decides the form, because each of those branches breaks. A resource of any other type
      // appends the unique name and the loop continues, so several such resources append it
      // several times.
      for (int i = 0; i < resources.size(); i++)
      {
        BusinessModelResource bmaResource =(BusinessModelResource) resources.get(i);
        // Get Name of the Measure or Hierarchy 
        if (bmaResource instanceof  Hierarchy ||  
        	bmaResource instanceof  Measure ||
        	bmaResource instanceof  Dimension 
        	)
        {
        	coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
        	break;
        } 
        else if (bmaResource instanceof  Level)
        {
        	coreExpression.append(RASEString.toString());
        	if (isMembers)
        	{
        			coreExpression.append(MDXGenerationUtil.MEMBER);
        	}
        	break;
        }
        else if (bmaResource instanceof DataItem)
        {
        	// A data-item resource based on a level, hierarchy or dimension is treated like a
        	// level: the RASE name, plus .MEMBERS when needed. A data item of any other kind gives
        	// the unique name.
        	DataItem di =(DataItem)bmaResource;
        	ExpressionInterface expressionDa = di.getExpression();
        	if (expressionDa instanceof  Level || expressionDa instanceof  Hierarchy || expressionDa instanceof  Dimension)
        	{
        		coreExpression.append(RASEString.toString());
        	if (isMembers)
        	{
        			coreExpression.append(MDXGenerationUtil.MEMBER);
        	}
        		break;
        	}
        	else
        	{
        		coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
        		break;
          
        	}

        }

        else 
        {
        	coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
        }

      }

        
    }
    else
    {
    	coreExpression.append((String)olapValues.getOLAPValue(dataItem, OLAPItemType.UNIQUENAME));
    	
    }

    if (Logger.isDebugEnabled( MDXGenerationUtil.class))
    {
      Logger.debug( new StringBuffer().append("CoreExpression from buildMembersDefinition method: ").append(coreExpression.toString()).toString(), MDXGenerationUtil.class);
    }
    return coreExpression.toString();
  }
  /**
   * Queries the olap cube with the query containing the sets.
   * @param memberNames List of members
   * @param model the BusinessQuery model.
   * @param memberTrimStrings a List to be populated with the member name strings from each member.
   * @return OLAPDataSet the result of the query
   */
  public static OLAPDataSet buildResultSet(List memberNames,
                                           BusinessModel model, 
                                           List memberTrimStrings) throws GenerationException
{
    OLAPDataSet olapDataSet=null;
    IMDXServer mdxServer = null;
    String mdxSet="";
    try
    {
      // Opens a server connection for the cube's logical server with the user's context and data
      // locale. It then builds the With Set query from the member names, which fills
      // memberTrimStrings as a side effect, executes the query, and releases the server.
      mdxServer = OLAPConnectionInfoUtil.fetchPFSConnectionIsession(OLAPConnectionInfoUtil.getLogicalServer(OLAPConnectionInfoUtil.getCube(model)), model.getSession().getUserContext(), model.getDataLocale());
      mdxSet = getMDXString(memberNames, OLAPConnectionInfoUtil.getCube(model).getCubeName(),  memberTrimStrings);
       olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet, mdxServer);
       mdxServer._release();
    }
    catch (MetadataException me)
    {
      // Metadata, remote and service failures all become GenerationException with the cause
      // attached and the MDX text logged. The logged text is empty if the failure came before the
      // query was built.
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilQueryFail.txt")}; 
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      GenerationException ge = new GenerationException(me,msF.toString());
      Logger.error(mdxSet, MDXGenerationUtil.class);
      throw ge;
    }
    catch (RemoteException me)
    {
	  Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoCube.txt")}; 
	  MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
	  GenerationException ge = new GenerationException(me,msF.toString());
	  Logger.error(mdxSet, MDXGenerationUtil.class);
	  throw ge;
	}
    catch (IQueryServicesException me)
    {
	  Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoCube.txt")}; 
	  MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
	  Logger.error(mdxSet, MDXGenerationUtil.class);
	  GenerationException ge = new GenerationException(me,msF.toString());
	  throw ge;
	}

    // A null data set after a call that did not throw is also an error, so callers always receive
    // a non-null result.
    if (olapDataSet == null)
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt")}; 
      Logger.error(mdxSet, MDXGenerationUtil.class);
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      GenerationException e = new GenerationException(msF);
      throw e;
    }
    
    return olapDataSet;
  }
  /**
   * Builds the set query for the given set expression
   * @param exprText String set expression
   * @param cubeName String cube name
   * @return string String MDX Expression
   */   
  
  static public String buildSetQuery(String exprText, String cubeName)
  {
    // The set is named BIQTempSet plus a random int, in brackets. For example With Set
    // [BIQTempSet42] as '{a, b}' Select {[BIQTempSet42]} on columns From [Sales].
    String setName = new StringBuffer().append("[").append("BIQTempSet").append(getRandom()).append("]").toString();
    StringBuilder mdx = new StringBuilder("With Set ");
    
	// Escape single quotes of the expression
	exprText = repairQuotes(exprText);
	
    mdx.append(setName).append(" as ").append("'").append(exprText).append("'")
    .append(" Select ")
    .append("{").append(setName).append("}")
    .append(" on columns From ")
    .append("[").append(cubeName).append("]");
    
    return mdx.toString();
  }
  
  /**
   * Splits stringArray on commas and compares each trimmed entry with value, ignoring case. For
   * example "Row, Column" contains "column", but "Row Column" does not, because it is a single
   * entry.
   */
  public static boolean containsValue(String stringArray, String value)
  {
    boolean found = false;
    // Split the comma separated values
    String checkArray[] = stringArray.split(",");

    for (int i = 0; i < checkArray.length; i++)
    {
      String check = checkArray[i].trim();
      if (value.equalsIgnoreCase(check) )
      {
        return true;
      }
    }
    
    return found;
  }
  
  /**
   * This is a method that fixes a member with missing parents. 
   * @return a String expression
   */
  static public String fixOrphanFilterMember(MemberTuple memberTuple)
  {
    // For an orphaned tuple, writes each lost ancestor name on its own line followed by " , ".
    // Ancestors [Geo].[USA] and [Geo].[USA].[CA] therefore give two lines, each ending in a
    // separator, ready for whatever follows. A tuple that is not orphaned gives an empty string.
    String parentName = null;
    StringBuilder fixedOrphans = new StringBuilder();
    if ( memberTuple.isOrphaned( ))
    {
      Iterator iterator =  memberTuple.getLostAncestors().iterator();
      while(iterator.hasNext())
      {
        parentName = (String) iterator.next();
        fixedOrphans.append( NEWLINE).append(parentName).append(" , "); 
      }
    }
    
    return fixedOrphans.toString();
  }
/**
 * This method converts a filter expression into the corresponding step.
 * Compound and multiple conditional expressions become a CompoundStep of sub steps.
 * @param filterExpression the filter expression
 * @return step StepInterface, or null when no step applies
 */
  static public StepInterface generateStepsForFilterExpression(ExpressionInterface filterExpression) throws GenerationException
  {
    StepInterface filterStep = null;

    // Message for the unsupported time filter expressions
    Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("MDXGenerationIllegalExpression.txt")};
    
    // If the filter is the result of a compoundConditional expression, create another step.
    if (filterExpression instanceof CompoundConditionalExpression)
    {

      // A compound condition becomes a CompoundStep that keeps its negation. Each non-null side is
      // converted recursively. AND or OR is set only when both sides exist, so a one-sided
      // compound keeps the step's default condition type.
      ExpressionInterface leftExpression = ((CompoundConditionalExpression) filterExpression).getLeftExpression();
      ConditionalRelationType relationType = ((CompoundConditionalExpression) filterExpression).getRelationType();
      ExpressionInterface rightExpression = ((CompoundConditionalExpression) filterExpression).getRightExpression();
      boolean isNegated = ((CompoundConditionalExpression) filterExpression).isNegated();
      CompoundStep compoundStep = new CompoundStep();
      compoundStep.setNegated(isNegated);

      // Recursive calls to this method to generate substeps of the CompoundStep
      if (leftExpression != null)
      {

        compoundStep.addStep(generateStepsForFilterExpression(leftExpression));
      }
      if (leftExpression != null && rightExpression != null)
      {

        if (relationType == ConditionalRelationType.AND)
        {
          compoundStep.setConditionType("AND");
        } 
        else if (relationType == ConditionalRelationType.OR)
        {
          compoundStep.setConditionType("OR");
        }

      }
      if (rightExpression != null)
      {
        compoundStep.addStep(generateStepsForFilterExpression(rightExpression));
      }
      filterStep = compoundStep;
      Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"), MDXGenerationUtil.class);
    } 
    else if (filterExpression instanceof SlicerFilterExpression || filterExpression instanceof MemberFilterExpression)
    {
    	// generate a member filter step
    	filterStep = new DataItemMemberFilter();
      // Slicer and member filters become a DataItemMemberFilter with the member names and negation
      // copied over. An empty name list still returns the step, just without names or negation
      // set.
      boolean isNegate = false;
      List memberNames = null;
      if (filterExpression instanceof MemberFilterExpression)
      {
        isNegate = ((MemberFilterExpression) filterExpression).isNegated();
        memberNames = ((MemberFilterExpression) filterExpression).getMemberNames();
      }
      else 
      {
        isNegate = ((SlicerFilterExpression) filterExpression).isNegated();
        memberNames = ((SlicerFilterExpression) filterExpression).getMemberNames();
      }

      if (memberNames.size() > 0)
      {
        ((DataItemMemberFilter) filterStep).setMemberNames(memberNames);
        ((DataItemMemberFilter) filterStep).setIsNegated(isNegate);
        Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"), MDXGenerationUtil.class);
        if (filterExpression instanceof MemberFilterExpression)
        {
        	if (Logger.isDebugEnabled( MDXGenerationUtil.class)){
        		Logger.debug("This is a memberFilter Expression that is probably from a legacy report",MDXGenerationUtil.class);
        	}
        }
      }
    } 
    else if (filterExpression instanceof MultipleConditionalExpression)
    {
      // Multiple conditions become one CompoundStep with a sub-step for each non-null expression.
      // The condition type is set while another expression follows, so a single expression, or a
      // relation that is neither AND nor OR, leaves it unset.
      MultipleConditionalExpression condition = (MultipleConditionalExpression) filterExpression;
      ExpressionInterface[] expressions = condition.getExpressions();
      ConditionalRelationType relationType = condition.getRelationType();
      boolean isNegated = condition.isNegated();
      CompoundStep compoundStep = new CompoundStep();
      compoundStep.setNegated(isNegated);

      // Recursive call to generate a step for all expressions of the MultipleConditionalExpression
      for (int i = 0; i < expressions.length; i++)
      {
        ExpressionInterface expression = expressions[i];
        if (expression != null) 
        {
          compoundStep.addStep(generateStepsForFilterExpression(expression));
        }
        if ((i + 1) < expressions.length)
        {
          if (relationType.equals(ConditionalRelationType.AND))
          {
            compoundStep.setConditionType("AND");
          } 
          else if (relationType.equals(ConditionalRelationType.OR))
          {
            compoundStep.setConditionType("OR");
          }
        }
      }

      filterStep = compoundStep;
      Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"), MDXGenerationUtil.class);
    } 
    else if (filterExpression instanceof DataBasedFilterExpression)
    {
      // A data-based comparison copies its left list, operator and right list into a single step
      // without changing them.
      filterStep = new DataItemDataBasedFilter();
      List leftExpression = ((DataBasedFilterExpression)filterExpression).getLeftExpression();
      ((DataItemDataBasedFilter)filterStep).setLeftExpression(leftExpression);
      ComparisonOperator operator = ((DataBasedFilterExpression)filterExpression).getComparisonOperator();
      ((DataItemDataBasedFilter)filterStep).setOperator(operator);
      // Now the right side
      List rightExpression = ((DataBasedFilterExpression)filterExpression).getRightExpression();
      ((DataItemDataBasedFilter)filterStep).setRightExpression(rightExpression);
      Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenDataBased.txt"), MDXGenerationUtil.class);
    }
    else if (filterExpression instanceof DataBasedFilterExpression_Between)
    {
      // Between becomes an AND of two data-based steps on the same compared expression, >= lower
      // bound and <= upper bound, so both bounds are inclusive. Between 10 and 20 keeps a value v
      // only when 10 <= v <= 20. The negation flag is placed on the compound step.
      DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between) filterExpression;
      List whatToCompare = condition.getWhatToCompare();
      List leftExpression = condition.getLowerBound();
      List rightExpression = condition.getUpperBound();
      boolean isNegated = condition.isNegated();
      
      CompoundStep compoundStep = new CompoundStep();
      compoundStep.setNegated(isNegated);
      // Between is lower bound AND upper bound
      compoundStep.setConditionType("AND");

      DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
      leftStep.setLeftExpression(whatToCompare);
      leftStep.setOperator(ComparisonOperator.COMPARE_GE);
      leftStep.setRightExpression(leftExpression);
     
      compoundStep.addStep(leftStep);
      // And the right step
      DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
      rightStep.setLeftExpression(whatToCompare);
      rightStep.setOperator(ComparisonOperator.COMPARE_LE);
      rightStep.setRightExpression(rightExpression);
      compoundStep.addStep(rightStep);
      
      filterStep = compoundStep;

      Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"), MDXGenerationUtil.class);
    } 
    else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression)
    {
      // Time filters have no step form here. First/last, N parallel periods, N periods and
      // time-range expressions all throw with the illegal-expression message.
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
      Logger.error(filterExpression.toString(), MDXGenerationUtil.class);
      GenerationException e = new GenerationException(msF);
      throw e;    
    }
    else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression)
    {
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
      GenerationException e = new GenerationException(msF);
      Logger.error(filterExpression.toString(), MDXGenerationUtil.class);
      throw e;    
    }
    else if (filterExpression instanceof TimeFilterNPeriodsExpression)
    {
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
      GenerationException e = new GenerationException(msF);
      Logger.error(filterExpression.toString(), MDXGenerationUtil.class);
      throw e;    
    }
    else if (filterExpression instanceof TimeRangeFilterExpression)
    {
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
      GenerationException e = new GenerationException(msF);
      Logger.error(filterExpression.toString(), MDXGenerationUtil.class);
      throw e;    
    }
    // An expression of any other type, such as a constant, returns null, which
    // buildAsClauseForOrphanedFilter treats as having no step.
    return filterStep;
  }
  
  /**
   * This method returns the string Expression of Dimension 
   * For an OLAP cube. 
   * @param dimension 
   * @param serverUtil - the OLAP cube's OLAPServerUtilities, if there is one
   * @return string the unique name of the top level of the first hierarchy
   */

  static public String getDimensionExpression(Dimension dimension, OLAPServerUtilities serverUtil) throws GenerationException
  {
	
    List hierarchies = null;
    String levelUniqueName  = null;
    
    try 
    {
      // An empty hierarchy list and an empty level list both end in a GenerationException, so
      // later code can read element zero without a check.
      hierarchies = dimension.getHierarchies();
      if ( null == hierarchies || hierarchies.size() == 0 )
      { 
        // No hierarchy  
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")}; 
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        GenerationException e = new GenerationException(msF.toString());
        Logger.error(dimension.toString(), MDXGenerationUtil.class);
        throw e;
      }
      
      // Get the first hierarchy
      Hierarchy hierarchy = (Hierarchy) hierarchies.get(0);
      List levels = hierarchy.getLevels();
      if ( null == levels || levels.size() == 0 )
      {
        // No levels
        Object[] msgArgs2 = { hierarchy.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")}; 
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        Logger.error(dimension.toString(), MDXGenerationUtil.class);
        GenerationException e = new GenerationException(msF);
        throw e;
      }
      
      // Only the first hierarchy's levels are read. An All top level is replaced by the second
      // level when there is one, so levels All, Year, Quarter resolve to Year's unique name, while
      // a hierarchy with only an All level keeps All.
      Level topLevel = (Level)levels.get(0);
      
      // Set the server utilities on an All level, and use the next level below the All level when there is one
    	  if (serverUtil != null)
    	  {
    		  // The server utilities are set on the original top level before any swap, so an All
    		  // level receives them even when the name comes from the level below it.
    		  MDXGenerationUtil.setOLAPServerUtil(topLevel, serverUtil); 
    	  }  
    	  
    	  if(topLevel instanceof AllLevel  && levels.size() >= 2)
         {
         	topLevel = (Level)levels.get(1);
         }
         levelUniqueName = topLevel.getUniqueName();
    } 
    catch (MetadataException me) 
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("OLAPValuesMetaEDimExp.txt")}; 
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      rethrowAsGenerationException(msF,(Exception)me);
    }
    // A null or empty unique name counts as a failure, so the method returns only a non-empty
    // name.
    if ( null != levelUniqueName && levelUniqueName.length() != 0)
    {
      return levelUniqueName;
    }
    Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("OLAPValuesNullLevel.txt")}; 
    MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
    GenerationException e = new GenerationException(msF);
    Logger.error(dimension.toString(), MDXGenerationUtil.class);
    throw e;
  }
  
  /*
   * This method will take as input an Expression object and return a String that is based on that Expression.
   * Prompt expressions are not supported without a model.
   */
  static public String getExpressionValue(ExpressionInterface expression) throws GenerationException
  {
    
    return getExpressionValue(expression, null);
  }
  
  /*
   * This method will take as input an Expression object and return a String that is based on that Expression.
   * String and constant expressions return their text, prompts return their values from the model
   * separated by commas.
   */
  static public String getExpressionValue(ExpressionInterface expression, DataSelection model) throws GenerationException
  {
    // A null expression is logged and yields null instead of an exception; getMDXString relies on
    // this to skip such entries.
    if (expression == null)
    {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilExpressionNull.txt"), MDXGenerationUtil.class);
      return null;
    }

    if (Logger.isInfoEnabled( MDXGenerationUtil.class))
    {
      Logger.info(expression.toString(), MDXGenerationUtil.class);
    }
    if ( expression instanceof StringExpression )
    {
      // A string expression returns its text, which may be null. A constant returns its value
      // unchanged.
      StringExpression memberName = (StringExpression) expression;
      String valueString = null;
      try 
      {
        valueString = memberName.getText();
      } 
      catch (MetadataException me) 
      {
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaEStr.txt")}; 
        Logger.error(memberName.toString(), MDXGenerationUtil.class);
        MessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs2 );
        rethrowAsGenerationException(msF,(Exception)me);
      }
      return valueString;
    }
    else if ( expression instanceof ConstantExpression )
    {
        ConstantExpression memberName = (ConstantExpression) expression;
        return memberName.getValue();
    }
    else if ( expression instanceof Prompt ){
    	
        // A prompt needs the model, because its values are read from the model's PromptValues.
        if(model == null){
        	GenerationException e = new GenerationException(
        			IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilPromptNoModel.txt"));
        	throw e;
       }
        
        // The model PromptValues may be empty or may contain a prompt value
               
        PromptValuesInterface promptValues = model.getPromptValues();
        PromptDefinitionInterface promptDefinition = ((Prompt)expression).getPromptDefinition();
        StringBuilder promptValue = new StringBuilder();
        try {
        	// Prompt values are joined with a comma and NEWLINE; for example the list [a, b] gives
        	// "a," then a line break then "b". A null or empty list gives an empty string.
        	List pvalue = promptValues.getPromptValueAsList(promptDefinition);

        	if(pvalue != null && ! pvalue.isEmpty()){
        		Iterator pvit = pvalue.iterator();
        		while (pvit.hasNext()){
        			Object value = pvit.next();

        			if (value != null){     				
        				promptValue.append(value);
        				if(pvit.hasNext()){
        					promptValue.append(",").append(NEWLINE);
        				}
        			}
        		}
        	}
        	
		} catch (PromptValueNotFoundException pe) 
		{
			// A prompt with no value in the model is rethrown as a GenerationException that names
			// the expression.
			Object[] msgArgs2 = { expression.toString(), IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoPrompt.txt")}; 
			MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			rethrowAsGenerationException(msF,(Exception)pe);
		}
        return promptValue.toString();
    }
    else 
    {
        // Expression types other than string, constant and prompt are rejected.
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilBadExpression.tx")}; 
        Logger.error(expression.toString(), MDXGenerationUtil.class);
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        GenerationException e = new GenerationException(msF);
        
        throw e;
    }
        
  }
  
  
  /**
   * Recovers the levelUnique name from the level
   * Uses getLevelUniqueName
   * @param level Level
   * @return String level unique name
   */   
  static public String getLevelExpression(Level level) throws GenerationException
  {
    String levelUniqueName = null;
    try{

      // A null level unique name is an error. The GenerationException thrown for it is not a
      // MetadataException, so it passes the catch below unchanged.
      levelUniqueName = level.getLevelUniqueName();
      if (null == levelUniqueName)
      {
        // No level unique name
        Object[] msgArgs2 = { level.toString(), IQDataServicesResourceBundle.getStringResource("OLAPValuesLevelUniqueNull.txt")}; 
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        GenerationException e = new GenerationException(msF);
        throw e;
      }                    
    }
    catch(MetadataException me)
    {
      Object[] msgArgs2 = {  }; 
      Logger.error(level.toString(), MDXGenerationUtil.class);
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      rethrowAsGenerationException(msF,(Exception)me);
    }
    
    return levelUniqueName;
  }

  /**
   * This method returns a local name for the Measures dimension.
   * It looks in the cube first, then in the OLAP metadata, then in the property file.
   * @param model
   * @param mdI MetadataInterface, may be null
   * @return String local measure
   */
  static public String getLocalMeasure(BusinessModel model, MetadataInterface mdI)
  {
  
    String returnValue = null; 
    try 
    {
      // Look for Measure in Cube if not found 
      List dims = OLAPConnectionInfoUtil.getCube(model).getDimensions();
           Iterator itdim = dims.iterator();
            while (itdim.hasNext())
            {
              Object member = itdim.next();
              if ( member instanceof OMADimension)
              {
                OMADimension omad = (OMADimension)member;
                // dimension type 1 is the Measures dimension
                if (omad.getDimensionType() == 1)
                {
                  returnValue = ( new StringBuffer().append("[")
                                  .append(omad.getDimensionName())
                                  .append("]")
                                  .toString());  
                }
              }
            }
    } 
    catch (IQueryServicesException e)
    {
      // A failed cube lookup is logged at debug level only, so the search goes on to the metadata
      // interface and then the property file.
      MDXGenerationUtil.applyDebugStatement(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesUnableToConnect.txt"), OLAPServerUtilities.class);
      MDXGenerationUtil.applyDebugStatement(e.getLocalizedMessage(), OLAPServerUtilities.class);
    }

    if ( returnValue == null && mdI != null) 
    {
        MDXGenerationUtil.applyDebugStatement("Getting measurename from the OLAP metadataServer", OLAPServerUtilities.class);
        // Any non-null result ends the search here, including the empty string returned after an
        // OLAPException.
        returnValue = MDXGenerationUtil.getMeasureLabelFromCube(mdI);

    }
    if ( returnValue == null) 
    {
      
      MDXGenerationUtil.applyDebugStatement("Getting measurename from IQ property file", OLAPServerUtilities.class);        
      StringBuilder buffer = new StringBuilder(60);
      // Last resort: the property-file name for the model's data locale.
      buffer.append("[").append(MDXGenerationUtil.getLocalMeasure(model.getDataLocale())).append("]");
      returnValue = buffer.toString();
    }
  
    return returnValue;
  }  
  /**
   * This method returns a local name for the Measures dimension.
   * it returns the property located in the metadata resource bundle
   * @param locale 
   * @return String local measure name
   *
   */
  static private String getLocalMeasure(Locale locale)
  {
    // Reads the BusinessqueryOLAPMeasure.txt resource for the given locale and puts the value in
    // brackets.
    StringBuilder buffer = new StringBuilder(60);

    buffer.append("[").append(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPMeasure.txt", locale)).append("]");

    return buffer.toString();
  }
  
   /**
 * This method returns a mdx String to be executed in a mdx Query
 * @param memberNames List of arguments
 * @param cubeName
 * @param memberTrimStrings List of the names of resultant members
 * @return string MDX Query String
 */

static private String getMDXString(List memberNames, String cubeName, List memberTrimStrings) throws GenerationException
{
  Iterator it = memberNames.iterator();
  StringBuilder memberNamesString = new StringBuilder();
  String mdxSet = "";

  // Build a braces surrounded list of all parameters for the
  // AS expression generation
  memberNamesString.append("{");
  // Members that are ExpressionInterface instances are resolved through getExpressionValue without
  // a model, so prompt members throw. Other objects use toString. Null values are skipped and not
  // recorded.
  while ( it.hasNext() )
  {
    Object member = it.next();
    String valueString = member.toString();
    if (member instanceof ExpressionInterface)
    {

      valueString = getExpressionValue((ExpressionInterface)member);
    }

    if (valueString != null)
    {

      // Members are separated by a comma and NEWLINE. Each value kept is also recorded, trimmed
      // and in order, in memberTrimStrings, which the caller receives.
      memberNamesString.append(valueString);
      // Add a comma seperator between members and maintain format
      if (it.hasNext())
      {
        memberNamesString.append(", ").append(MDXGenerationUtil.NEWLINE) ;
      }

      memberTrimStrings.add(valueString.trim());
    }
  }

  memberNamesString.append("}");

  // With no usable member the method returns null instead of a query.
  if (memberTrimStrings.size() == 0)
  {
    return null;
  }
  else
  {
    mdxSet = MDXGenerationUtil.buildSetQuery(memberNamesString.toString(), cubeName);
    if (null == mdxSet || mdxSet.length() == 0)
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MemberFitlerExpressionNoMDXSet.txt")}; 
      Logger.error(memberNamesString.toString(), MDXGenerationUtil.class);
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
      GenerationException e = new GenerationException(msF);
      throw e;
    }
  }

  return mdxSet;
}
  /**
   * Recovers the unique name from the measure
   * @param measure Measure
   * @return String measurename
   */   
  static public String getMeasureExpression(Measure measure) throws GenerationException
  {
    String measureName = null;
    try 
    {
      // Both a metadata failure and a null unique name raise GenerationException, so any return
      // value is a non-null name.
      measureName = measure.getUniqueName();
    } 
    catch (MetadataException me) 
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("OLAPValuesMetaEMeasrueU.txt")}; 
      Logger.error(measure.toString(), MDXGenerationUtil.class);
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      rethrowAsGenerationException(msF,(Exception)me);
    }       
    if (null == measureName )
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("OLAPValuesMeasureNull.txt")}; 
      Logger.error(measure.toString(), MDXGenerationUtil.class);
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      GenerationException e = new GenerationException(msF);
      throw e;
    }

    return measureName;
  }
  /**
   * Provides a random number used to name temporary members and sets
   * @return int Random Number
   */  
    private static int getRandom()
    {
      // The nextInt bound is exclusive, so results run from 0 to 1431655763. A new Random is
      // created on each call.
      int range = 1431655764;
      Random rand = new Random();
      return rand.nextInt(range);
    }
    
    /**
     * Returns the filter expression for key and generation purposes: slicer filters and ByGroup
     * member filters give null, and other expressions are returned unchanged. An ID lookup failure
     * becomes IQueryServicesException. A null ID goes on to isOldByGroupExpression, which returns
     * false for it.
     */
    static public ExpressionInterface getRealEffectiveFilter( FilterItem filterItemDefinition, DataSelection model) throws IQueryServicesException
    {

      String filterId = "";
      try
      {
        filterId = filterItemDefinition.getID();
      }
      catch ( InvalidIDException iE )
      {
        throw new IQueryServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt"), iE);
      }
      

      boolean isOldByGroup = false;


      ExpressionInterface filterExpression = filterItemDefinition.getExpression();

      // The ByGroup check runs only for member filter expressions that are also
      // BaseFilterExpressions.
      if (filterExpression instanceof BaseFilterExpression && filterExpression instanceof MemberFilterExpression)
      {
    	  isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, model, filterId, filterItemDefinition);
      }

      if (filterExpression instanceof SlicerFilterExpression)
      {
        filterExpression = null;
      }
      else if (isOldByGroup)
      {
        filterExpression = null;
      }
      return filterExpression;
    }
  
  /**
   * Returns an alternate String depending if the dataItem is a Measure or Dimension
   * @param dataItem DataItem
   * @return string String Expression
   */   
  static public String getSortName(DataItem dataItem, OLAPValues olapValues, DataSelection model) throws GenerationException
  {
    StringBuilder sortNameBuff = new StringBuilder();
    
    ExpressionInterface expression = dataItem.getExpression(); 

    if (Logger.isInfoEnabled( MDXGenerationUtil.class))
    {
      Logger.info(expression.toString(), MDXGenerationUtil.class);
    }

    // Dimension, hierarchy, level and member items sort by the MEMBERNAME value from OLAPValues,
    // which must be present. A measure sorts by its core expression.
    if (expression instanceof Dimension || expression instanceof Hierarchy || expression instanceof Level || expression instanceof Member) 
    {
      String value = (String)olapValues.getOLAPValue(dataItem, OLAPItemType.MEMBERNAME);
      if (value == null)
      {
        Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt")}; 
        Logger.error(expression.toString(), MDXGenerationUtil.class);
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        GenerationException e = new GenerationException(msF);
        throw e;
      }
      sortNameBuff.append( value);
    } 
    else if ( expression instanceof Measure )
    {
      sortNameBuff.append(buildCoreExpression(expression, olapValues));
    } 
    else if (expression instanceof ResourceAwareStringExpression)
    {
      // This could well be a RASE Expression, lets see if it returns a hierarchy name
      try 
      {
        String valueOfSortName = null;
        // A resource-aware string sorts by the stored hierarchy name, or by one looked up from the
        // model when none is stored. If neither is found, a GenerationException is thrown.
        Object valueO = olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME);        
    
        if (valueO == null)
        {
            valueOfSortName = BusinessQueryOLAPUtil.getHierarchyName(model, dataItem);
          if (valueOfSortName == null)
          {
            Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt")}; 
            Logger.error(expression.toString(), MDXGenerationUtil.class);
            MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
            GenerationException e = new GenerationException(msF);
            throw e;            
          }
        }  
        else
        {
          valueOfSortName = (String)valueO;
        }
        sortNameBuff.append(valueOfSortName);

      }
      catch(MetadataException me)
      {
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt")}; 
        Logger.error(expression.toString(), MDXGenerationUtil.class);
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        rethrowAsGenerationException(msF,(Exception)me);
      }      
    } 
    //... in case it is some other kind of expression then throw an exception
    else
    {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("DataItemSortNoMemberLevelDimensionName.txt")}; 
      Logger.error(expression.toString(), MDXGenerationUtil.class);
      MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
      GenerationException e = new GenerationException(msF);
      throw e;
    }
    if (Logger.isInfoEnabled( MDXGenerationUtil.class))
    {
      Logger.info(sortNameBuff.toString(), MDXGenerationUtil.class);
    }
    return sortNameBuff.toString();
  }
  
  /**
   * Returns the starting level name of a dataItem
   * @param dataItem DataItem
   * @return string String Expression
   */   
   static public String getStartingLevel(DataItem dataItem) throws GenerationException
   {
     String startingLevel = null;
     try 
     {
       // Returns whatever name the data item reports, which may be null; only a metadata failure
       // throws.
       startingLevel = dataItem.getStartingLevelName();
     } 
     catch (MetadataException me) 
     {
       Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilMetaSL.txt")}; 
       Logger.error(dataItem.toString(), MDXGenerationUtil.class);
       MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
       rethrowAsGenerationException(msF,(Exception)me);
     }

     return startingLevel;
   }
  
  /**
   * Returns a ascending or descending flag depending by the direction of the sort
   * @param sortDirection String 
   * @return string String Expression
   */   
  static public String getTypeOfSortString(String typeOfSort, String sortDirection) throws GenerationException
  {
    String sortValue = null;
    
    // SORT_NONE from either enumeration returns null, meaning no sort. The other directions map to
    // MDX ordering flags that also close the call opened by the caller: hierarchical ascending
    // gives ", ASC)", hierarchical descending ", DESC)", ascending ", BASC)" and descending ",
    // BDESC)".
    if ( sortDirection.equals(DataItemActionType.SORT_NONE.toString())
         || sortDirection.equals(BusinessQueryActionType.SORT_NONE) )
    {
      return null;
    }

    if (typeOfSort.equalsIgnoreCase(DataItemSort))
    {
      if (sortDirection.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING.toString()))
      {
        sortValue = ", ASC)";
      }
      else if (sortDirection.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING.toString()))
      {
        sortValue = ", DESC)";
      }
      else if (sortDirection.equals(DataItemActionType.SORT_ASCENDING.toString()))
      {
        sortValue = ", BASC)";
      }
      else if (sortDirection.equals(DataItemActionType.SORT_DESCENDING.toString()))
      {
        sortValue = ", BDESC)";
      }
      else
      {
        Object[] msgArgs2 = {sortDirection, IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt")}; 
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        GenerationException e = new GenerationException(msF);
        throw e;
      }
    }
    else if (typeOfSort.equalsIgnoreCase(BusinessQuerySort.toString()))
    {
      if (sortDirection.equals(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING.toString()))
      {
        sortValue = ", ASC)";
      }
      else if (sortDirection.equals(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING.toString()))
      {
        sortValue = ", DESC)";
      }
      else if (sortDirection.equals(BusinessQueryActionType.SORT_ASCENDING.toString()))
      {
        sortValue = ", BASC)";
      }
      else if (sortDirection.equals(BusinessQueryActionType.SORT_DESCENDING.toString()))
      {
        sortValue = ", BDESC)";
      }
      else
      {
        Object[] msgArgs2 = {sortDirection, IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt")}; 
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
        GenerationException e = new GenerationException(msF);
        throw e;
        
      }
    }
   
    // A typeOfSort that is neither DataItemSort nor BusinessQuerySort skips both blocks and
    // returns null. An unknown direction within a known family throws instead.
    return sortValue;
  }
  
  /**
   * Returns a boolean to flag that the expression is measure based on expression.
   * @param expression ExpressionInterface
   * @return boolean true or false
   */
  static public boolean isMeasure(ExpressionInterface expression)
  {
    // Measures, time measures and fractions of total are always measures, and a data item counts
    // when its structure is measure. The OLAP resource-aware string branch comes before the
    // general one, so such an expression answers through its own isMeasure. A plain resource-aware
    // string is judged by its first DataItem resource only, and is false when it has none.
    boolean isMeasure = false;
    if (expression instanceof Measure
        || expression instanceof TimeExpressionMeasure
        || expression instanceof FractionOfTotalExpression)
    {
      isMeasure = true;
    }  
    else
    { 
       if (expression instanceof DataItem)
       {
           DataItem  daItem = (DataItem)expression;
         expression = daItem.getExpression();
         StructureOfDataItem struct = daItem.getStructure();
         if (struct.equals(StructureOfDataItem.STRUCTURE_MEASURE))
         {
           isMeasure = true; 
         }
       }  
       else if (expression instanceof OLAPResourceAwareStringExpression)
       {
         isMeasure = ((OLAPResourceAwareStringExpression)expression).isMeasure();
       }
       else if (expression instanceof ResourceAwareStringExpression)
       {
         ResourceAwareStringExpression rsExpression = (ResourceAwareStringExpression)expression;
         List daList = rsExpression.getResources(DataItem.class, 65535 );
         if (daList.size() == 0)
         {
           return isMeasure;  
         }
         
         // Take first one only as we cant know
         DataItem daItem = (DataItem)daList.get(0);
         if (daItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) 
         {
          isMeasure = true;   
         }
       }
    }
    
    return isMeasure;
  }

  /**
   * This method will return a boolean value that identifies if the step contains more than one member 
   * for a dataitem
   * @param step StepInterface
   * @param resultItem DataItem
   * @return true if more than one member
   */
  static public boolean isMultipleMemberInStep(StepInterface step, DataItem resultItem)
  {
    // Defaults to true. Only a member list known to hold fewer than two entries gives false, so a
    // failed lookup or a null list counts as multiple. The step must be a DataItemMemberFilter.
    boolean multipleMembers = true;
    
    int type = ((DataItemMemberFilter) step).getMemberFilterType() ;
    List members = null;
    // For member filter type 1 the members come from the data service for the result item instead
    // of the step's stored names. A DataServicesException is only logged, which leaves members
    // null.
    if ( type == 1)
    {
        try 
        {
          IQDataServices iqDataService = IQDataServicesFactory.newService(resultItem.getBusinessModel().getMetadataService());
          
          members = iqDataService.getMembers( resultItem,  -999);
        }
        catch (DataServicesException e)
        {
          Object[] msgArgs2 = {resultItem.toString(),e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("MDXGenerationDataExcGetMetadata.txt")}; 
          MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
          Logger.error(msF.toString(), MDXGenerationUtil.class);
        }
    }
    else
    {
      members =  ((DataItemMemberFilter) step).getMemberNames(); 
    }
    
    if (members != null && members.size() < 2 )
    {
      multipleMembers = false;
    }
    
    return multipleMembers;
  }
  /**
   * This method determines if the filter is a ByGroup filter or a standard filter
   * @param filterExpression ExpressionInterface
   * @param model BusinessQuery
   * @param filterId String
   * @param filter FilterItem
   * @return true for a ByGroup filter
   */
  static public boolean isOldByGroupExpression(ExpressionInterface filterExpression,
                                               BusinessQuery model,
                                               String filterId,
                                               FilterItem filter)
  {
    boolean isOldByGroup = false;

    
    // A null ID is never ByGroup.
    if ( filterId == null)
    {
        if ( Logger.isDebugEnabled( MDXGenerationUtil.class))
        {
          Logger.debug("FilterId is null", MDXGenerationUtil.class);  
        }
        return isOldByGroup;
    }
    if ( filterExpression instanceof  MemberFilterExpression)
    {

      // An ID that starts with ByGroup, in any case (for example BYGROUP_1), marks the filter
      // directly, and IDs shorter than seven characters fail this test. Otherwise ByGroupCreator
      // decides from the model and the filter. Non-member expressions are never ByGroup.
      if ( filterId.regionMatches(true, 0, "ByGroup", 0, 7))
      {
        isOldByGroup = true;
    
      }
      else
      {
        isOldByGroup = ByGroupCreator.isByGroupFilter(model, filter);
  
  
      }
    }
    
    return isOldByGroup;
  }

  /**
   * This method determines if a DataItem with the same label as the resultItem is in the List.
   * @param resultItems List
   * @param resultItem DataItem
   * @return boolean true if found
   */
  static public boolean isResultItemInList(List resultItems, DataItem resultItem)
  {
    boolean inList = false;
    // Matches by label, not identity. List.contains uses String.equals, so the match is
    // case-sensitive. Entries that are not DataItems are ignored.
    Iterator iterator = resultItems.iterator();
    List listOfLabels = new ArrayList();
    while(iterator.hasNext())
    {
      Object objectInList = iterator.next(); 
      if (objectInList instanceof DataItem)
      {
        listOfLabels.add(((DataItem)objectInList).getLabel());  
    }
    }
    inList = listOfLabels.contains(resultItem.getLabel()); 
    
    return inList;
  }

  /**
   * This method determines if the dataItem is based on a time dimension or a time expression
   * @param dataItem
   * @return true for time
   */
  static public boolean isTimeDimension(DataItem dataItem) throws GenerationException
  {
    ExpressionInterface expression = dataItem.getExpression();
    boolean isTimeDimension = false;
    // Only OMA hierarchies are judged by the type of their owning dimension. Every other
    // expression is judged by its own expression type.
    if ( expression instanceof OMAHierarchy )
    {
      OMAHierarchy omaH = (OMAHierarchy)expression;
      try
      {
        Dimension omaD = omaH.getOwningDimension();
        int dimType = omaD.getDimensionType();
        // dimension type 0 is a time dimension
        if ( dimType  ==  0 )
        {
          isTimeDimension = true;
        }
      }
      catch(MetadataException me)
      {
        Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt")}; 
        Logger.error(expression.toString(), MDXGenerationUtil.class);
        MessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2 );
        rethrowAsGenerationException(msF,(Exception)me);
      }      
    }
    else
    { 
        // expression types 4, 5 and 6 are time expressions
        int isTimeIndicator = expression.getExpressionType();
        if ( isTimeIndicator  == 4   ||
             isTimeIndicator  == 5  ||
             isTimeIndicator  == 6   )
        {
          isTimeDimension = true;        
        }        
    }

    return isTimeDimension;
  }
  /**
   * Logs the message and the cause under the MDXGeneration logger, then always throws with the
   * cause kept. Code that follows a call to it therefore runs only on paths that did not call it.
   */
  public static void rethrowAsGenerationException(MessageFormatter message, Exception e) throws GenerationException     
  {
    Logger.error(message.toString(), MDXGeneration.class, e);
    GenerationException ge = new GenerationException(message, e);
    throw ge;
  }
  /**
   * This form logs the cause, but the GenerationException it throws carries only the message text.
   */
  public static void rethrowAsGenerationException(String message, Exception e) throws GenerationException     
  {
    Logger.error(message, MDXGeneration.class, e);
    GenerationException ge = new GenerationException(message);
    throw ge;
  }
/**
 * If the level is an AllLevel then set the OLAPServerUtilities into the AllLevel
 * @param level
 * @param serverUtil
 */

private static void setOLAPServerUtil(Level level, OLAPServerUtilities serverUtil)
{
	// Levels that are not All levels, and a null serverUtil, are left untouched.
	if ( (level instanceof AllLevel) && (null != serverUtil) )
	{
	    AllLevel allLevel = (AllLevel) level;
	    allLevel.setOLAPServerUtilities(serverUtil);
	}
}


}
