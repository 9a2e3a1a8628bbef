/*
 * Builds one MDX set expression from an ordered list of steps, which come from a compound step,
 * from a data item, or from a data selection's steps for one role. generateMDX picks the source,
 * and each step goes through processStep together with the expression built so far. The string
 * that step returns becomes the input of the next step. completeStepMDX joins a step's own MDX to
 * the running expression according to the step's action type, and compound sub-steps recurse
 * through a fresh StepManager that shares the same OLAPValues. Instance fields carry the join
 * state between steps: the AND/OR condition, negation, and the previous and next step. Drill-down
 * navigation steps only record member names, and those names are later folded into an
 * EXCEPT(DRILLDOWNMEMBER(..., RECURSIVE), ...) wrapper.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds per-generation state, so one instance serves one step list; nested compound steps get
 * their own instance.
 */
public class StepManager
{
	/**
	 * When this is non-null and there is no data item, generateMDX takes the compound path, and
	 * processStep joins each step to its neighbours.
	 */
	private CompoundStep         _compoundStep;	
	/**
	 * Holds the "AND" or "OR" that links the step now being processed to the one before it. It is
	 * set after each step in the compound loop, so the step that follows reads it.
	 */
	private String               _condition                    = null;
	private String               _dataBasedFilterMDX           = null;
	private DataItem             _dataItem;
	/**
	 * Used as a set of drill member names (every value is null). generateMDX replaces it on each
	 * call, so drill members never carry over between calls.
	 */
	private Map                  _drillMemberList              = null;

	
	//Total number of the 'steps' that needs to be processed either in DataItem or Compound Steps.
	private int                  _endOfSteps;
	/**
	 * Becomes true once any member filter step is processed, and nothing in this class sets it
	 * back to false.
	 */
	private boolean              _isMemberFilterOn             = false;
	/**
	 * Becomes true when a business-query filter runs under a sorted query and a result item of the
	 * same role has its own sort. It then blocks the ORDER/HIERARCHIZE overlay for later rank
	 * steps.
	 */
	private boolean              _isMultiSortWithQueryFilter = false;
	/**
	 * Copied from the compound step when its steps are processed. It turns time, member, rank and
	 * navigation joins into EXCEPT and puts " NOT (" into data-based FILTER conditions.
	 */
	private boolean              _isNegate                     = false;
	private String               _memberFilterMDX              = null;
	private String               _memberPropertyFilterMDX      = null;
	private String               _navigationFilterMDX          = null;
	//Reference to the next step (NEXT step), regardless of the condition (AND, OR), that is being processed in the compund step.
	private StepInterface        _nextStepInCompoundStep       = null;
	/**
	 * Passed to the filter builders, and handed on to nested managers for compound sub-steps.
	 */
	private OLAPValues           _olapValues;
	//Reference to the previous step (PREVIOUS step), regardless of the condition (AND, OR), that is being processed in the compund step.
	private StepInterface        _previousStepInCompoundStep   = null;
	private String               _rankFilterMDX                = null;

	//The _role is used to retrive the right dataselection steps based on role.
	private Role                 _role                         = Role.COLUMN;

	//The steps being processed, either in DataItem or Compound Step.
	private List                 _stepsBeingProcessed;
	/**
	 * Null unless setBottomExcludeMissingMeasures is called. It is passed unchanged to the
	 * business-query rank builder.
	 */
	private Map                  _measureBeingRankedMDXVar    = null;
	
	/**
	 * Constructor to handle the Data items with Compound Steps 
	 */
	public StepManager(CompoundStep compoundStep)
	{
		_compoundStep = compoundStep;
		_dataItem = null;
		// The compound path reads steps by index from this list.
		_stepsBeingProcessed = compoundStep.getSteps();
		int stepNumber = _stepsBeingProcessed.size();
		// The compound path later decrements this count to the index of the last step. For
		// example, 3 steps gives 3 here, then 2 there.
		_endOfSteps = stepNumber;
	}
	
	/**
	 * Constructor to handle the Data items with Compound Steps, 
	 * processing only the given number of steps
	 */
	public StepManager(CompoundStep compoundStep, int stepNumber)
	{
		_compoundStep = compoundStep;
		_dataItem = null;
		_stepsBeingProcessed = compoundStep.getSteps();
		// Only the first stepNumber steps (indexes 0 to stepNumber-1) are walked, because the
		// compound path reads indexes from stepNumber-1 down to 0.
		_endOfSteps = stepNumber;
	}

	/**
	 * Constructor to handle the Data items with regular steps 
	 */
	public StepManager(DataItem dataItem)
	{
		_dataItem = dataItem;
		_compoundStep = null;
		_stepsBeingProcessed = dataItem.getSteps();
		int stepNumber = _stepsBeingProcessed.size();
		_endOfSteps = stepNumber;
	}

