/*
 * Turns the filter steps of an OLAP data item, of one role in a data selection, or of a compound
 * step into a single MDX set expression. generateMDX picks one of three processSteps variants from
 * the constructor fields that are set. Each variant passes the steps in order through processStep,
 * and the text each step returns becomes the input of the next. processStep dispatches on the step
 * type, gets the step's MDX from a per-type generator and merges it with the running expression
 * through completeStepMDX, which maps an action type to EXCEPT, UNION or INTERSECT. Compound steps
 * run in a nested manager, and the previous-step, next-step, condition and negation fields carry
 * compound context into processStep. Drill members collected by navigation steps wait in a map and
 * are wrapped around the expression in one recursive DRILLDOWNMEMBER, either before the next
 * ordinary step or at the end.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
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
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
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
import java.util.Set;

/**
 * StepManager is used to manage the processing encoding of the steps 
 * associated to a DataItem, to a Role of a DataSelection or to a
 * compound step, producing the matching MDX expression.
 */
public class StepManager {

	/**
	 * Null in the role and compound-step constructors; generateMDX relies on that to choose the
	 * role or compound path instead of the data item path.
	 */
	private DataItem                    _dataItem;              //DataItem currently being processed
	/**
	 * The compound variant of processSteps decrements this in place, turning a count of 3 into the
	 * last index 2 before it loops.
	 */
	private int                         _endOfSteps;            //Number of steps to process (last index for a compound step)
	/**
	 * Used as a set: keys are member names and values are always null. generateMDX replaces it
	 * with a new map, drill steps add or remove names, and it is cleared after being wrapped into
	 * the expression.
	 */
	private Map                         _drillMemberList    =   null;                          //Members to drill down recursively
	private CompoundStep                _compoundStep;                                              //Compound step information...
	private List                        _stepsBeingProcessed;   //List of steps or single step that is being processed 
	/**
	 * Written after each compound member step is processed, so while step k+1 runs it holds the
	 * condition joining steps k and k+1. It is still null for the first step, which is why every
	 * reader checks for a previous step first.
	 */
	private String                      _condition              = null;                             //Condition AND OR or ""
	private StepInterface               _previousStepInCompoundStep = null;                         //Previous step processed in the compound step
	private StepInterface               _nextStepInCompoundStep         = null;                     //Next step in the compound step
    /**
     * These hold the MDX returned by the per-type generators before completeStepMDX merges it; the
     * time filters and the member filter both write _memberFilterMDX.
     */
    private String                      _dataBasedFilterMDX = null; 
    private String                      _memberPropertyFilterMDX = null; 
    private String                      _rankFilterMDX = null; 
    private String                      _memberFilterMDX = null; 
    private String                      _navigationFilterMDX = null;
    /**
     * Read by processStep, where it turns time, rank and member steps into EXCEPT and wraps
     * data-based and member property conditions in NOT (.
     */
    private boolean                     _isNegate = false;              //Whether the compound step is negated
    /**
     * Set only by the data selection constructor. It routes generateMDX to the role path and names
     * the role whose sort direction and result items are checked after query-level filters.
     */
    private Role 						_role = null;
    /**
     * _cubeName, _dim and _hierarchy are filled by getDataItemInfo and stay null otherwise; member
     * property filters need all three and log an error and keep the starting expression when any
     * of them is missing.
     */
    private String 						_cubeName = null;
    private String 						_dim = null;
	/**
	 * Supplied only through the two-argument data item constructor; member property filters look
	 * up the property and the levels that carry it here.
	 */
	private MetadataInterface 			_metaI = null; 
	private Hierarchy 					_hierarchy = null;
	/**
	 * Becomes true once a query-level filter step meets a role sort together with a same-role
	 * result item that has its own sort. Nothing resets it, and while it is true the ORDER wrapper
	 * around a query rank filter is not added.
	 */
	private boolean 					_isMultiSortWithQueryFilter = false;

	
    /**
     * Creates a manager for all the steps of a data item.
     * @param dataItem The data item using the filter.
     */
    public StepManager(DataItem dataItem) {
        // All of the item's steps are processed. The data item path reads steps by index from the
        // item itself, so the list here only supplies the count.
        _dataItem = dataItem;
        _compoundStep = null;
        _stepsBeingProcessed = dataItem.getSteps();
        _endOfSteps = _stepsBeingProcessed.size();
    }

    /**
     * Creates a manager for all the steps of a data item.
     * @param dataItem The data item using the filter.
     * @param metaI The cube's metadata, where member property filters look up their property.
     */
    public StepManager(DataItem dataItem, MetadataInterface metaI) {
        // Delegates to the one-argument constructor and then keeps the metadata, which only member
        // property filters use.
        this(dataItem);
        _metaI = metaI;
    }

    /**
     * Creates a manager for the steps of a role in a data selection.
     * @param ds The data selection holding the steps.
     * @param role The role whose steps are processed.
     */
    public StepManager(DataSelection ds, Role role) {
        // Leaves _dataItem and _compoundStep null, which is what sends generateMDX to the role
        // variant of processSteps.
        _role = role;
        _stepsBeingProcessed = ds.getSteps(role);
        _endOfSteps = _stepsBeingProcessed.size();
    }

    /**
     * Creates a manager for the first steps of a data item.
     * @param dataItem The data item using the filter.
     * @param stepNumber The number of steps to process.
     */
    public StepManager(DataItem dataItem, int stepNumber) {
        // Only the first stepNumber steps are processed. _stepsBeingProcessed stays null, which is
        // harmless because the data item path never reads it.
        _dataItem = dataItem;
        _compoundStep = null;
        _endOfSteps = stepNumber;
    }

    /**
     * Creates a manager for all the steps of a compound step.
     * @param compoundStep The compound step to process.
     */
    public StepManager(CompoundStep compoundStep) {
        // A null _dataItem with _compoundStep set sends generateMDX to the compound variant.
        // processStep also uses this constructor for every nested compound step, so such managers
        // carry no metadata.
        _dataItem = null;
        _compoundStep = compoundStep;
        _stepsBeingProcessed = compoundStep.getSteps();
        _endOfSteps = _stepsBeingProcessed.size();
    }