	/**
	 * Constructor to handle the Data items with regular steps, 
	 * processing only the given number of steps
	 */
	public StepManager(DataItem dataItem, int stepNumber)
	{
		_dataItem = dataItem;
		_compoundStep = null;
		// The data-item path reads each step through dataItem.getStep, so the count set here is
		// all it needs to bound its loop.
		_endOfSteps = stepNumber;
	}

	/**
	 * Constructor to handle direct data selection (externalSteps) 
	 */
	public StepManager(DataSelection ds, Role role)
	{
		// Both _dataItem and _compoundStep stay null, so generateMDX takes the role path and reads
		// the selection's steps for this role.
		_role = role;
		_stepsBeingProcessed = ds.getSteps(role);
		int stepNumber = _stepsBeingProcessed.size();
		_endOfSteps = stepNumber;
	}

	/**
	 * Joins a step's MDX to the running expression. Types 1 and 2 yield only ", " plus one
	 * expression, and types 3 and 6 (through the default) yield the step expression alone. Types
	 * 4, 5 and 7 wrap the two as EXCEPT, INTERSECT and UNION. For example, current "{[A]}", step
	 * "{[B]}" and type 4 give "EXCEPT({[A]}, {[B]})".
	 */
	private String completeStepMDX(String stepExpression, int actionType, StepFilterInterface step, String currentExpression)
	{

		StringBuilder MDXExpression = new StringBuilder();
		switch (actionType)
		{
			case 1:

			{
				MDXExpression.append(", ").append(stepExpression);

				break;
			}

			case 2:
			{
				MDXExpression.append(", ").append(currentExpression);

				break;
			}

			case 3:

			{
				MDXExpression = new StringBuilder(stepExpression);

				break;
			}

			case 4:
			{
				MDXExpression.append("EXCEPT(").append(currentExpression).append(", ").append(stepExpression).append(")");

				break;
			}

			case 5:
			{
				MDXExpression.append("INTERSECT(").append(currentExpression).append(", ").append(stepExpression).append(")");

				break;
			}

			case 7:
			{
				MDXExpression.append("UNION(").append(currentExpression).append(", ").append(stepExpression).append(")");

				break;
			}

			default:
			{
				MDXExpression = new StringBuilder(stepExpression);

				break;
			}
		}

		return MDXExpression.toString();
	}

	public String generateMDX(DataSelection dataSelection, String currentExpression) throws GenerationException
	{
		StringBuilder MDXExpression = new StringBuilder();
		// A fresh map per call means drill members recorded in an earlier call are never applied
		// again.
		_drillMemberList = new HashMap();
		String stepExpression = null;
		// A data item takes priority. Since _role defaults to COLUMN, any manager with neither a
		// data item nor a compound step falls to the role path.
		if ((_dataItem == null) && (_compoundStep != null))
		{
			stepExpression = this.processSteps(dataSelection, _compoundStep, currentExpression);
		}
		else if ((_dataItem == null) && (_role != null))
		{
			stepExpression = this.processSteps(dataSelection, currentExpression);
		}
		else
		{
			stepExpression = this.processSteps(dataSelection, _dataItem, currentExpression);
		}

		MDXExpression.append(stepExpression);
		// Drill steps at the end of the list are never wrapped by a later step, so they are
		// applied here.
		if (!_drillMemberList.isEmpty())
		{
			String finalizeSteps = processRecursiveMDX(MDXExpression.toString());
			return finalizeSteps;
		}

		return MDXExpression.toString();
	}

	public boolean isMemberFilterOn()  //It is used to determine if a member filter  exist in the results set.
	{
		return _isMemberFilterOn;
	}

	public boolean isMultiSortWithQueryFilter()
	{
		return _isMultiSortWithQueryFilter;
	}

	/**
	 * Drill Down  Recursive case
	 */
	private String processRecursiveMDX(String currentExpression)
	{
		StringBuilder tempExpression = new StringBuilder();

		// For example, current "{[A]}" with drill members m1 and m2 gives
		// "EXCEPT(DRILLDOWNMEMBER({{[A]}}, {m1, m2}, RECURSIVE), {m1, m2})". The member order
		// follows HashMap iteration, not the order in which steps added them.
		tempExpression.append("EXCEPT(DRILLDOWNMEMBER({").append(currentExpression).append("}").append(", ");

		Iterator iterator = _drillMemberList.keySet().iterator();
		StringBuilder drillMemberExpression = new StringBuilder("{");
		while (iterator.hasNext())
		{

			drillMemberExpression.append((String) iterator.next()).append(", ");
		}

		// Removes the trailing ", " after the last member. Both callers invoke this only with a
		// non-empty map.
		drillMemberExpression.setLength(drillMemberExpression.length() - 2);
		drillMemberExpression.append("}");
		tempExpression.append(drillMemberExpression).append(", RECURSIVE), ").append(drillMemberExpression).append(")");

		return tempExpression.toString();
	}