    /**
     * Creates a manager for the first steps of a compound step.
     * @param compoundStep The compound step to process.
     * @param stepNumber The number of steps to process.
     */
    public StepManager(CompoundStep compoundStep, int stepNumber) {
        // stepNumber counts leading steps. The compound processSteps decrements it to the last
        // index taken, so 2 processes steps 0 and 1.
        _dataItem = null;
        _compoundStep = compoundStep;
        _stepsBeingProcessed = compoundStep.getSteps();
        _endOfSteps = stepNumber;
    }

    /**
     * Reports the flag that processStep sets, so the value means something only after generateMDX
     * has run.
     */
    public boolean isMultiSortWithQueryFilter() {
    	return _isMultiSortWithQueryFilter;
    }
    
    /**
     * Generates the MDX for the managed steps applied to the given expression.
     * @param dataSelection The business query using the filter.
     * @param currentExpression The expression the steps are applied to.
     * @exception GenerationException Indicate an error probably in the overall model.
     */
    public String generateMDX(DataSelection dataSelection, String currentExpression) throws GenerationException {
        String finalizeSteps;
        // A fresh drill map for each call; drill steps fill it, and processStep empties it
        // whenever it wraps the running expression.
        _drillMemberList = new HashMap();

        String stepExpression = null;
        // Precedence: a compound step if one was given, otherwise a role if one was given,
        // otherwise the data item.
        if (_dataItem == null && _compoundStep != null) {
        	stepExpression = processSteps(dataSelection, _compoundStep, currentExpression);
        } else if (_dataItem == null && _role != null) {
        	stepExpression = processSteps(dataSelection, currentExpression);
        } else {
        	stepExpression = processSteps(dataSelection, _dataItem, currentExpression);
        }
        
        // Drill steps at the end of the list are not followed by an ordinary step that would flush
        // them, so they are wrapped here. For example, an ordinary step followed by a drill on X
        // returns the ordinary result wrapped in a DRILLDOWNMEMBER over {X}.
        if (!_drillMemberList.isEmpty()){
            finalizeSteps = processRecursiveMDX(stepExpression);
            return finalizeSteps;
        }
        return stepExpression;       
    }

    /**
     * Wraps the expression in a recursive drill down of the collected members,
     * excluding the drilled members themselves.
     * @param currentExpression The expression to drill into.
     */
    private String processRecursiveMDX(String currentExpression) {
    	StringBuffer tempExpression = new StringBuffer();
        // Both callers check that the map is non-empty first; the trimming of the last ", " below
        // depends on that.
        tempExpression = new StringBuffer("EXCEPT(DRILLDOWNMEMBER(");
        tempExpression.append(currentExpression).append(", ");

        // Members come out in HashMap key order, not in the order the drill steps were met.
        Set expandedMembers = _drillMemberList.keySet();
        Iterator iterator = expandedMembers.iterator();
       StringBuffer drillMemberExpression = new StringBuffer("{");
        while (iterator.hasNext()) {
            String checkLab = (iterator.next()).toString();
            checkLab = replaceQuote(checkLab); 
            drillMemberExpression.append( checkLab).append( ", ");
        }
        drillMemberExpression.setLength(drillMemberExpression.length()-2);  
        drillMemberExpression.append( "}");  
        // Example: the expression {[A]} with members [G].[E] and [G].[W] gives
        // EXCEPT(DRILLDOWNMEMBER({[A]}, {[G].[E], [G].[W]}, RECURSIVE), {[G].[E], [G].[W]}). The
        // same brace list appears twice, as the members to drill and as the set removed.
        tempExpression.append(drillMemberExpression).append( ", RECURSIVE), ").append(drillMemberExpression).append( ")");
    	return tempExpression.toString();
     }