	/**
	 * Stores the map that processStep later gives to the business-query rank builder.
	 */
	public void setBottomExcludeMissingMeasures(Map measureBeingRankedMDXVar) {
		
		
		_measureBeingRankedMDXVar = measureBeingRankedMDXVar;
	}
	
	
	/**
	 * Returns the new running expression for one step. Data-item filters return early with their
	 * own MDX, and compound steps return the nested manager's result. Business-query filters,
	 * drill steps and unmatched step types fall through to the sort overlay logic at the end.
	 * initialExpression is the expression before any step ran, and some filters build on it
	 * instead of the running one.
	 */
	private String processStep(DataSelection dataSelection, StepInterface step, String currentExpression, String initialExpression,
			 DataItem dataItem) throws GenerationException
	{
		// paren counts the ")" and sep counts the "}" that must be appended after the builder's
		// text to close what the prefix opened.
		int paren = 0;
		int sep = 0;
		
		StringBuilder MDXExpression = new StringBuilder();
		
		if (step instanceof CompoundStep)
		{
			CompoundStep cStep = (CompoundStep) step;
			// The nested manager keeps its own drill map and join state, so the outer manager's
			// condition and negation do not leak into the sub-steps.
			StepManager sm = new StepManager(cStep);
			sm.setOLAPValue(_olapValues);
			
			// The compound result replaces the running expression outright, with no
			// completeStepMDX join.
			String compoundExpression = sm.generateMDX(dataSelection, currentExpression);
			return compoundExpression;
		}		

		StepFilterInterface sf = (StepFilterInterface) step;
		//Determine the actionType
		int stepActionType = sf.getActionType();
		
		//A drill down navigation step has the actionType 6
		boolean specialOperation = false;
		// Only a navigation filter with action type 6 counts as a drill step. Another step type
		// with type 6 goes through the normal branches and reaches the default join.
		if (stepActionType == 6)
		{
			if (step instanceof DataItemNavigationFilter)
			{
				specialOperation = true;
			}
		}
		
		boolean applySeparator = false;
		boolean applyParenFirst = false;
		if (specialOperation == false)
		{
	
			/**
			 * 
			 * In the drill down case, the actionType as said before has always the value of 6.
			 * The _drillMemberList gets populated adding and removing members depending the operation is an ADD or REMOVE operation.
			 */
			//Drill Down Recursive Case.
			if (!_drillMemberList.isEmpty())
			{
				//Proess the expression for the Drill Down  Recursive  Case...
				currentExpression = processRecursiveMDX(currentExpression);
	
				//Clear drillMember List.
				_drillMemberList.clear();
	
			}
	
			if ((step instanceof DataItemTimeFirstLastPeriodsFilter) || (step instanceof DataItemTimeNParallelPeriodsFilter)
					|| (step instanceof DataItemTimeNPeriodsFilter) || (step instanceof DataItemTimeRangeFilter))
			{
				/**
				 * Inside a compound step, the condition to the previous step decides how this step's set is combined:
				 * EXCEPT when negated, UNION for OR, INTERSECT for AND.
				 */
				if ((_compoundStep != null) && (_previousStepInCompoundStep != null))
				{
					if (_isNegate)
					{
						stepActionType = 4;
					}
					else if (_condition.equals("OR"))
					{
						stepActionType = 7;
					}
					else if (_condition.equals("AND"))
					{
						stepActionType = 5;
	
					}
				}
	
				//Produce the MDX expression...
				if (step instanceof DataItemTimeFirstLastPeriodsFilter)
				{
					_memberFilterMDX = TimeFirstLastPeriodsFilter.getMDXExpression((DataItemTimeFirstLastPeriodsFilter) step, dataSelection);
				}
				else if (step instanceof DataItemTimeNParallelPeriodsFilter)
				{
					_memberFilterMDX = TimeNParallelPeriodsFilter.getMDXExpression((DataItemTimeNParallelPeriodsFilter) step, dataSelection);
				}
				else if (step instanceof DataItemTimeNPeriodsFilter)
				{
					_memberFilterMDX = TimeNPeriodsFilter.getMDXExpression((DataItemTimeNPeriodsFilter) step, dataSelection);
				}
				else if (step instanceof DataItemTimeRangeFilter)
				{
					_memberFilterMDX = TimeRangeFilter.getMDXExpression((DataItemTimeRangeFilter) step, dataSelection);
				}
				else
				{
					Logger.error("Step is not a valid RelativeTimeFilter step, filter ignored", this);
				}
	
				// When the builder returns null, MDXExpression stays empty and this step returns
				// an empty string.
				if (_memberFilterMDX != null)
				{
	
					String Expression = completeStepMDX(_memberFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
				}
	
				currentExpression = MDXExpression.toString();
	
				return currentExpression;
			}
			else if (step instanceof DataItemDataBasedFilter)
			{
	
				StringBuilder filterExp = new StringBuilder();
				if (_compoundStep != null)
				{
					/**
					 * Compose the string to apply a filter using unordered collection like initial hierarchy and also using a filter expression.
					 * Example : FILTER({[TOT DEBTF].[Total Debt Financing]}, [TOT DEBTF].[Total Debt Financing] >= 0)
					 *           
					 */
					if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter))
					{
						filterExp.append("  FILTER({").append(initialExpression).append("}, ");
						applySeparator = true;
						paren++;
						applyParenFirst = true;
						if (_isNegate)
						{
	
	
							 filterExp.append(" NOT (");
							 paren++;
						}
	
					}
	
					// The previous data-based result is chained inside the same FILTER condition
					// with AND or OR, instead of being joined as a separate set.
					if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter)
					{
	
						
						filterExp.append(currentExpression);
						filterExp.append(" ");
						if (_condition.equals("AND"))
						{
						
							filterExp.append("AND");
						}
	
						if (_condition.equals("OR"))
						{
							
							filterExp.append("OR");
						}
						filterExp.append(" ");
						
						
					}
					else if (_previousStepInCompoundStep != null)
					{
	
						if (_condition.equals("OR"))
						{
							stepActionType = 7;
						}
						else if (_condition.equals("AND"))
						{
							stepActionType = 5;
	
						}
	
					}
	
				}
				else
				{
	
					
					// Outside a compound step, the filter applies to the running expression, not
					// the initial one.
					filterExp.append(" FILTER({").append(currentExpression).append("}, ");
					applySeparator = true;
					paren++;
					
					if (_isNegate)
					{
	
	
						filterExp.append(" NOT (");
						paren++;
	
					}
	
				}
	
				String filterExpStr = filterExp.toString();
	
				_dataBasedFilterMDX = DataBasedFilter.getMDXExpression(dataSelection, filterExpStr, (DataItemDataBasedFilter) step,
						_olapValues);
				
				//First step combined by UNION or INTERSECT: its parenthesis is closed after the separators
				if ((applyParenFirst) && ((stepActionType == 7) || (stepActionType == 5)))
				{
					paren--;
				}
				
				
				if (_dataBasedFilterMDX != null)
				{
	
	
					String Expression = completeStepMDX(_dataBasedFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
					if (applySeparator)
					{
						for (int i = 0; i < paren; i++)
						{
							MDXExpression.append(")");
						}
						
						for (int i = 0; i < sep; i++)
						{
							MDXExpression.append("}");
						}
						//Close the parenthesis of the first step combined by UNION or INTERSECT
						if ((applyParenFirst) && ((stepActionType == 7) || (stepActionType == 5)))
						{
							MDXExpression.append(")");
						}
					}
	
				}
	
				currentExpression = MDXExpression.toString();
	
	
				return currentExpression;
	
			}
	
			else if (step instanceof DataItemMemberPropertiesFilter)
			{
				StringBuilder filterExp = new StringBuilder();
	
				// Both lookups read the data item's FILTER value. The first gets the property name
				// set, and the second is used to list properties.
				Filter filter = (Filter) this._olapValues.getOLAPValue(dataItem, OLAPItemType.FILTER);
				Filter propertiesFilter = (Filter) this._olapValues.getOLAPValue(dataItem, OLAPItemType.FILTER);

				MetadataInterface metaI = _olapValues.getMetadataInterface();
				// The hierarchy unique name is compared case-insensitively with each property's
				// hierarchy to choose levels.
				String hierarchyName = _olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME).toString();
				
				if (_compoundStep != null)
				{
	
	
	
					if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter))
					{
						// The extra " { " opened here is why sep is raised, so a closing "}"
						// follows the ")" characters.
						filterExp.append(" { FILTER({").append(initialExpression).append("}, ");
						applySeparator = true;
						paren++;
						sep++;
						//First Step...
						applyParenFirst = true;
						if (_isNegate)
						{
							filterExp.append(" NOT (");
							paren++;
						}
	
					}
	