    /**
     * Processes the steps associated to a DataItem.
     * @param dataSelection The business query using the filter.
     * @param dataItem The data item whose steps are processed.
     * @param initialExpression The expression that started the filter processing.
     * @exception GenerationException Indicate an error probably in the overall model.
     */
    private String processSteps(DataSelection dataSelection, DataItem dataItem, String initialExpression) throws GenerationException {
        String currentExpression = initialExpression;
        
        //---------------------------
        // The member property filter needs the hierarchy, cube and 
        // dimension of the data item; get them once before processing 
        // the steps.
        //---------------------------
        getDataItemInfo(dataItem);
        
        // Each step's output is the next step's input. initialExpression is passed unchanged so
        // that steps that must start from the original set, or that fall back after an error, can
        // use it.
        for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++) {
            StepInterface step = dataItem.getStep(stepNumber);
            currentExpression = processStep(dataSelection, step, currentExpression, initialExpression, dataItem);
        }
        return currentExpression;
    }
    
    /**
     * Processes the steps associated to a Role of the data selection.
     * @param dataSelection The business query holding the steps.
     * @param initialExpression The expression that started the filter processing.
     * @exception GenerationException Indicate an error probably in the overall model.
     */
    private String processSteps(DataSelection dataSelection, String initialExpression) throws GenerationException {
        String currentExpression = initialExpression;
        for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++) {
            // The threading is the same as in the data item variant, but getDataItemInfo is not
            // called, so _hierarchy, _cubeName and _dim stay null on this path.
            StepInterface step = dataSelection.getStep(stepNumber, _role);
            currentExpression = processStep(dataSelection, step, currentExpression, initialExpression, null);
        }
        return currentExpression;
    }

    /**
     * Fills _hierarchy, _cubeName and _dim for member property filters. The hierarchy comes from
     * the item's expression, either directly or through an OLAP string expression. The cube and
     * dimension come from the dimension that owns the hierarchy's first real level. Any failure is
     * logged and ends the method early, leaving every field not yet set as null, which processStep
     * then reports as a missing hierarchy.
     */
    private void getDataItemInfo(DataItem dataItem) {

    	// Check the expression type...  If it is anything but a hierarchy or an OLAP Resource Aware String expression, do nothing.
		ExpressionInterface expression = dataItem.getExpression();
		/* Look for a hierarchy, possibly from a string expression ... */
		if (expression instanceof Hierarchy)
		{
			_hierarchy = (Hierarchy)expression;
		}
		else
		{
		    if (expression instanceof OLAPResourceAwareStringExpression)
		    {
		    	OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)expression;
		    	_hierarchy = olapRASE.getHierarchy();
		    }
		}
		
		// Verify whether we have something yet...
		if (_hierarchy != null)
		{
	    	List levels = null;
			try
			{
				levels = _hierarchy.getLevels();
	            // A null level list and an empty one are logged with the same message, and both
	            // stop here with _cubeName and _dim unset.
	            if (levels==null) {
	                Object[] msgArgs  = { dataItem.toString(), expression.toString(),
	                		IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt")};
	                ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
	                Logger.error(msF.toString(), this);
	                return;
	            }
	           if (levels.size() == 0 ) {
	                Object[] msgArgs  = { dataItem.toString(), expression.toString(),
	                		IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt")};
	                ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
	                Logger.error(msF.toString(), this);
	                return;
	            }
	           // Example: levels [All, Region, City] give Region as the top level, while [All]
	           // alone is logged as having no levels because the all level is skipped.
	           Level topLevel = (Level)levels.get(0);
	                //Use the second level for the ALL level is not a real level!
	                if (topLevel instanceof AllLevel) {
	                    if (levels.size() == 1) {
	                        Object[] msgArgs  = { dataItem.toString(), expression.toString(),
	                        		IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt")};
	                        ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
	                        Logger.error(msF.toString(), this);
	                        return;
	                    }   
	                    topLevel = (Level)levels.get(1);                                                                           
	                } 
	            
	            // A level without an owning dimension sets nothing, so _cubeName and _dim stay
	            // null.
	            Dimension dim = topLevel.getOwningDimension();
	            if (dim != null) {      
	    	        Cube owningCube = dim.getOwningCube();
	    	        //Without an owning cube, fall back to the cube of the business model
	    	        if (owningCube != null) {
	    	            _cubeName = owningCube.getCubeName();     
	    	            }
	    	        else {
	    	            _cubeName = OLAPConnectionInfoUtil.getCube(dataItem.getBusinessModel()).getCubeName();
	    	        }
	   	            _dim = dim.getDimensionName();
	            }
			}
			catch (MetadataException e)
			{
	            //  If we can not process the metadata, this is a problem, log this and stop processing.
	            Object[] msgArgs  = { dataItem.toString(), expression.toString(), e.getLocalizedMessage(),
	            		IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelsException.txt")};
	            // Metadata and generation failures are logged alike, and _hierarchy may already be
	            // set while _cubeName and _dim remain unset.
	            ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
	            Logger.error(msF.toString(), this);
	            return;
			}
			catch (GenerationException e)
			{
	            //  If we can not process the metadata, this is a problem, log this and stop processing.
	            Object[] msgArgs  = { dataItem.toString(), expression.toString(), e.getLocalizedMessage(),
	            		IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelsException.txt")};
	            ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
	            Logger.error(msF.toString(), this);
	            return;

			}
		}			
    }
    
    /**
     * Processes the steps of a compound step, combining them with their conditions.
     * @param dataSelection The business query using the filter.
     * @param step The compound step to process.
     * @param initialExpression The expression that started the filter processing.
     * @exception GenerationException Indicate an error probably in the overall model.
     */
    private String processSteps(DataSelection dataSelection, CompoundStep step, String initialExpression) throws GenerationException {
        StringBuffer MDXExpression = new StringBuffer();
        String currentExpression = initialExpression;
        List conditionsOfSteps = step.getStepsConditions();

        // An empty compound step returns the incoming expression unchanged, before _endOfSteps is
        // touched.
        if (_stepsBeingProcessed.size() == 0) {
            return currentExpression;
        }
        _endOfSteps--;  //Index of the last step
        // The conditions are reversed the same way as the steps, so reading the reversed list from
        // its end gives them back in their original order.
        int numberOfConditions =conditionsOfSteps.size();
        numberOfConditions--;  
          
        // Negation is taken once for the whole compound step and is read by processStep for every
        // member step.
        _isNegate = step.isNegated();
        
        List reversedCompoundSteps = new ArrayList();
        List reversedConditionOfSteps = new ArrayList();
        
        // Only the steps up to _endOfSteps are copied, so a manager built with a step count
        // ignores the later steps.
        for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--) {
            StepInterface stepInCompoundStep = (StepInterface) _stepsBeingProcessed.get(stepNumber);
            reversedCompoundSteps.add(stepInCompoundStep);
        }
        for (int stepNumber = numberOfConditions; stepNumber > -1; stepNumber--) {
            String conditionInCompoundStep = (String) conditionsOfSteps.get(stepNumber);
            reversedConditionOfSteps.add(conditionInCompoundStep);
        }

        for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--) {
            StepInterface stepInCompoundStep = (StepInterface) reversedCompoundSteps.get(stepNumber);
            //walk the reversed list from its end, so steps come in original order and the previous step is known
            int nextNumber = stepNumber;
            // The next step is what data-based and member property steps check to decide whether
            // to open their FILTER; it is null for the last step.
            if (--nextNumber > -1){
                _nextStepInCompoundStep = (StepInterface) reversedCompoundSteps.get(nextNumber); 
            }  
            else { _nextStepInCompoundStep = null; }
            currentExpression = processStep(dataSelection, stepInCompoundStep, currentExpression, initialExpression, null);
            // Example for steps A, B, C with conditions [AND, OR]: A runs with no previous step,
            // and then _condition becomes AND. B runs with previous step A and AND, and then
            // _condition becomes OR. C runs with previous step B and OR.
            _previousStepInCompoundStep = stepInCompoundStep;                                
            if (numberOfConditions > -1){                                                    
                _condition = (String) reversedConditionOfSteps.get(numberOfConditions);
                 }
            numberOfConditions--;
         }
        MDXExpression.append(currentExpression);
        currentExpression = MDXExpression.toString();
        return currentExpression;
    }

    /**
    * Static used to replace a '  in a property value or a level member 
    * label to a '' so it can be recognized in the MDX statement.
    */
    private static String replaceQuote(String checkLabel) {

        // Doubles each single quote, then collapses four quotes back to two, so a quote that is
        // already doubled stays doubled. Example: it's becomes it''s, and it''s also ends as
        // it''s. This matters because whole expressions pass through here after almost every step.
        String checkLab = checkLabel;
        int quotePosition = checkLab.indexOf("'");                               
        String myQuote = "'";
         String doubleQuote = "''";
         String checkLabel2;
        if (quotePosition > -1){        
            // replaceAll takes a regular expression, but a single quote has no special meaning
            // there, so this is a plain text replacement.
            checkLabel2 = checkLab.replaceAll(myQuote, doubleQuote);
            checkLabel = checkLabel2.replaceAll("''''", "''");
            return checkLabel;
        }  
        return checkLabel;
    }

     
    /**
     * Applies a single step to the current expression.
     * @param dataSelection The business query using the filter.
     * @param step The step to process.
     * @param currentExpression The expression built so far.
     * @param initialExpression The expression that started the filter processing.
     * @param dataItem The data item using the filter, may be null.
     */
    private String processStep(DataSelection dataSelection, StepInterface step, String currentExpression, String initialExpression, DataItem dataItem) {
        // paren and sep count the closing parentheses and braces still owed by a FILTER prefix or
        // a combine built in this call; they are appended after completeStepMDX.
        int paren = 0;
        int sep = 0;
        StringBuffer MDXExpression = new StringBuffer();

        // A nested compound step gets its own manager, with the running expression as its starting
        // set, and its result replaces the running expression. On failure the error is logged and
        // initialExpression is returned.
        if (step instanceof CompoundStep) {
            CompoundStep cStep = (CompoundStep) step;
            StepManager sm = new StepManager(cStep);
            String compoundExpression = null;
            try {
                compoundExpression = sm.generateMDX(dataSelection, currentExpression);
            } catch (GenerationException e) {
                Object[] msgArgs  = { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
                		IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt")};
                ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                Logger.error(msF.toString(), this);
                return initialExpression;
            }
            return compoundExpression;
        }
         else   
            {
        StepFilterInterface sf = (StepFilterInterface) step;
        // The action type is read from the step. The branches below may override it to reflect the
        // compound condition or negation.
        int stepActionType = sf.getActionType();
        boolean specialOperation = false;

        // action type 6 on a navigation filter only records a member to drill
        if (stepActionType == 6 && step instanceof DataItemNavigationFilter ) {
            specialOperation = true;
        }
        boolean applySeparator = false;
        boolean applyParenFirst = false;
        
        if (!specialOperation) {      
              // Any drills pending from earlier action type 6 navigation steps are applied to the
              // running expression before this step builds on it.
              if (!_drillMemberList.isEmpty()){
                currentExpression = processRecursiveMDX(currentExpression);
                _drillMemberList.clear();
                }

            // All time filters share one path. Inside a compound step, from its second member on,
            // negation picks EXCEPT (4), an OR condition picks UNION (7) and an AND condition
            // picks INTERSECT (5). Otherwise the step's own action type is used.
            if ((step instanceof DataItemTimeFirstLastPeriodsFilter) ||
                    (step instanceof DataItemTimeNParallelPeriodsFilter) ||
                    (step instanceof DataItemTimeNPeriodsFilter) ||
                    (step instanceof DataItemTimeRangeFilter)) {                     

                 if (_compoundStep != null && _previousStepInCompoundStep != null) {  
                      if (_isNegate) {
                          stepActionType = 4;
                      }
                      else if (_compoundStep != null && _condition.equals("OR")) {
                          stepActionType = 7;
                      } 
                      else if (_compoundStep != null && _condition.equals("AND")) {
                          stepActionType = 5;
                      }
                  }         
             
             if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
                  _memberFilterMDX = TimeFirstLastPeriodsFilter.getMDXExpression( (DataItemTimeFirstLastPeriodsFilter) step);
              }
              
              if (step instanceof DataItemTimeNParallelPeriodsFilter) {
                  _memberFilterMDX = TimeNParallelPeriodsFilter.getMDXExpression( (DataItemTimeNParallelPeriodsFilter) step);
              }           
              if (step instanceof DataItemTimeNPeriodsFilter) {              
                  _memberFilterMDX = TimeNPeriodsFilter.getMDXExpression( (DataItemTimeNPeriodsFilter) step);
              }
              if (step instanceof DataItemTimeRangeFilter) {
                  _memberFilterMDX = TimeRangeFilter.getMDXExpression( (DataItemTimeRangeFilter) step);
              }              
                         
              if (_memberFilterMDX != null) {
                  String  Expression = completeStepMDX(_memberFilterMDX, stepActionType, sf, currentExpression);
                  MDXExpression.append(Expression);
              }
           
              // Example: with action type 5, running expression {[A]} and time MDX T, the result
              // is INTERSECT({[A]}, T), which then has its quotes doubled.
              currentExpression = replaceQuote(MDXExpression.toString());
              return currentExpression;
            }
            
            // Builds the prefix handed to DataBasedFilter. Outside a compound step the prefix is "
            // FILTER({current}, " and one parenthesis is owed. Inside a compound step, only the
            // last step of a run of consecutive data-based steps opens " { FILTER({initial}, ",
            // owing a parenthesis and a brace. A step that follows a data-based step first appends
            // that step's text and its AND or OR, so the run's conditions are chained inside one
            // FILTER over the starting set.
            if (step instanceof DataItemDataBasedFilter) {
                try {
                    StringBuffer filterExp = new StringBuffer();
                
                    if (_compoundStep != null) {
                        if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter)) {    //current Data Based filter in the compound filter is a sub-set of one or more other filter                  
                            filterExp.append(" { FILTER({").append(initialExpression).append("}, ");
                            applySeparator = true;
                            paren ++;
                            sep ++;
                            applyParenFirst = true;
                            // Negation puts the condition inside NOT ( and owes one more
                            // parenthesis.
                            if (_isNegate) {
                                filterExp.append(" NOT (");
                                paren ++;
                            }
                        }
                        if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter) {   
                            filterExp.append(currentExpression).append(" ");
                            if (_condition.equals("AND")) {
                                filterExp.append("AND");
                            }
                            if (_condition.equals("OR")) {
                                filterExp.append("OR");
                            }
                            filterExp.append(" ");
                        }
                        else if (_previousStepInCompoundStep != null) {      
                            if (_condition.equals("OR")) {  
                                stepActionType = 7;
                            } 
                            else if (_condition.equals("AND")) {
                                stepActionType = 5; 
                            }
                        }
                    }                            
                    else {
                    filterExp.append(" FILTER({").append(currentExpression).append("}, ");               
                    applySeparator = true;
                        paren ++;
                        if (_isNegate) {
                            filterExp.append(" NOT (");
                            paren ++;
                        }  
                    } 

                    _dataBasedFilterMDX = DataBasedFilter.getMDXExpression(dataSelection, filterExp.toString(), (DataItemDataBasedFilter) step);
                    // For UNION or INTERSECT one parenthesis is held back here and added after the
                    // braces below, so the closing brace comes before the combine's closing
                    // parenthesis. With paren 1 and sep 1, the tail is "}" and then ")".
                    if (applyParenFirst && (stepActionType == 7 || stepActionType == 5)) {
                        paren --;
                    }     
                } 
                catch (GenerationException e) {
                    // A failed generation drops this step: the error is logged and the starting
                    // expression, not the running one, is returned.
                    Object[] msgArgs  = { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
                    		IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt")};
                    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                    Logger.error(msF.toString(), this);
                    return initialExpression;
                }

                if (_dataBasedFilterMDX != null) {
                   
                    String  Expression = completeStepMDX(_dataBasedFilterMDX, stepActionType, sf, currentExpression);
                    MDXExpression.append(Expression);
                    if (applySeparator) {
                        for (int i = 0; i < paren; i++) {                                  
                            MDXExpression.append(")");
                        }
                        for (int i = 0; i < sep; i++) {                                  
                            MDXExpression.append("}");
                        }
                        if (applyParenFirst && (stepActionType == 7 || stepActionType == 5)) {
                            MDXExpression.append(")");
                        }
                    } 
               } 
               currentExpression = replaceQuote(MDXExpression.toString());
               return currentExpression;
            }

            // Follows the same prefix and bracket rules as the data-based branch. The condition
            // also needs the property's data type and the levels that carry it, found through
            // _metaI using the hierarchy, cube and dimension set by getDataItemInfo.
            if (step instanceof DataItemMemberPropertiesFilter) {
                // filter looks up the single named property. filter1 never gets a property name
                // and is used to list all properties of the hierarchy.
                Filter filter = new Filter();
                Filter filter1 = new Filter();
            
                if (_hierarchy != null && _cubeName!=null && _dim !=null) {
                try { 
                    StringBuffer filterExp = new StringBuffer();
                
                    if (_compoundStep != null) { 
                        if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter)) {    //current Data Based filter in the compound filter is a sub-set of one or more other filter                
                            filterExp.append(" { FILTER({").append(initialExpression).append("}, ");
                            applySeparator = true;
                            paren ++;
                            sep ++;
                            applyParenFirst = true;
                            if (_isNegate) {
                                filterExp.append(" NOT (");
                                paren ++;
                            }
                        }                     
                    
                        if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter) {   
                            filterExp.append(currentExpression).append(" ");
                            if (_condition.equals("AND")) {
                                filterExp.append("AND");
                            }
                            if (_condition.equals("OR")) {
                                filterExp.append("OR");
                            }
                            filterExp.append(" ");
                        }
                        else if (_previousStepInCompoundStep != null) {      
                            if (_condition.equals("OR")) {  
                                stepActionType = 7;
                            } else if (_condition.equals("AND")) {
                                stepActionType = 5;
                            }
                        }
                     }
                     else {
                        filterExp.append(" FILTER({").append(currentExpression).append("}, ");               
                        applySeparator = true;
                        paren ++;
                        if (_isNegate) {
                            filterExp.append(" NOT (");
                            paren ++;
                        }  
                    }                    
                   
    
                    // Without the cube's metadata (a manager made without it) the step is
                    // skipped with an error.
                    if(_metaI == null) { 
                        String  [] msgArgs  = { initialExpression, IQDataServicesResourceBundle.getStringResource("OLAPConnectionResource.OLAPEX.noMeta.txt")};
                        ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                        Logger.error(msF.toString(), this);
                        return initialExpression;
                    }
                    //-------------------------------------------
                    // The Filter objects identify the cube, dimension and 
                    // hierarchy used to look up the member property and the
                    // levels it applies to.
                    //-------------------------------------------
                    filter.setCubeName(_cubeName);
                    filter.setDimensionName(_dim);
    
                    String hierarchyName = null;
                    try {
                        hierarchyName = _hierarchy.getHierarchyName();
                    }
                    catch (MetadataException e) {                                                                                
                        Object[] msgArgs  = {String.valueOf(dataItem), _cubeName,  IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt")};
                    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                    Logger.error(msF.toString(), this);                          
                    return initialExpression;                         
                    }        
                   
                    filter.setHierarchyName(hierarchyName);
                    filter1.setHierarchyName(hierarchyName);
                    filter1.setCubeName(_cubeName);
                    filter1.setDimensionName(_dim);
                    
                    DataItemMemberPropertiesFilter pF = (DataItemMemberPropertiesFilter) step;
                    String propName = pF.getMemberPropertyName(); 
                    filter.setPropertyName(propName);
                  
                    PropertyInterface  propL = null;
                    Class             propDataType = null;
                    PropertyInterface  p1  = null;
                    LevelInterface     l1  = null;
                    HierarchyInterface h1  = null;
                    String s1       = null;
                    String levelName = null;
                    // Names of the levels of this hierarchy carrying the property


                    List listOfLevels = new ArrayList();
                     
                    try {
                        propL = _metaI.getProperty(filter);
                        PropertyInterface [] props = _metaI.getProperties(filter1);                 
                        if (props == null) {
                            Object [] msgArgs  = {String.valueOf(dataItem), _cubeName, filter.toString(),  IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt")};
                            ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                            Logger.error(msF.toString(), this);                          
                            return initialExpression;
                        } 
                        // A level name is added only when the property's name matches
                        // case-insensitively and the property's level belongs to this hierarchy,
                        // also compared case-insensitively. The list can end up empty.
                        for (int i=0; i< props.length; i++) {
                            p1 = props[i];
                            if (propName.equalsIgnoreCase(p1.getName())) {
                                l1 = p1.getLevel();  
                                h1 = l1.getHierarchy();
                                s1 = h1.getName();

                                if (s1.equalsIgnoreCase(hierarchyName)) {
                                    levelName = l1.getName();
                                    listOfLevels.add(levelName);
                                }    
                            }     
                        }
                    }
                    catch (OLAPException e) {
                        Object [] msgArgs  = {String.valueOf(dataItem), filter.toString(), e.getLocalizedMessage(),  IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt")};
                        ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                        Logger.error(msF.toString(), this); 
                        return initialExpression;
                    }
                 
                    // A null properties array ends the step, but a null single property is only
                    // logged and processing goes on.
                    if (propL == null) {
                        Object [] msgArgs  = {String.valueOf(dataItem), filter.toString(),  IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt")};
                        ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                        Logger.error(msF.toString(), this);
                        propDataType = String.class;    //do not stop for invalid/null Property; process as String
                    }           
                    else { 
                        propDataType = propL.getDataType();                                                                                                    
                    }  
                    
                    _memberPropertyFilterMDX = MemberPropertyFilter.getMDXExpression(dataSelection, filterExp.toString(), (DataItemMemberPropertiesFilter) step, propDataType, dataItem, listOfLevels);
                    if (applyParenFirst && (stepActionType == 7 || stepActionType == 5)) {
                        paren --;
                    }     
                } 
                catch (GenerationException e) {  
                    Object[] msgArgs  = {String.valueOf(dataItem), _cubeName, e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt")};
                    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                    Logger.error(msF.toString(), this); 
                    return initialExpression;
                }
                catch (OLAPException e) {
                    Object[] msgArgs  = {String.valueOf(dataItem), filter.toString(), e.getLocalizedMessage(), IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt")};
                    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                    Logger.error(msF.toString(), this);
                    return initialExpression;
                }
                
                if (_memberPropertyFilterMDX != null) {
                    String  Expression = completeStepMDX(_memberPropertyFilterMDX, stepActionType, sf, currentExpression);
                    MDXExpression.append(Expression);
                    
                    if (applySeparator) {
                        for (int i = 0; i < paren; i++) {                                  
                            MDXExpression.append(")");
                        }
                        for (int i = 0; i < sep; i++) {                                  
                            MDXExpression.append("}");
                        }
                        if (applyParenFirst && (stepActionType == 7 || stepActionType == 5)) {
                            MDXExpression.append(")");
                        }
                    }
                } 
                currentExpression = MDXExpression.toString();                                     
                return currentExpression;
                  
                } else {
                    // Reached when getDataItemInfo did not supply all of hierarchy, cube name and
                    // dimension, for example on the role and compound paths, where it is never
                    // called.
                    Object [] msgArgs  = {String.valueOf(dataItem), _cubeName, filter.toString(),   IQDataServicesResourceBundle.getStringResource("OLAPValuesNullHier.txt")};
                    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                    Logger.error(msF.toString(), this);
                    return initialExpression;
                }
              }
            
            // After a rank step with an OR condition, the prefix " ," is put before the running
            // expression handed to RankFilter. After a step of another kind, negation picks EXCEPT
            // and an OR condition picks UNION, while an AND condition keeps the step's own action
            // type.
            if (step instanceof DataItemRankFilter) {
                StringBuffer rankExp = new StringBuffer();
                if (_compoundStep != null && _previousStepInCompoundStep != null) {
                    if (_previousStepInCompoundStep instanceof DataItemRankFilter) {                              
                        if (_condition.equals("OR")) {
                            rankExp.append(" ,");
                        }
                    }
                    else if (_isNegate) {
                        stepActionType = 4;
                    }
                    else if (_condition.equals("OR")) {  
                        stepActionType = 7;
                    } 
                }
                rankExp.append(currentExpression);
                String rankExprStr = rankExp.toString();
                _rankFilterMDX = RankFilter.getMDXExpression(rankExprStr, (DataItemRankFilter) step);
                if (_rankFilterMDX != null) {
                   MDXExpression.append(completeStepMDX(_rankFilterMDX, stepActionType, sf, currentExpression));
              
               } 
               currentExpression = replaceQuote(MDXExpression.toString());
               return currentExpression;
                                        
            }   
                      
            // Member filters are generated from initialExpression rather than from the running
            // expression. The action type chosen here (EXCEPT, UNION or INTERSECT inside a
            // compound step after its first member) decides how they merge with the running
            // expression.
            if (step instanceof DataItemMemberFilter) {
                if (_compoundStep != null && _previousStepInCompoundStep != null) {       
                    if (_isNegate) {
                        stepActionType = 4;
                    }
                    else if (_condition.equals("OR")) {  
                        stepActionType = 7;
                    } else if (_condition.equals("AND")) {
                        stepActionType = 5;
                    }
                }         

                try {
                    _memberFilterMDX = MemberFilter.getMDXExpression(dataSelection, initialExpression, (DataItemMemberFilter) step);
                }
                catch (GenerationException e) {
                    Object[] msgArgs  = { String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
                    		IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateMemberStep.txt")};
                    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                    Logger.error(msF.toString(), this);
                    return initialExpression;
                }
                
                if (_memberFilterMDX != null) {
                    String  Expression = completeStepMDX(_memberFilterMDX, stepActionType, sf, currentExpression);
                    MDXExpression.append(Expression);
                }
                currentExpression = replaceQuote(MDXExpression.toString());
                return currentExpression;
            }
                 
            // completeStepMDX first applies the step's own action type. Then, after the first
            // member of a compound step, the result is wrapped again. Example: with an OR
            // condition, running expression {[A]} and navigation text N, this gives { UNION({[A]},
            // N)}. With negation and an AND or OR condition it gives { EXCEPT({[A]}, N)}.
            if (step instanceof DataItemNavigationFilter) {                  
                _navigationFilterMDX = NavigationFilter.getMDXExpression(currentExpression, (DataItemNavigationFilter) step);
           
                if (_navigationFilterMDX != null) {
                    String  Expression = completeStepMDX(_navigationFilterMDX, stepActionType, sf, currentExpression);
                    if (_compoundStep != null) { 
                        if (_previousStepInCompoundStep != null) {
                            if (_isNegate) {
                                MDXExpression.append("{ EXCEPT(");
                            }
                            else if (_condition.equals("OR")) {  
                                MDXExpression.append("{ UNION(");
                            } 
                            else if (_condition.equals("AND")) {
                                MDXExpression.append("{ INTERSECT(");
                            }                   
                            if (_condition.equals("AND") || _condition.equals("OR")) {
                                MDXExpression.append(currentExpression).append(", ").append(Expression);
                                applySeparator = true;
                                paren ++;
                                sep ++;
                            }  
                            for (int i = 0; i < paren; i++) {                                  
                                MDXExpression.append(")");
                            }
                            for (int i = 0; i < sep; i++) {                                  
                                MDXExpression.append("}");
                            }      
                        } else {
                            MDXExpression.append(Expression);    //Must be first 
                        }   
                    } else {
                        MDXExpression.append(Expression);    //Must be first 
                    }
                }  
                currentExpression = replaceQuote(MDXExpression.toString());
                return currentExpression;
            } 
            
        } else {            
            // Action type 6 navigation steps only change the pending drill set. Navigation type 4
            // adds the member name, any other type removes it, and the expression passes on
            // unchanged.
            String drillMemberName = ((DataItemNavigationFilter)step).getNavigationName();
            
         if (((DataItemNavigationFilter)step).getNavigationFilterType() == 4){
            _drillMemberList.put(drillMemberName, null);
         } else {
             _drillMemberList.remove(drillMemberName); 
          }   
        }
        //---------------------------
        // May have a sort applied before
        //---------------------------
        BusinessQuery bs = (BusinessQuery) dataSelection;
        // Reached by drill steps and by any step that matched none of the branches above, such as
        // query-level rank and data-based filters. Without a data selection, the sort is taken as
        // SORT_NONE.
        String sortDirection = null;
        if (bs == null) 
            {
            sortDirection = "SORT_NONE";
            } 
            else {
            sortDirection = bs.getSortDirection(_role).toString();
            }
        //---------------------------
        //  Code to apply query rank and data based filters
        //
        // If only the Query Filter is Rank and no sort is applied, an ORDER statement is generated around it
        if (step instanceof BusinessQueryRankFilter) 
            {
            // The query rank generator gets the running expression. When it returns null, the
            // expression is kept, with its quotes doubled.
            String bQFilterMDX2 = BusinessQueryFilterRank.getMDXExpression(currentExpression, (BusinessQueryRankFilter) step);
            if (bQFilterMDX2 != null) {
                // Before we assign to our expression we have to replace special symbols such as ' 
                //    so we don't have mismatch errors when sending out query!   
                bQFilterMDX2 = replaceQuote(bQFilterMDX2);  
                currentExpression = bQFilterMDX2;
            } else {
                currentExpression = replaceQuote(currentExpression);
            }
        }
        else if (step instanceof BusinessQueryDataBasedFilter) 
            {
            String bQFilterMDX = null;
            try {
                // A generation error is only logged. bQFilterMDX then stays null, and the running
                // expression is kept.
                bQFilterMDX = BusinessQueryFilterDataBased.getMDXExpression(dataSelection, currentExpression, (BusinessQueryDataBasedFilter) step);
            } catch (GenerationException e) {
                Object[] msgArgs  = {
                        String.valueOf(dataItem), currentExpression, e.getLocalizedMessage(),
                		IQDataServicesResourceBundle.getStringResource("StepManagerFilterGenE.txt")};
                ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                Logger.error(msF.toString(), this);
            }
        
            if (bQFilterMDX != null) {
                // Before we assign to our expression we have to replace special symbols such as ' 
                //    so we don't have mismatch errors when sending out query!                                   
                bQFilterMDX = replaceQuote(bQFilterMDX);  
                currentExpression = bQFilterMDX;
            } else {
                currentExpression = replaceQuote(currentExpression);
            } 
        }
        //---------------------------
        //  Detect sorts on result items of the same role
        try {
        // The search runs only for query-level filters whose role sort is not SORT_NONE. The first
        // result item of the same role whose own sort is not SORT_NONE sets the flag and stops the
        // loop.
        if ((step instanceof BusinessQueryDataBasedFilter) ||
            (step instanceof BusinessQueryRankFilter)) {
                if (!sortDirection.equals("SORT_NONE")) {
                    List resultItems = dataSelection.getResultItems();
                    for (Iterator iterator = resultItems.iterator(); iterator.hasNext();) {
                        DataItem resultItem = (DataItem) iterator.next();
                        Role roleResultItem = dataSelection.getResultItemRole(resultItem);
                        if (roleResultItem.equals(_role)) {
                            String dataSortDir = resultItem.getSortDirection().toString();
                            if (!dataSortDir.equals("SORT_NONE")) {
                                _isMultiSortWithQueryFilter = true;
                                break;
                            }
                        }
                    }
                }
        }
        }
        catch (MetadataException ex) {
    		// A metadata error while the result items are scanned is logged and leaves the flag as
    		// it was.
    		Logger.error(ex.getLocalizedMessage(), this, ex);
        }

    	if (!_isMultiSortWithQueryFilter && sortDirection.equals("SORT_NONE")) {
    		// Only when no sort is applied do we order the rank result...
	        if (step instanceof BusinessQueryRankFilter) {
	            StringBuffer bQFilterMDX = new StringBuffer();
	            // Example: running expression {[A]} with no rank qualifiers gives
	            // ORDER({[A]},[MEASURES].CURRENTMEMBER, BASC). When qualifiers exist, the first
	            // one replaces the current measure.
	            bQFilterMDX.append("ORDER(").append(currentExpression).append(",");
	            String measure = "[MEASURES].CURRENTMEMBER";
	
	            //if the list contains measures, order ascending by the first one
	            List listOfMeas = ((BusinessQueryRankFilter) step).getRankQualifiers();
	            if ((listOfMeas!= null) && (listOfMeas.size()) > 0) {
	            	try {
	                measure = getRankQualifier(listOfMeas);
	            	} catch (GenerationException ge) {
	            		// On error keep the expression without ordering
	            		return currentExpression;
	            	}
	            }
	            bQFilterMDX.append(measure).append(", BASC)");
	            String bQFilterMDX2 = bQFilterMDX.toString();
	            // Before we assign to our expression we have to replace special symbols such as ' so we don't have mismatch errors when sending out query!                                   
	            bQFilterMDX2 = replaceQuote(bQFilterMDX2);
	            currentExpression = bQFilterMDX2;
	        }
		}
        
      // Debug output goes through MDXGenerationUtil and does not change the returned expression.
      MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("MDX expression at end of step processing").append(MDXExpression.toString()).toString(), this.getClass());
        
        } 
        return currentExpression;
    }
    
    
    /**
     * Combines the step expression with the current expression according to the action type.
     * @param stepExpression The MDX generated for the step.
     * @param actionType The action type of the step.
     * @param step The step being processed.
     * @param currentExpression The expression built so far.
     */
    private  String completeStepMDX(String stepExpression, int actionType, StepFilterInterface step, String currentExpression)  {

        // Action type 1 yields ", " plus the step text, and 2 yields ", " plus the running text,
        // each without the other operand. Type 3 yields the step text and logs an error. Types 4,
        // 7 and 5 merge as EXCEPT, UNION and INTERSECT with the running expression first. Any
        // other value yields the step text alone. Example: 7 with {[A]} and {[B]} gives
        // UNION({[A]}, {[B]}).
        StringBuffer MDXExpression = new StringBuffer();
        switch (actionType) {
            case 1: 
                      MDXExpression.append(", ").append(stepExpression);            
                      break;
                
            case 2: 
                      MDXExpression.append(", ").append( currentExpression);
                      break;
                
            case 3: 
                       MDXExpression.append(stepExpression);
                       Object[] msgArgs  = { currentExpression,
                    		   IQDataServicesResourceBundle.getStringResource("StepManagerInsertNotSupport.txt")};
                       ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                       Logger.error(msF.toString(), this.getClass());
                       break;
               
            case 4: 
                       MDXExpression.append("EXCEPT(").append(currentExpression).append(", ").append(stepExpression).append(")");
                       break;
            
            case 7: 
                       MDXExpression.append("UNION(").append(currentExpression).append(", ").append(stepExpression).append(")"); 
                       break;
                               
            case 5: 
                       MDXExpression.append("INTERSECT(").append(currentExpression).append(", ").append(stepExpression).append(")");
                       break;
    
            default:  
                       MDXExpression.append(stepExpression);
                       break;        
            }
    
            MDXGenerationUtil.applyDebugStatement(new StringBuffer().append("MDX expression at end of step processing as completed step: ").append(MDXExpression.toString()).toString(), this.getClass());
            
        return (MDXExpression.toString());

    }

   

/**
* Static used to create the core expression of an expression list
*/
private static String buildCoreExpression(ExpressionInterface expression) throws GenerationException  {

    // Turns a rank qualifier into a measure reference. A Measure gives its unique name. A DataItem
    // must have measure structure: its Measure gives the MDX from MDXGenerationUtil, and a string
    // expression gives [Measures].[&1 plus the label plus ], with quotes doubled. Anything else is
    // logged and throws GenerationException.
    StringBuffer coreExpression = new StringBuffer();
    if (expression instanceof Measure) {     
        try {
            return ((Measure) expression).getUniqueName();
        } catch (MetadataException e) {
            Object[] msgArgs  = { IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt")};
            ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
            Logger.error(expression.toString(), StepManager.class);
            throw new GenerationException(e, msF.toString());
        }
    }
 

    if (expression instanceof DataItem) {
        DataItem da = (DataItem) expression;
        // The label is read before expression is reassigned to the item's inner expression, which
        // the checks below then test.
        String Exp = da.getLabel();
        
        expression = da.getExpression();        
        StructureOfDataItem struct = da.getStructure();
        
        if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            Object[] msgArgs  = { expression.toString(), struct.toString()};
            ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
            Logger.error(msF.toString(), StepManager.class);
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
        }  

        if (expression instanceof Measure) {
            String measure = getMeasureExpression((Measure) expression);
            coreExpression.append(measure);
        }
        else 
            if ((expression instanceof ResourceAwareStringExpression) || (expression instanceof StringExpression)){
                coreExpression.append("[Measures].[&1").append(Exp).append("]");
            }
            else {
                Object[] msgArgs  = { IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt")};
                ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
                Logger.error(expression.toString(), StepManager.class);
                throw new GenerationException(msF.toString());
            }
        return replaceQuote(coreExpression.toString());
    }
    Object[] msgArgs  = { IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt")};
    ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);
    Logger.error(expression.toString(), StepManager.class);
    throw new GenerationException(msF.toString());
}

/**
* Static Gets the MDX measure expression.
*/
private static String getMeasureExpression(Measure measure) throws GenerationException {
    return MDXGenerationUtil.getMeasureExpression(measure);
  }

/**
* Static Gets the MDX rank qualifier expression 
* from the first entry of the list.
*
 * @throws GenerationException 
*/

private static String getRankQualifier(List listOfMeas) throws GenerationException {
    // Only the first entry counts. A StringExpression is returned as its raw text without quote
    // doubling, other expressions go through buildCoreExpression, and an entry of any other type
    // yields an empty string.
    if ( listOfMeas.size() == 0 ) {
        // No rankQualifiers, our structure is not valid, we cannot create our rank!
        throw new GenerationException(IQDataServicesResourceBundle.getStringResource("StepManagerRankQualifierIsEmpty.txt"));
    } 
    try {
        Object obj = listOfMeas.get(0);
        if (obj instanceof StringExpression) {
            StringExpression s = (StringExpression) obj;
            return (s.getText());
        } 
        else if (obj instanceof ExpressionInterface) {
            ExpressionInterface da = (ExpressionInterface) obj;
            return buildCoreExpression (da);
        }
    } catch (MetadataException e) {
        Object[] msgArgs  = {
               IQDataServicesResourceBundle.getStringResource("StepManagerBadMeasureExc.txt")};
           ArrayMessageFormatter  msF = new ArrayMessageFormatter(2, msgArgs);

           // Rethrown as GenerationException, which the ORDER code in processStep answers by
           // returning the expression without ORDER.
           throw new GenerationException(e, msF.toString());

    }

    return "";
}

    
}