					if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter)
					{
	
						filterExp.append(currentExpression).append(" ");
						if (_condition.equals("AND"))
						{
						
							filterExp.append("AND");
						}
	
						if (_condition.equals("OR"))
						{
							
							filterExp.append("OR");
						}
						filterExp.append(" ");
						
						
					}
					else if (_previousStepInCompoundStep != null)
					{
	
						if (_condition.equals("OR"))
						{
							stepActionType = 7;
						}
						else if (_condition.equals("AND"))
						{
							stepActionType = 5;
	
						}
	
					}
	
				}
				else
				{
	
					
					filterExp.append(" FILTER({").append(currentExpression).append("}, ");
					applySeparator = true;
					paren++;
					if (_isNegate)
					{
						filterExp.append(" NOT (");
						paren++;
	
					}
	
				}
	
	
				String filterExpStr = filterExp.toString();
				DataItemMemberPropertiesFilter pF = (DataItemMemberPropertiesFilter) step;
				String propName = pF.getMemberPropertyName();
				
				// The property name must be set before metaI.getProperty, which looks up the
				// property through this filter.
				filter.setPropertyName(propName);
				
				PropertyInterface propL = null;
				Class propDataType = null;
				List listOfLevels = new ArrayList();
				boolean continueOn = true;
				
				try
				{
					 propL = metaI.getProperty(filter);
	
					PropertyInterface[] props = metaI.getProperties(propertiesFilter);
	
					if (props == null)
					{
						Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), this);
						continueOn = false;
					}
					else
					{
						// Collects the name of every level whose property matches propName and
						// whose hierarchy matches hierarchyName, both compared case-insensitively.
						// Duplicate level names are kept.
						for (int i = 0; i < props.length; i++)
						{
							PropertyInterface p1 = props[i];
							if (propName.equalsIgnoreCase(p1.getName()))
							{
								 LevelInterface l1 = p1.getLevel();
								 HierarchyInterface h1 = l1.getHierarchy();
								 String s1 = h1.getUniqueName();
								
								if (s1.equalsIgnoreCase(hierarchyName))
								{
									String levelName = l1.getName();
									listOfLevels.add(levelName);
								}
							}
						}
					}
	
					// A failed single lookup only logs an error, and the property type then falls
					// back to String.
					if (propL == null)
					{
						Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), this);
						propDataType = String.class;
						
					}
					else
					{
						
						propDataType = propL.getDataType();
					}
				}
				catch (OLAPException e)
				{
					Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), this);
					// No property list, or an OLAP error, stops the generation at this step.
					continueOn = false;
				}
	
				// A null property list or an OLAPException stops the whole generation. A null
				// single property does not.
				if (!continueOn)
				{
					throw new GenerationException(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
				}
	
				_memberPropertyFilterMDX = MemberPropertyFilter.getMDXExpression(dataSelection, filterExpStr,
					(DataItemMemberPropertiesFilter) step, propDataType, dataItem, listOfLevels);
	
				if (_memberPropertyFilterMDX != null)
				{
					String Expression = completeStepMDX(_memberPropertyFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
					if (applySeparator)
					{
						for (int i = 0; i < paren; i++)
						{
							MDXExpression.append(")");
						}
	
						for (int i = 0; i < sep; i++)
						{
							MDXExpression.append("}");
						}
	
					}
	
				}
	
	
				currentExpression = MDXExpression.toString();
	
	
	
				return currentExpression;
			}
	
			else if (step instanceof DataItemRankFilter)
			{
	
				StringBuilder rankExp = new StringBuilder();
				// A rank step after another rank step only adds " ," before the running expression
				// under OR. After another step kind, negation gives EXCEPT and OR gives UNION,
				// while AND keeps the step's own action type.
				if ((_compoundStep != null) && (_previousStepInCompoundStep != null))
				{
					if (_previousStepInCompoundStep instanceof DataItemRankFilter)
					{
						if (_condition.equals("OR"))
						{
							rankExp.append(" ,");
						}
					}
					else
					{
						if (_isNegate)
						{
							stepActionType = 4;
						}
						else
						{
							if (_condition.equals("OR"))
							{
								stepActionType = 7;
							}
	
						}
	
					}
				}
				rankExp.append(currentExpression);
				String rankExprStr = rankExp.toString();
	
				// The builder receives the optional " ," prefix followed by the running
				// expression.
				_rankFilterMDX = RankFilter.getMDXExpression(rankExprStr, (DataItemRankFilter) step, this._olapValues);
	
				if (_rankFilterMDX != null)
				{
					String Expression = completeStepMDX(_rankFilterMDX, stepActionType, sf, currentExpression);
					MDXExpression.append(Expression);
	
				}
	
				currentExpression = MDXExpression.toString();
	
				
				return currentExpression;
	
			}
	
			else if (step instanceof DataItemMemberFilter)
			{
	
				if ((_compoundStep != null) && (_previousStepInCompoundStep != null))
				{
					if (_isNegate)
					{
						stepActionType = 4;
					}
					else if (_condition.equals("OR"))
					{
						stepActionType = 7;
					}
					else if (_condition.equals("AND"))
					{
						stepActionType = 5;
					}
	
				}
	
				// Set whether or not the builder returns MDX.
				_isMemberFilterOn = true;
				// The member set is built from the initial expression, so earlier steps reach it
				// only through the EXCEPT/UNION/INTERSECT join.
				_memberFilterMDX = MemberFilter.getMDXExpression(dataSelection, initialExpression, (DataItemMemberFilter) step);
	
				if (_memberFilterMDX != null)
				{
					StringBuilder temp = new StringBuilder();
	
					temp.append("{ ").append(_memberFilterMDX).append("} ");
	
					String expressionString = completeStepMDX(temp.toString(), stepActionType, sf, currentExpression);
					temp = null;
					
					// For example, member MDX "[m]", current "X" and type 7 give "{ UNION(X, {
					// [m]} )} ".
					MDXExpression.append("{ ").append(expressionString).append("} ");
				}
	
				currentExpression = MDXExpression.toString();
	
				
				return currentExpression;
			}
	
			else if (step instanceof DataItemNavigationFilter)
			{
	
				// Navigation is built on the running expression and is first joined by the step's
				// own action type.
				_navigationFilterMDX = NavigationFilter.getMDXExpression(currentExpression, (DataItemNavigationFilter) step);
	
				if (_navigationFilterMDX != null)
				{
					
					String expression = completeStepMDX(_navigationFilterMDX, stepActionType, sf, currentExpression);
	
					if (_compoundStep != null)
					{
						if (_previousStepInCompoundStep != null)
						{
							// This opens EXCEPT, UNION or INTERSECT on the compound condition. The
							// current expression and the joined navigation MDX are added only for
							// AND or OR. For example, OR gives "{ UNION(cur, expr)}".
							if (_isNegate)
							{
								MDXExpression.append("{ EXCEPT(");
							}
	
							else if (_condition.equals("OR"))
							{
								MDXExpression.append("{ UNION(");
							}
	
							else if (_condition.equals("AND"))
							{
								MDXExpression.append("{ INTERSECT(");
	
							}
	
							//Only the AND and OR conditions combine the current expression with the navigation expression.
							if ((_condition.equals("AND")) || (_condition.equals("OR")))
							{
	
								MDXExpression.append(currentExpression).append(", ").append(expression);
								applySeparator = true;
								paren++;
								sep++;
							}
	
							for (int i = 0; i < paren; i++)
							{
								MDXExpression.append(")");
							}
							for (int i = 0; i < sep; i++)
							{
								MDXExpression.append("}");
							}
	
						}
						else
						{
	
							MDXExpression.append(expression);
	
						}
					}
					else
					{
						MDXExpression.append(expression);
					}
	
				}
	
				currentExpression = MDXExpression.toString();
	
				
				return currentExpression;
			}
		}
		else
		{
			String drillMemberName = ((DataItemNavigationFilter) step).getNavigationName();
	
			// Navigation type 4 adds the member, and any other type removes it. Repeated adds keep
			// a single key, and the member is applied when the next non-drill step or generateMDX
			// wraps the set.
			if (((DataItemNavigationFilter) step).getNavigationFilterType() == 4)
			{
				_drillMemberList.put(drillMemberName, null);
			}
			else
			{
				_drillMemberList.remove(drillMemberName);
	
			}
	
		}
	
	
		// The cast requires every data selection reaching this point to be a BusinessQuery. That
		// includes drill steps, which otherwise leave the running expression unchanged.
		BusinessQuery bs = (BusinessQuery) dataSelection;
		String sortDirection = bs.getSortDirection(_role).toString();
	
	
	
		if (step instanceof BusinessQueryRankFilter)
		{
	
			// MDXExpression is still empty here, so a null result from either builder turns the
			// running expression into an empty string.
			String businessQueryRankFilterMDX = BusinessQueryFilterRank.getMDXExpression(currentExpression, (BusinessQueryRankFilter) step, _olapValues, _measureBeingRankedMDXVar);
	
			if (businessQueryRankFilterMDX != null)
			{
				currentExpression = businessQueryRankFilterMDX;
	
			}
			else
			{
				currentExpression = MDXExpression.toString();
			}
	
		}
	
		else if (step instanceof BusinessQueryDataBasedFilter)
		{
			String businessBusinessQueryDataBasedFilterMDX = BusinessQueryFilterDataBased.getMDXExpression(dataSelection, currentExpression, (BusinessQueryDataBasedFilter) step, _olapValues);
	
			if (businessBusinessQueryDataBasedFilterMDX != null)
			{
				currentExpression = businessBusinessQueryDataBasedFilterMDX;
	
			}
			else
			{
				currentExpression = MDXExpression.toString();
			}
	
		}
	
	
		try
		{
	
	
			// Sets the multi-sort flag only for business-query filters on a sorted query. It stops
			// at the first result item of the same role that has its own sort direction.
			if (((step instanceof BusinessQueryDataBasedFilter) || (step instanceof BusinessQueryRankFilter)) && (!sortDirection.equals("SORT_NONE")))
			{
				Iterator iterator = dataSelection.getResultItems().iterator();
				while (iterator.hasNext())
				{
					DataItem resultItem  = ((DataItem) iterator.next());
					Role r  = dataSelection.getResultItemRole(resultItem);
					if (r.equals(_role))
					{
	
	
						String dataSortDir = resultItem.getSortDirection().toString();
	
						if (!dataSortDir.equals("SORT_NONE"))
						{
							_isMultiSortWithQueryFilter = true;
							break;
	
						}
					}
	
				}
			}
		}
		catch (MetadataException ex)
		{
			Logger.error(ex.getLocalizedMessage(), this, ex);
			// The running expression and an unknown-item message are formatted into the
			// GenerationException that replaces the MetadataException.
			final Object[] msgArgs2 =
			{ currentExpression, IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt") };
			final ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
			MDXGenerationUtil.rethrowAsGenerationException(msF, ex);
	
		}
	
		// The flag can only be true here from an earlier step, because it is set only when the
		// query sort is not SORT_NONE.
		if (((_isMultiSortWithQueryFilter) == false) && (sortDirection.equals("SORT_NONE")) && (step instanceof BusinessQueryRankFilter))
		{
	
	
	
			StringBuilder overLay = new StringBuilder();
			// ORDER is used only when neither the column totals nor the row totals are ALLTOTAL or
			// SUBTOTAL. Otherwise the set is only hierarchized.
			if ((!bs.getTotalType(Role.COLUMN).equalsIgnoreCase("ALLTOTAL")) && (!bs.getTotalType(Role.COLUMN).equalsIgnoreCase("SUBTOTAL")))
			{
	
				if ((!bs.getTotalType(Role.ROW).equalsIgnoreCase("ALLTOTAL")) && (!bs.getTotalType(Role.ROW).equalsIgnoreCase("SUBTOTAL")))
				{
					overLay.append("ORDER(").append(currentExpression).append(",");
					// The default sort field is the current member of the measure caption. For
					// example, caption "[Measures]" gives "ORDER(X,[Measures].CURRENTMEMBER,
					// BASC)".
					String measure = new StringBuffer().append(_olapValues.getMeasureCaption())
							.append(".CURRENTMEMBER").toString();
	
					List listOfMeas = ((BusinessQueryRankFilter) step).getRankQualifiers();
	
					if ((listOfMeas != null) && (listOfMeas.size() > 0))
					{
						Object measureObject = listOfMeas.get(0);
						// The first rank qualifier, when present, replaces the default sort field.
						measure = buildByRankSortField(measureObject, this._olapValues);
					}

					overLay.append(measure).append(", BASC)");
				}
				else
				{
					overLay.append("HIERARCHIZE(").append(currentExpression).append(")");
				}
	
			}
			else
			{
				overLay.append("HIERARCHIZE(").append(currentExpression).append(")");
			}
				
			//the resulting returned string buffer has to be converted and stored in a String
			//so it can be returned to the process steps...
			String bQFilterMDX = overLay.toString();
	
			currentExpression = bQFilterMDX;
	
		}

		Logger.info(currentExpression, this.getClass());
		
		return currentExpression;		
		
	}

	/**
	 * Builds the sort field of the rank ordering from the first rank qualifier.
	 */
	private static String buildByRankSortField(Object measureObject, OLAPValues olapValues) throws GenerationException
	{
		// Any qualifier that is neither a StringExpression nor an ExpressionInterface leaves the
		// field as an empty string.
		String measure = "";
		
		if (measureObject instanceof StringExpression)
    	{
    		try
			{
				// The text of a StringExpression is used as the sort field unchanged, with no
				// measure check.
				measure = ((StringExpression)measureObject).getText();
			}
			catch (MetadataException e)
			{
				final Object[] msgArgs2 = { measureObject.toString(), IQDataServicesResourceBundle.getStringResource("StepManagerMetEList.txt") };
				final ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs2);
				MDXGenerationUtil.rethrowAsGenerationException(msF, e);
			}
    		
    	}
    	else if (measureObject instanceof ExpressionInterface)
    	{
    		ExpressionInterface measureExpression = (ExpressionInterface) measureObject;
    		// A non-string expression must be a measure. Otherwise generation stops with a
    		// GenerationException.
    		if(!MDXGenerationUtil.isMeasure(measureExpression))
			{
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
			}    		
    		 measure = MDXGenerationUtil.buildCoreExpression(measureExpression, olapValues);
    		
    	}
		return measure;
	}
		
	/**
	 * Process a list of step(s)
	 */
	private String processSteps(DataSelection dataSelection, CompoundStep step, String initialExpression) throws GenerationException
	{

		/**
		 * Collection in which the expression generated by the step(s) is store.
		 **/
		StringBuilder MDXExpression = new StringBuilder();

		/**
		 * Expression that starts as the initial expression (Data Item) and is passed to each step.
		 **/
		
		String currentExpression = initialExpression;

		/**
		 * Collection that stores the list of condition(s) between steps.
		 **/
		List conditionsOfSteps = step.getStepsConditions();

		// An empty compound step returns the initial expression unchanged, and its negation flag
		// is not read.
		if (_stepsBeingProcessed.size() == 0)
		{
			return currentExpression;
		}

		// Turns the step count into the index of the last step processed.
		_endOfSteps--;
		int numberOfConditions = conditionsOfSteps.size();
		numberOfConditions--;
		// The negation applies to every step of this compound step, not only to the first.
		_isNegate = step.isNegated();

		/**
		 * Collection that will store the reveresed list of step(s) defined in the Compound Step.
		 **/
		List reversedCompoundSteps = new ArrayList();

		/**
		 * Collection that will store the reveresed list of condition(s) defined in the Compound Step.
		 **/
		List reversedConditionOfSteps = new ArrayList();

		/**
		 * It reverses the step(s).
		 **/
		for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--)
		{
			// The reversed list holds the steps from the last index down to index 0.
			StepInterface stepInCompoundStep = (StepInterface) _stepsBeingProcessed.get(stepNumber);
			reversedCompoundSteps.add(stepInCompoundStep);
		}

		/**
		 * It reverses the condition(s).
		 **/
		for (int stepNumber = numberOfConditions; stepNumber > -1; stepNumber--)
		{
			// Condition i joins step i and step i+1. Reversing here and then reading from the end
			// restores that order.
			String conditionInCompoundStep = (String) conditionsOfSteps.get(stepNumber);
			reversedConditionOfSteps.add(conditionInCompoundStep);
		}

		// Walking the reversed list from its end processes the steps in their original order. For
		// example, steps A, B, C with conditions [AND, OR] run as A (next B), then B (previous A,
		// AND, next C), then C (previous B, OR, next null).
		for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--)
		{
			StepInterface stepInCompoundStep = (StepInterface) reversedCompoundSteps.get(stepNumber);

			int nextNumber = stepNumber;

			// The step after this one in original order is looked ahead so data-based and property
			// filters know whether to open FILTER. The last step sees null.
			if ((--nextNumber) > -1)
			{
				_nextStepInCompoundStep = (StepInterface) reversedCompoundSteps.get(nextNumber);
			}
			else
			{
				_nextStepInCompoundStep = null;
			}

			// No data item is passed, so member-property steps inside a compound step look up OLAP
			// values with a null item.
			currentExpression = this.processStep(dataSelection, stepInCompoundStep, currentExpression, initialExpression, null);
			
			_previousStepInCompoundStep = stepInCompoundStep;

			// When there are fewer conditions than step gaps, the last condition read stays in
			// effect for the remaining steps.
			if (numberOfConditions > -1)
			{
				_condition = (String) reversedConditionOfSteps.get(numberOfConditions);
			}

			numberOfConditions--;

		}

		MDXExpression.append(currentExpression);
		currentExpression = MDXExpression.toString();
		
		Logger.info(currentExpression, this.getClass());
		return currentExpression;

	}

	private String processSteps(DataSelection dataSelection, DataItem dataItem, String initialExpression)
			throws GenerationException
	{
		String currentExpression = initialExpression; 
		
		// The bound comes from the constructor, so a limited count processes only the first steps
		// of the item.
		for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++)
		{
			StepInterface step = dataItem.getStep(stepNumber);
			// Passing the data item lets member-property steps look up its FILTER and hierarchy
			// values.
			currentExpression = this.processStep(dataSelection, step, currentExpression, initialExpression, dataItem);
			Logger.info(currentExpression, this.getClass());
		}

		return currentExpression;
	}

	/**
	 * Called when direct steps(externalSteps) of the data selection are to be processed for the current role.
	 */
	private String processSteps(DataSelection dataSelection, String initialExpression)
	throws GenerationException
	{
		String currentExpression = initialExpression; 

		for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++)
		{
			// Steps are read by index for the role chosen in the constructor, and no data item is
			// passed on.
			StepInterface step = dataSelection.getStep(stepNumber, _role);
			currentExpression = this.processStep(dataSelection, step, currentExpression, initialExpression, null);
			Logger.info(currentExpression, this.getClass());
		}

		return currentExpression;
	}

	public void setOLAPValue(OLAPValues olapValues)
	{
		// Must be set before generateMDX for member-property steps, which read it directly. It is
		// also passed to the data-based and rank builders and to nested managers.
		_olapValues = olapValues;
	}
}
