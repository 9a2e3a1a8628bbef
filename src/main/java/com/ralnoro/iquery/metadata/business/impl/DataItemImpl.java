package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupByQuery;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DataItemContainerExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public  class DataItemImpl extends AbstractDataItem implements DataItem, RootDataItem, FolderItem, CopyFromInterface {
    //============================================================  DataItem interface

    /** Create a new data item. */
    DataItemImpl (AbstractBusinessModel aBusModel) {
        super(aBusModel);
        resultSetID = super.getIntraModelID();
    }

    /** Constructor for persistence framework. */
    public DataItemImpl() {}

    protected String getDefaultIDPrefix () {return "DII_";}

    /**
     * Gets the structure (OLAP or non-OLAP) of this data item.
     *
     * @return an object that represents the structure (level, hierarchy,
     * dimension, measure, or computed member) of this OLAP data item, or an
     * object that represents the structure (column or dimension) of this
     * non-OLAP data item.
     *
     */
    public StructureOfDataItem getStructure() {
        unresolvedCheck();
        return dataItemStructure;
    }

    /**
     * Gets the result set ID that is used to refer to this data item in a result set generated by a query that references this item.
     *
     * @return the valid result set ID that is used for this data item.
     */
    public String getResultSetID () {
        unresolvedCheck();
        return resultSetID;
    }

    /**
     * Sets the result ID.
     *
     * @param id The result ID for the data item, which must be a valid result
     * set ID. The default value is a valid result set ID derived from the
     * internal model ID.
     *
     * @throws MetadataException if resource is read-only or if the ID is not valid.
     */
    public void setResultSetID (String id) throws MetadataException {
        changeableCheck();
        // The ID must be non-null and must pass isValidResultSetID for this item before it is
        // stored.
        if(id == null) throw new IllegalArgumentException(getMessage("DataItemItemNull.txt"));
        if(!isValidResultSetID(id, this)) {
        	throw new IllegalArgumentException(getMessage("DataItem.InvalidResultID.fmt.txt", new Object[] {id}));
        }
        resultSetID = id;
        fireChangeEvent("The data item's resultset ID has changed.");
    }

    /**
     * Sets the default format for this data item.
     *
     * @param inputFormat the string that describes an external representation for the data item.
     *
     * @throws MetadataException if resource is read-only or if the inputFormat is not valid.
     */
    public void setFormat (String inputFormat) throws MetadataException {
    	// We can get away with doing no-ops if the value is the same
    	if(inputFormat == null && format == null) {
    		return;
    	}
    	if(inputFormat != null) {
    		inputFormat = inputFormat.trim();
    	}
    	if(inputFormat != null && format != null && inputFormat.equals(format)) {
    		return;
    	}
    	// -----------------------------------------------------
    	// Perform change, assuming validate successful.
    	changeableCheck();
    	// Formats can be changed only while OTHER_FORMAT is valid and not disabled for this item.
    	if (!isActionSupported(DataItemActionType.OTHER_FORMAT)) {
    		Object[] args = {getIdentityString()};
    		throw new MetadataException(getMessageFormatter("DataItem.FormatNotAllowed.fmt.txt", args));
    	}
    	// Parsing is checked before assignment, so a format that cannot be parsed leaves the old
    	// one in place.
    	setFormatCheck(this, inputFormat); // validate, will throw exc
    	format = inputFormat;
        fireChangeEvent("The data item's format changed.");
    }

    /**
     * Gets the format for the data item.
     *
     * @return the string that describes the external representation of the data item.
     *
     */
    public String getFormat () {return format;}

    /**
     * @param argFormat possibly empty or null that we should treat as empty.
     * @return true if null or zero-length
     */
    static boolean isFormatConsideredEmpty(String argFormat) {
        boolean empty = false;
        if(argFormat == null || argFormat.length() == 0) {
        	empty = true;
        }
        return empty;
    }

    /**
     * Checks validity of a proposed new format for this data item.
     * Does NOT set that new format if it is valid.
     * @param inputFormat candidate format
     * @return true if is valid, false if it is invalid.
     */
    public boolean isValidFormat(String inputFormat) {
        return isValidFormat(inputFormat, this.expression, this.usage, this.aggregationType);
    }

	/** Internal, checks the format for validity. Null or empty formats and null expressions count as valid. */
    static boolean isValidFormat (String inputFormat, ExpressionInterface expression, DataItemActionType usage, Function aggregationFuntion) {
        boolean valid = true; // until proven otherwise
        if(inputFormat != null && inputFormat.length() > 0) {
            if(expression != null) {
                valid = isValidFormatForType(inputFormat, expression, usage, aggregationFuntion);
            }
        }
        return valid;
    }

    /**
     * Does the checking as to whether a proposed format is valid for a given expression/usage/aggr.fct. combo.
     * @param inputFormat format we want to check for validity
     * @param expression expression, the type of which will be part of the equation.
     * @param usage the usage that will be part of the setup tested for
     * @param aggregationFuntion the aggregation function to be part of the equation
     * @return true if valid, false if invalid.
     */
	public static boolean isValidFormatForType(String inputFormat, ExpressionInterface expression, DataItemActionType usage, Function aggregationFuntion) {
        boolean valid = true; // until proven otherwise
        int dataItemType;
        try {
		dataItemType = getExpressionTypeFactoringInAggregation(expression, usage, aggregationFuntion);
        } catch(MetadataUnresolvedException e) {
        	// If any of the referenced resources is unresolved we can't really be sure what to do.
            // Let's let it through, assume it's valid, and write a warning.
        	BusinessModelResource unresolvedRes = e.getUnresolvedResource();
        	String idString = unresolvedRes.getIdentityString();
        	String[] args = {expression == null? "null" : idString};
        	MessageFormatter warnMsg = IQModelImplUtilities.getMessageFormatter("DataItemImpl.UnresolvedResourceValidatingFmt.fmt.txt", args);
        	Logger.warn(warnMsg.getMessage(Locale.getDefault()), DataItemImpl.class, e);
        	return true;
        }
        if(inputFormat != null && inputFormat.length() != 0) {
        	if(inputFormat.charAt(0) == '$') {
        		// character formats need a character type
        		if(dataItemType != 3) {
        			valid = false;
        		}
        	} else {
        		if(dataItemType == 1 || dataItemType == 9 ||
        				dataItemType == 3 ||dataItemType == 10 || dataItemType == 0)
        		{
        			valid = false;
        		}
        	}
        	// Fail format if there's no period in it.
        	if(inputFormat.indexOf('.') == -1) {
        		valid = false;
        	}
        }
        return valid;
	}

    /**
     * Sets the lookup type for this data item.
     *
     * @param lookupType the lookup to use; must not be null.
     * @throws MetadataException if resource is read-only or lookups are not supported for this data item.
     */
    public void setLookupType (Lookup lookupType) throws MetadataException {
        changeableCheck();
        Utils.ensureNonNullArgument(lookupType);
        if (!isActionSupported(DataItemActionType.OTHER_LOOKUP)) {
            throw new MetadataException(getMessageFormatter("DataItemModLookInvalid.txt"));
        }
        this.lookupType = lookupType;
        fireChangeEvent("The data item's lookup type changed.");
    }

    /**
     * Gets the lookup type for this data item.
     *
     * @return the lookup of this data item.
     */
    public Lookup getLookupType () {
        unresolvedCheck();
        return lookupType;
    }

    /**
     * Gets the expression of this data item.
     *
     * @return the expression, or null if none has been set.
     */
    public ExpressionInterface getExpression () {
        unresolvedCheck();
        return expression;
    }

    /** Sets an expression for this data item.
     * @param inputExpr An expression representing the new expression: must be of type ResourceExpression,
     * {@link com.ralnoro.iquery.metadata.expr.StringExpression}, or {@link com.ralnoro.iquery.metadata.expr.FunctionCall}.
     *
     * @throws MetadataException if resource is read-only or if the inputExpr is not valid.
     */
    public void setExpression(ExpressionInterface inputExpr) throws MetadataException {
        // -----------------------------------------------------
        // Validate change
        if (inputExpr == this) {
			throw new MetadataException(getMessageFormatter("DataItemExpressionCyclicReference.fmt.txt", new Object[] { this, inputExpr} ));
		}

    	ExpressionInterface previousExpr = this.expression;
        // The measure/category mix check runs before changeableCheck, so an invalid mix is
        // reported even on a read-only item.
        if (inputExpr != null && !(inputExpr instanceof FractionOfTotalExpression)) {
			checkForBothMeasuresAndCategories(inputExpr);
		}

        // -----------------------------------------------------
        // Perform change, assuming validate successful.
        changeableCheck();

        // If the new expression contains a reference to this DataItem, throw an Exception
        if (inputExpr != null)
        {
            // Find all referenced resources, including the references under other DataItems
            java.util.List duplicateList = inputExpr.getResources(this.getClass(), 65535);
            // If this DataItem is already referenced by inputExpr, throw an Exception
            if (duplicateList.contains(this))
            {
                throw new MetadataException(getMessageFormatter("DataItemExpressionCyclicReference.fmt.txt", new Object[] { this, inputExpr} ));
            }
        }


        // Data items and constants are accepted as the whole expression only in a relational
        // model. In an OLAP model they must be wrapped, for example in a string expression.
        if (inputExpr != null
                && !(inputExpr instanceof Column)
                && !(inputExpr instanceof Dimension)
                && !(inputExpr instanceof Hierarchy)
                && !(inputExpr instanceof Level)
                && !(inputExpr instanceof Measure)
                && !(inputExpr instanceof DataItem && this.getBusModel().getStructure().isRelational())
				&& !(inputExpr instanceof ConstantExpression && this.getBusModel().getStructure().isRelational())
                && !(inputExpr instanceof StringExpression)
                && !(inputExpr instanceof FunctionCall)
                && !(inputExpr instanceof FractionOfTotalExpression)
                && !(inputExpr instanceof TimeExpressionMeasure)) {
            throw new MetadataException(getMessageFormatter("DataItemUnsupportedExpression.fmt.txt", new Object[] { inputExpr.getClass().getName() }));
        }

        // Now use the expression to configure the data item's structure, usage and actions:
        // This may cause an exception to be thrown and the change to be aborted.
        expression = inputExpr;
        // initDuringSettingExpression reads this.expression, so the field must be assigned first.
        // It rebuilds structure, usage, valid actions, aggregation and format from the new
        // expression.
        initDuringSettingExpression();

        // Move listening from the old expression to the new one and notify listeners:
        if (previousExpr != null) {
			previousExpr.removeListener(this);
		}
        if (inputExpr != null) {
			inputExpr.addListener(this);
		}
        fireChangeEvent("The data item's expression changed.");
    }
    
    private void checkForBothMeasuresAndCategories(ExpressionInterface expression) throws MetadataException
    {
		if (!isValidForBothMeasuresAndCategories(expression))
		{
			Object[] args = { expression };
            Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES, "DataItemMeasureNonMeasure.txt", args);
			MetadataException exception = new MetadataException(getMessageFormatter("DataItemMeasureNonMeasure.txt", args));
			exception.setReason(reason);
			throw exception;
		}
    }
    
    /*
     * Checks whether the non-aggregated resources of the expression include both measures and non-measures.
     */
    private boolean usesBothCategoryAndMeasure(ExpressionInterface expr)
    {
    	boolean measureUsed = false;
    	boolean nonMeasureUsed = false;
        // A depth of 0 is passed, so only resources directly in this expression are looked at. An
        // unresolved data item counts as neither measure nor non-measure.
        List resources = expr.getResources(BusinessModelResource.class, 0);
        Iterator it = resources.iterator();
        while (it.hasNext())
        {
        	ExpressionInterface resource = (ExpressionInterface) it.next();
        	if (resource instanceof DataItem && !((DataItem)resource).isUnresolved()) {
        		DataItemActionType actionType = ((DataItem) resource).getUsage();
				if (actionType == DataItemActionType.USAGE_AGGREGATE)
        			measureUsed = true;
				else
        			nonMeasureUsed = true;                      
			}
        	else if (resource instanceof Column) {
        			nonMeasureUsed = true;
        	}
        }
    	boolean bothUsed = false;
    	// now check both of these have values
    	if(nonMeasureUsed && measureUsed) {
    		bothUsed = true;
    	}
    	return bothUsed;
    }
    
    /**
     * Private method for dataItemImpl to check the users non-aggregated references in a dataitem are not both
     * measurable and categorical
     * @param expression the expression to be checked.
     * @return true if expression does not consist of both measures and categories, also true if expression is FractionOfTotalExpression.
     * false if expression consist of both measures and categories.
     * @throws MetadataException
     */
    private boolean isValidForBothMeasuresAndCategories(ExpressionInterface expression) throws MetadataException{
    	boolean isValid = true;
		// Fraction-of-total expressions and null expressions are always valid here. OLAP models
		// are never checked; only relational ones are.
		if (expression != null && !(expression instanceof FractionOfTotalExpression))
		{
			StructureOfData sod = this.getBusModel().getStructure();
			if ( sod.isRelational()) {
				
				// A relational expression that mixes aggregate data items with detail or category
				// items or columns is first suspected invalid. It is then parsed and let through
				// in two cases: its unaggregated references are all inside aggregated nodes, or it
				// contains a CASE form somewhere.
				boolean usesBoth = usesBothCategoryAndMeasure(expression);
				
				if(usesBoth) {
				    isValid = false;
					String expressionText = StringExpressionUtil.getInstance().getText(expression);
					
			        boolean keepComments = false;
			        boolean enableTuples = true;
			        boolean enableSets = false;
			        boolean enableObjRefs = false;
			        ParsedNode node = null;
			        // If parsing throws a runtime exception, the warning is logged and the
			        // expression is reported invalid, because isValid is already false at that
			        // point.
			        try {
				        node = ParserUtil.parseCalculation(expressionText,keepComments, enableTuples, enableSets, enableObjRefs);
				        if (containsUnAggregatedPhysicalResources(node)) {
				        	if (!containsCaseStatement(node)) {
				        		isValid = false;
				        	} else {
				        		isValid = true;
				        	}
				        } else {
				        	isValid = true;
				        }
			        }
			        catch (RuntimeException t)
			        {
			            StringBuffer sb = new StringBuffer();
			            sb.append("Error parsing expression: ");
			            sb.append(t.getMessage());
			            sb.append("\n Parsing Options = {");
			            sb.append("Preserve Comments: "     + (keepComments?"enabled":"disabled"));
			            sb.append(", Tuples Syntax: "    + (enableTuples?"enabled":"disabled"));
			            sb.append(", Sets Syntax "    + (enableSets?"enabled":"disabled"));
			            sb.append(", Object References: "    + (enableObjRefs?"enabled":"disabled"));
			            sb.append("}");
			            sb.append("\n*** COULD NOT PARSE [" + expressionText + "]");
			            Logger.warn(sb.toString(), this, t);
			            return isValid;
			        }

				}
			}
		}
        return isValid;
	}
    
    private boolean containsCaseStatement(ParsedNode node)
	{
		boolean caseFound = false;
		int nodeType = node.getType();
	      switch (nodeType)
	      {
		      // Both CASE forms count. The search goes into every child until one is found, so a
		      // CASE nested anywhere in the tree makes this true.
		      case 327728: // full CASE form
		      	caseFound = true;
		      	break;
		      case 327729: // simple CASE form
		      	caseFound = true;
		      	break;
		      default:
		      	ParsedNode[] children = node.getChildren();
		      	for (int i = 0; i < children.length && !caseFound; i++)
		      	{
		      		ParsedNode child = children[i];
		      		caseFound = containsCaseStatement(child);
		      	}
	    	  break;
	      }
		
		return caseFound;
	}
    
    /*
     * Whenever the expression is set, the dataitems state is configured - usage, actions, structure, aggregation type 
     * 
     */
    private void initDuringSettingExpression() throws MetadataException
    {

        // ---- DataItem's new structure must reflect the structure of its expression
        dataItemStructure = getStructure(expression);

        // If we change the expression, we can't assume that we'll still use those disabled actions.
        // Keep it simple: clear them:
        _disabledActions.clear();

        // We decide for a given structure into which usage we (by default) park the dataItem.
            if (dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN || dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION || dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
				usage = DataItemActionType.USAGE_DETAIL;
			}
            else if (dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL) {
				usage = DataItemActionType.USAGE_CATEGORY;
			}
            else if (dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
				usage = DataItemActionType.USAGE_AGGREGATE;
			}
        initializeValidActionsAndAggregations();

        // We always init this to sort none.
        sortDirection = DataItemActionType.SORT_NONE;

        // A fraction-of-total expression is always used as an aggregate:
        if (this.expression instanceof  FractionOfTotalExpression)
        {
            usage = DataItemActionType.USAGE_AGGREGATE;
            // Keep an already chosen aggregation function; otherwise pick a default one.
            if (aggregationType == null)
            {
				aggregationType = getDefaultInitialAggregation(validAggregationTypes);
            }
        }
        else
        {
            aggregationType = null;
        }

        // Since the expression is changing, we'll throw away a list of disabled aggregation functions that we might have in memory:
        _disabledAggregationTypes = new ArrayList(0); // start from scratch

        // If the default usage is not valid for the new action table, the fallback order is
        // detail, then category, then aggregate. Only the aggregate branch picks an aggregation
        // function.
        if (validActions.contains(usage) == false)
        {
            if (validActions.contains(DataItemActionType.USAGE_DETAIL))
                usage = DataItemActionType.USAGE_DETAIL;
            else if (validActions.contains(DataItemActionType.USAGE_CATEGORY))
                usage = DataItemActionType.USAGE_CATEGORY;
            else if (validActions.contains(DataItemActionType.USAGE_AGGREGATE))
            {
                usage = DataItemActionType.USAGE_AGGREGATE;
                // Default to an aggregation if one has not already been defined.
                if (aggregationType == null) {
					aggregationType = getDefaultInitialAggregation(validAggregationTypes);
				}
            }
        }

        // This runs last, because format validity depends on the new expression, usage and
        // aggregation function set above.
        String currentFormat = this.getFormat();
        if (isValidFormat(currentFormat) == false)
        {
            // Blank out a format that does not fit the new expression.
            format = null;
        }

    }

    //============================================================  Persistence Methods - from Attributable and Writeable interfaces.

    protected void checksForCopyingFromObject (Object obj) throws MetadataException {
		super.checksForCopyingFromObject(obj);
		DataItemImpl from = (DataItemImpl) obj;
		// Copying is only allowed between data items of the same structure, so a column item
		// cannot take an OLAP item's state.
		if (!same(this.getStructure(), from.getStructure())) {
			throw new MetadataException(getMessageFormatter("DataItemImpl.CannotCopyBetweenDataItemsHavingDifferingStructures.fmt.txt", new Object[] {this.getStructure(), from.getStructure()}));
		}
	}

    /**
     * Business model resources inside the expression are shared with the clone, not copied. Any
     * other expression is cloned so that the two items do not share listeners.
     */
    public Object clone() throws CloneNotSupportedException {
		DataItemImpl newDataItem = (DataItemImpl) super.clone();

		// Expression should always be a freshly unique instance for this DataItem:
        if (this.expression == null || this.expression instanceof BusinessModelResource)
            newDataItem.expression = this.expression;
        else
            newDataItem.expression = (ExpressionInterface)this.expression.clone();

        // Copy the lists into new collections
        newDataItem._disabledActions = new ArrayList(this._disabledActions);

        newDataItem.validActions = new ArrayList(this.validActions);

        newDataItem.validAggregationTypes = new ArrayList(this.validAggregationTypes);
        newDataItem._disabledAggregationTypes = new ArrayList(this._disabledAggregationTypes);

        if(this.sortCriteria != null)
        {
            newDataItem.sortCriteria = (OlapDataItemSortCriteria)this.sortCriteria.clone();
        }

        // Clone the lookup if we have one.
        Lookup lookup = this.getLookupType();
        if(lookup != null)
        {
            lookup = (Lookup)lookup.clone();
        }
        newDataItem.lookupType = lookup;

        // Cloned items within model must refer to new, cloned steps,
        // not old ones.  Go through all steps in old list,
        // clone them up as new instances, and set listeners into
        // new DataItem Impl.
        newDataItem.steps = ListUtils.newList();
        StepInterface step;
        for( Iterator itSteps = this.steps.iterator(); itSteps.hasNext();)
        {
            step = (StepInterface)itSteps.next();
            if(step != null)
            {
                if(step instanceof AbstractModelItem)
                {
                    step = (StepInterface)((AbstractModelItem)step).clone();
                    newDataItem.steps.add(step);
                    step.addListener(newDataItem);
                }
                else
                {
                    // We can't be sure this step is cloneable.
                    // Better throw exception back to caller.
                    String[] msgArgs = new String[]{getIdentityString()};
                    throw new CloneNotSupportedException(getMessage("StepFactory.CannotCloneStep.fmt.txt", msgArgs));
                }
            }
        }

        return newDataItem;
	}



    /**
     * Gets the type of this data item.
     *
     * @return one of the following type constants:
     * PARM_UNKNOWN, PARM_NUMERIC, PARM_CHAR, PARM_LOGICAL, PARM_INTEGER,
     * PARM_DATETIME, or PARM_CANDIDATE_CHAR_DATE_TIME
     */
    public int getExpressionType () {
    	unresolvedCheck();
    	int expressionType = 0;
    	// A data item with forced formatting reports character type 3 whatever its expression. No
    	// expression gives 0.
    	if(expression != null) {
    	    // If the formatting is forced then, return char type.
    	    if (this.isFormattingForced())
    	    {
    	    	expressionType = 3;
    	    }
    	    else
    	    {
    	    	expressionType = getExpressionTypeFactoringInAggregation(expression, usage, aggregationType);
    	    }
    	}
        return expressionType;
    }

    /**
     * Gets the type of this data item. This method returns the data item type
     * that will be used when the query is translated to SQL, allowing
     * for the generation of SQL without requiring the formatting as
     * it is defined in the metadata. In other words, the formatting will not
     * be accounted for.
     *
     * @return a value that indicates the data type of this data item. This will
     * be one of the following type constants:
     * PARM_UNKNOWN, PARM_NUMERIC, PARM_CHAR, PARM_LOGICAL, PARM_INTEGER,
     * PARM_DATETIME, or PARM_CANDIDATE_CHAR_DATE_TIME
     */
    public int getExpressionTypeIgnoringFormattingForced () {
    	// Unlike getExpressionType, this ignores forced formatting and skips the unresolved check.
    	return DataItemImpl.getExpressionTypeFactoringInAggregation(expression, usage, aggregationType);
    }

    /**
     * This ignores usage and the aggregation function. It gives the raw type of the expression, or
     * 0 when there is none.
     */
    private int getExpressionOnlyType () {
    	int expressionType = 0;
    	if(expression != null) {
    		expressionType = expression.getExpressionType();
    	}
        return expressionType;
    }

    /**
     * Get this data item's extendedType setting.
     * @return the value of this property
     */
    public DataItemExtendedType getExtendedType() {return extendedType;}

    /**
     * Set this data item's extendedType setting.
     * @param type replacement or substitute for current value.
     * @throws com.ralnoro.iquery.metadata.MetadataException if resource is unchangeably read-only.
     * @throws IllegalArgumentException if the type arg is null.
     */
    public void setExtendedType(DataItemExtendedType type) throws MetadataException {
        this.changeableCheck();
        if(type == null) {
			throw new IllegalArgumentException(getMessage("DataItem.NullExtendedType.txt"));
		}
        this.extendedType = type;
        fireChangeEvent("The data item's extended type changed.");
    }

    //  Attributable Interface

    public void replaceResource (BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException {
    	replaceResource(oldResource, newResource, model, true);
    }
    
    /**
     * Finds references to oldResource throughout the DataItem and
     * replaces them with newResource.
     * @param oldResource the resource to replace
     * @param newResource the resource to replace oldResource with
     * @param recursive true to replace items within any item chains in the expression.
     * false to only replace top level items within the expression.
     */
    public void replaceResource (BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
    	this.changeableCheck();
		// An unresolved item is left untouched, but changeableCheck still runs first.
		if ( this.isUnresolved() ) {
			return;
		} else {
			
			// Steps are updated after the expression, and only those that can refer to resources.
			this.expression = (ExpressionInterface)Utils.replaceResource(this.expression, oldResource, newResource , model, recursive);
				
	        // Replace if found in steps list.
	        if( steps != null ) {
				Object obj;
				for (int i=0; i < steps.size(); i++) {
					obj = steps.get(i);
					if ( obj instanceof BusinessModelResourceReferencer ) {
						BusinessModelResourceReferencer refr = (BusinessModelResourceReferencer)obj;
						refr.replaceResource(oldResource, newResource, model, recursive);
					}
				}
	        }
		}
    }


    /**
     * Accumulate reasons it is not usable as item, itself.
     * @param resList to accumulate into
     */
    protected void accumulateReasonsItemItselfIsUnusable (List resList) {

		// An invalid mix of measures and categories, a bad format, an unsupported usage and a bad
		// result set ID are each added as separate reasons, so one call reports all of them.
		super.accumulateReasonsItemItselfIsUnusable(resList);
		if ( this.expression == null ) {
			resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_NOT_SET,
			"DataItemNoExpression.fmt.txt",
			new String[] {getIdentityString()}));
		}
		else
		{
			try
			{
				if (!isValidForBothMeasuresAndCategories(this.expression))
				{
	            	resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 
	            			Reason.SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES, "DataItemMeasureNonMeasure.txt", new Object[] {}));
				}
			}
			catch (MetadataException e)
			{
				resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 
            			Reason.SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES, e));
			}

		}
		if ( !isValidFormat(format)) {
		      resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
		                          Reason.SUBREASON_INVALID_FORMAT,
		                          "DataItem.InvalidFormat.fmt.txt", new String[]{format, this.getLabel()}));
		}

		if ( !isValidUsage(this.usage) ) {
			resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
			Reason.SUBREASON_INVALID_USAGE, "DataItem.InvalidUsage.fmt.txt",
			new Object[] { this.usage, this.getLabel() }));
		}
		
		// Check the result set ID.
		try
		{
	        boolean isValidResultSetID = isValidResultSetID(this.resultSetID, this);
	        if (isValidResultSetID == false)
	        {
	            resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_INVALID_RESULTSETID,
	            		"DataItem.InvalidResultID.fmt.txt", new Object[]{ this.resultSetID }));
	        }
		} catch (MetadataException e){
			resList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_INVALID_RESULTSETID, e));
       }
	}

    /**
     * A null usage, or one that is not valid and enabled, counts as invalid.
     */
    protected boolean isValidUsage(DataItemActionType usage) {
    	boolean returnValue = true;
    	if( usage == null || this.isActionSupported(usage) == false ) {
    		returnValue = false;
    	}
    	return returnValue;
    }

    /**
     * @return name of the element subclass extends.
     */
    protected String getDefinitionElementName () {return "DataItem";}

    /**
     * Writes the content of this object to the specified element.
     *
     * @param thisElement element to write into
     * @param writingContext context of the write
     */
    protected void writeDefinition (Element thisElement, WritingContext writingContext) throws MetadataException {
    	// Values equal to the defaults are left out when writing: no sort, the context's usage for
    	// a missing attribute, no extended type, column structure in a relational model, and a
    	// result set ID equal to the intra-model ID. consumeAttributes restores those same
    	// defaults on reading.
    	super.writeDefinition(thisElement, writingContext);

    	setAttr(thisElement, "fmt", format);

        if (this.sortDirection != null && this.sortDirection != DataItemActionType.SORT_NONE) {
            setEnumAttr(thisElement, "sortDirection", this.sortDirection);
        }
        if (this.usage != writingContext.getMissingDataItemUsage())
		{
            setEnumAttr(thisElement, "usage", this.usage);
        }

        setBooleanAttr(thisElement, "formattingForced", formattingForced, false);
        if( this.extendedType != null && this.extendedType != DataItemExtendedType.NONE)
		{
            setEnumAttr(thisElement, "extendedType", this.extendedType );
        }

        // In the relational case a column structure is the default, so it is written only otherwise.
        if( this.getBusModel().getStructure().isRelational() == false || this.dataItemStructure != StructureOfDataItem.STRUCTURE_COLUMN) {
        	setEnumAttr(thisElement, "structure", this.dataItemStructure);
        }

        // rsID is written only when it differs from the intra-model ID, which is the default on
        // reading.
        if(!same(resultSetID, getIntraModelID())) {
        	setAttr(thisElement, "rsID", resultSetID);
        }

		// Don't set if null:
		if ( aggregationType != null ) {
			setAttr(thisElement, "aggrFtn", aggregationType.getID());
		}

		// Comma-separated list of disabled action types(can be empty list):
		writeDisabledActions(_disabledActions, thisElement);

		// Comma-separated list of disabled aggregation functions (could be an empty list):
    	writeDisabledAggregateFunctions(_disabledAggregationTypes, thisElement);
		writeLookup(lookupType, thisElement, writingContext);
		writeRelatedObject(expression, thisElement, writingContext, "Expr");
		writeRelatedObjects(steps, thisElement, writingContext, "Steps");

		writeRelatedObject(sortCriteria, thisElement, writingContext, "SortCriteria");

        // comma separated list of member properties (could be an empty list).
        setCommaSeparatedStringAttr(thisElement, "memberProperties", memberProperties);

        writeRelatedObject(startingLevel, thisElement, writingContext, "StartingLevel");
        setAttr(thisElement,"startingLevelName",labelStartingLevel);
	}

	/** Convenience shared by other classes using one. */
	static void writeDisabledActions(List disabledActions, Element element) throws MetadataException {
        if(disabledActions != null && disabledActions.size() > 0) {
            setEnumListAttr(element, "disabledActions", disabledActions);
        }
	}

	/** If one exists, write it, including related sub-items. */
	static void writeLookup (Lookup lookup, Element thisElement, WritingContext writingContext) throws MetadataException {
       	// The not-allowed lookup is written as no attribute, which reads back as LookupNotAllowed.
       	// Only a static list writes its items. A query lookup cannot be saved and makes the write
       	// fail.
       	if((lookup != null) && (lookup instanceof LookupNotAllowed == false)) {
       		if(lookup instanceof LookupByDataItem) {
       			setAttr(thisElement, "lookupValues", LOOKUP_BY_THIS_DATAITEM);
       		} else if(lookup instanceof LookupList) {
       			setAttr(thisElement, "lookupValues", LOOKUP_BY_STATIC_LIST);
       			writeRelatedObject(lookup, thisElement, writingContext, "Lookup");
       		} else if(lookup instanceof LookupByQuery) {
       			throw new MetadataException(getMessageFormatter("LookupByQueryPersistenceNotSupported.txt"));
       		}
       	}
	}

	final static private String LOOKUP_BY_THIS_DATAITEM  = "ByThis";
	final static private String LOOKUP_BY_STATIC_LIST = "LookupList";

	/**
	 * A missing attribute reads as LookupNotAllowed, and so does an unknown value. A static list
	 * starts empty; its items arrive later through consumeRelatedObjects.
	 */
	static Lookup consumeLookupAttrs (AttributesProvider attrsProvider) {
    	Lookup out = LookupNotAllowed.VALUE;
    	String attrValue = attrsProvider.consumeAttr("lookupValues");
    	if(attrValue != null) {
    		if(attrValue.equals(LOOKUP_BY_THIS_DATAITEM)) {
    			out = LookupByDataItem.VALUE;
    		} else if(attrValue.equals(LOOKUP_BY_STATIC_LIST)) {
    			out = new LookupList();
    			// Setting of related objects on lookup afterward for a list
    		}
    	}
    	return out;
	}


	/** Postcondition: not null but may have zero items */
	static List consumeDisabledActions (AttributesProvider attrsProvider) {
		List out = AbstractEnumerationObject.consumeCommaList(
		    attrsProvider, "disabledActions", DataItemActionType.class);
		if(out == null) { // for consumers who don't need a null
			out = new ArrayList(0);
		}
		return out;
	}

	/** Convenience, because often used by other classes. */
    static void writeDisabledAggregateFunctions (List disabledAggregationFunctions, Element element)
    	throws MetadataException {

    	// The IDs are sorted by label so that the same set of functions always writes the same
    	// text, for example "ID1,ID2" with no trailing comma. An empty list writes nothing.
    	if(disabledAggregationFunctions != null) {
	    	// Write a comma-separated list of the ID's of the disabled functions, in sorted order,
	    	//  so that the same instances save identically.
	            int disabledFtnsCount = disabledAggregationFunctions.size();
	            if(disabledFtnsCount > 0) {
	                StringBuffer buf = new StringBuffer(disabledFtnsCount * 20);// approx average of 20 chars per function name
	                List disabledFtns = new ArrayList(Arrays.asList(ServerProperties.sortFunctionsListByLabel(disabledAggregationFunctions)));

	                for(int i = 0; i < disabledFtnsCount; i++) {
	                    Function aggrFtn = (Function)disabledFtns.get(i);
	                    buf.append(aggrFtn.getID());
	                    if(i != disabledFtnsCount - 1) {
							buf.append(',');
		                }
	                }

	                setAttr(element, "disabledAggrFtns", buf.toString());
	            }
    	}
    }

    /** @return an ArrayList, but it can be empty. */
    static ArrayList consumeDisabledAggregateFunctions (AttributesProvider attrsProvider) throws SAXException {
    	return attrsProvider.consumeListOfCommaSeparatedFunctions("disabledAggrFtns");
    }


    /**
     * Reads attributes into this object.
     *
     * @param attrsProvider  provider of the attributes.
     */
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);

        // Every default here must mirror what writeDefinition leaves out. Change both together.
        this.format = attrsProvider.consumeAttr("fmt");
        this.sortDirection = DataItemActionType.consumeValue(attrsProvider,"sortDirection",DataItemActionType.SORT_NONE);
        this.usage = DataItemActionType.consumeValue(attrsProvider,"usage",null);
        if (this.usage == null)
        {
        	// Use the default usage for a missing attribute.
        	usage = attrsProvider.getDataItemUsageWhenMissing();
        }
        
        this.formattingForced = attrsProvider.consumeBooleanAttr("formattingForced", false);
        this.extendedType = DataItemExtendedType.consumeValue(attrsProvider,"extendedType",DataItemExtendedType.NONE);
        this.dataItemStructure = StructureOfDataItem.consumeValue(attrsProvider, "structure", null);
        // The relational structure is read through the trusted accessor, because the model may
        // still be loading. In an OLAP model a missing structure stays null.
        if (this.dataItemStructure == null)
        {
        	// The default structure for relational data models.
        	StructureOfData struct = this.getBusModel().trustedGetStructureDuringRead();
        	if (struct != null && struct.isRelational())
        	{
        		this.dataItemStructure = StructureOfDataItem.STRUCTURE_COLUMN;
        	}
        }
        // Get result set ID, if one exists. If not, use intra-model ID as the default.
        this.resultSetID = attrsProvider.consumeAttr("rsID");
        if (resultSetID == null) {
        	resultSetID = getIntraModelID();
        }

        this.aggregationType = attrsProvider.consumeFunction("aggrFtn");

        this._disabledActions = consumeDisabledActions(attrsProvider);

        // Get comma-separated list of any disabled aggregation functions.
        this._disabledAggregationTypes = consumeDisabledAggregateFunctions(attrsProvider);

        this.lookupType = consumeLookupAttrs(attrsProvider);

        // get a comma separated list of member properties if present
        this.memberProperties = attrsProvider.consumeCommaSeparatedStringAsList( "memberProperties");
        this.labelStartingLevel = attrsProvider.consumeAttr("startingLevelName");
    }

    /**
     * Reads the nested or related objects into this object.
     */
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    	super.consumeRelatedObjects(riHolder);
		// the returned value SHOULD be an expression:
		this.expression = ((ExpressionInterface)riHolder.consumeObject("Expr"));

		// A related lookup object replaces the one from the lookup attribute.
		Lookup elementLookupInfo = (Lookup)riHolder.consumeObject("Lookup");
		if(elementLookupInfo != null) {
			this.lookupType = elementLookupInfo;
		}

		this.steps = riHolder.consumeObjects("Steps", StepInterface.class );
		this.sortCriteria = (OlapDataItemSortCriteria)riHolder.consumeObject("SortCriteria");
		this.startingLevel = (Level) riHolder.consumeObject("StartingLevel");
    }
    
    void initializeValidActionsAndAggregations() throws MetadataException{
    	boolean expressionContainsAggregation = expressionContainsAggregation();

        // Now we decide the valid actions, etc.
        initializeValidActions(expressionContainsAggregation);

        // And valid aggregation types
    	initializeValidAggregationTypes(expressionContainsAggregation);

    }
    
    /**
     * This reads the older persistence layout, with different attribute names from
     * consumeAttributes. A missing lookup here defaults to the data item lookup, not to
     * not-allowed.
     */
    protected void readDefinitionV1(Element thisElement,
            ReadingContext readingContext) throws MetadataException
	{
        super.readDefinitionV1(thisElement, readingContext);

        // expression is main info capability for data item, and everything else is based on it so consume first:
        this.expression = ((ExpressionInterface) v1_readItemUnderSubelement(
                thisElement, readingContext, "Expr", VALID_EXPRESSIONS));

        // We may already have a structure for the data item; if not, infer it from its expression.
        String structure = getAttr(thisElement, "dataItemStruct");
        if (structure != null) {
			this.dataItemStructure = StructureOfDataItem.fromPersistentForm(structure);
		}
        else
        {
        	this.dataItemStructure =  getStructure(this.expression);
        }

        // Consult Expression to add Actions and Aggregation Functions to the lists:
        initializeValidActionsAndAggregations();

        this.format = getAttr(thisElement, "format");

        this.labelStartingLevel = getAttr(thisElement, "startingLevelName");

		this.sortDirection = DataItemActionType.fromPersistentForm(getAttr(thisElement, "sortType"));// may be null
        this.usage = DataItemActionType.fromPersistentForm(getAttr(thisElement, "usageType"));// may be null
        this.formattingForced = getBooleanAttr(thisElement, "formattingForced", false);

        String aggFunctionID = getAttr(thisElement, "aggregateFunction");
        if( aggFunctionID != null ) {
            this.aggregationType = ServerProperties.getFunctionByFullID(aggFunctionID);
        } else {
        	this.aggregationType = null;
        }

        // Result set ID, if one exists. If not, use intra-model ID as the default.
        this.resultSetID = getAttr(thisElement, "resultSetID");
        if (resultSetID == null) {
        	resultSetID = getIntraModelID();
        }

        // >>>>>>>>>>>>>>>>>>>>>>> DISABLED ACTION TYPES <<<<<<<<<<<<<<<<<<<<<<<<
        // Read list of disabled actions, if any.
        // We are looking for the SupportedActions element in this section.
        // We are looping through all attributes of that element, because names of actions are attr names, and boolean values are attr values.
        Element actionElement = getFirstSubelementNamed(thisElement, "SupportedActions");
        if( actionElement != null && actionElement.hasAttributes() ) {
            NamedNodeMap map = actionElement.getAttributes();
            int mapCount = map.getLength();
            // Each attribute name is an action and its value says whether it is enabled. Only
            // names that parse to a known action and have a false value become disabled. Unknown
            // names are skipped.
            for( int index = 0; index < mapCount; index++ ) {
                Node attrNode = map.item(index);
                if( attrNode.getNodeType() == Node.ATTRIBUTE_NODE ) {
                    String nodeName = attrNode.getNodeName();
                    DataItemActionType action = DataItemActionType.fromPersistentForm(nodeName);
                    // If we know it a valid DataItemActionType name:
                    if(action != null) {
                    	Boolean value = getBooleanAttr(actionElement, nodeName);
                    	if(value.booleanValue() == false) {
                    		this._disabledActions.add(action);
                    	}
                    }
                }
            }
        }

        // >>>>>>>>>>>>>>>>>>>>>>> DISABLED AGGREGATE TYPES <<<<<<<<<<<<<<<<<<<<<<
        // Read list of disabled aggregation functions, if any.
        // We are looking for the SupportedAggregateFunctions element in this section.
        // We are looping through all attributes of that element, because names of functions are attr names, and boolean values are attr values.
        Element supportedAggregationTypesElement = getFirstSubelementNamed(thisElement, "SupportedAggregateFunctions");
        if( supportedAggregationTypesElement != null && supportedAggregationTypesElement.hasAttributes()) {
            NamedNodeMap map = supportedAggregationTypesElement.getAttributes();
            int mapCount = map.getLength();
            for( int index = 0; index < mapCount; index++ ) {
                Node attrNode = map.item(index);
                if( attrNode.getNodeType() == Node.ATTRIBUTE_NODE ) {
                    String nodeName = attrNode.getNodeName();

                    // Each attribute name is a full function ID. Unknown IDs are skipped, and only
                    // false values disable a function.
                    Function ftn = ServerProperties.getFunctionByFullID(nodeName);

                    // If we know it a valid Function name:
                    if(ftn != null) {
                    	Boolean value = getBooleanAttr(supportedAggregationTypesElement, nodeName);
                    	if(value.booleanValue() == false) {
                    		this._disabledAggregationTypes.add(ftn);
                    	}
                    }
                }
            }
        }

        // >>>>>>>>>>>>>>>>>>>>>>> SORT CRITERIA LIST <<<<<<<<<<<<<<<<<<<<<<<<
        Element sortCriteriaListElement = getFirstSubelementNamed(thisElement, "SortCriteriaList");
        if(sortCriteriaListElement != null)
        {
            List readSortCriteria = new ArrayList();
            List criteriaElements = getSubelements(sortCriteriaListElement);
            Element oneCriteriaElement;
            for(Iterator it = criteriaElements.iterator(); it.hasNext();)
            {
                oneCriteriaElement = (Element)it.next();
                List oneCriteria = new ArrayList();
                // loop through the attributes crit0, crit1, ... until one is missing
                int index = 0;
                String attrValue;
                // The attributes crit0, crit1 and so on are read until the first gap, so one
                // missing index drops every later criterion. An element with no crit0 gives an
                // empty array.
                while(index != -1)
                {
                    attrValue = getAttr(oneCriteriaElement, "crit" + index);
                    if(attrValue != null)
                    {
                        oneCriteria.add(attrValue);
                        index++;
                    }
                    else
                    {
                        index = -1;
                    }
                }
                String[] array = new String[oneCriteria.size()];
                for(int i = 0; i < oneCriteria.size(); i++)
                    array[i] = (String)oneCriteria.get(i);
                readSortCriteria.add(array);
            }
            // No sort criteria elements leaves sortCriteria null rather than empty.
            if(readSortCriteria.size() > 0)
                this.sortCriteria = new OlapDataItemSortCriteria(readSortCriteria);
        }

        // >>>>>>>>>>>>>>>>>>>>>>> STEPS LIST <<<<<<<<<<<<<<<<<<<<<<<<
        this.steps = v1_readItemListUnderSubelement(thisElement, readingContext, "Steps", new Class[]{StepInterface.class});

        // Objects that might be Lookups:
        this.lookupType = ((Lookup) v1_readItemUnderSubelement(thisElement, readingContext, "Lookup", new Class[]{Lookup.class}));
        if(lookupType == null) {
			lookupType = LookupByDataItem.VALUE;
		}

        // Extended type, non-null
        String extendedTypePersistentForm =getAttr(thisElement, "extendedType");
        if(extendedTypePersistentForm != null) {
        	this.extendedType = DataItemExtendedType.fromPersistentForm(extendedTypePersistentForm);
        } else {
        	this.extendedType = DataItemExtendedType.NONE;
        }

        Element memberPropsElement = getFirstSubelementNamed(thisElement, "MemberProperties");
	     if ( memberPropsElement != null ) {
	         this.memberProperties = getMultiValueAttr(memberPropsElement, "memberProps");
	     }

	     this.startingLevel = (Level) v1_readItemUnderSubelement(thisElement, readingContext, "StartingLevel", new Class[]{Level.class});
	}


	/**
	 * Whether we as a data item are a calculated member or not.
	 */
	public boolean isCalculatedItem () {
        unresolvedCheck();
		// Calculated covers string expressions flagged as calculated, time expression measures,
		// function calls and data item references.
		return  ((this.expression instanceof StringExpression && ((StringExpression)this.expression).isCalculatedItem()) ||
                this.expression instanceof TimeExpressionMeasure ||
                this.expression instanceof FunctionCall || 
                this.expression instanceof DataItem);
	}

	/**
	 * Returns the supported actions for this data item: the valid actions that are not disabled.
	 *
	 * @return the actions for this data item.
	 */
	public List getSupportedActionsList () {
		unresolvedCheck();
		List outList;
		// A new list is returned each time, and it keeps the order of validActions.
		if(this._disabledActions.size() == 0) {
    		outList = new ArrayList(this.validActions);
    	} else {
    		outList = new ArrayList();
    		int size = this.validActions.size();
    		for(int i = 0; i < size; i++) {
    			DataItemActionType action = (DataItemActionType)this.validActions.get(i);
    			if(this._disabledActions.contains(action) == false) {
    				outList.add(action);
    			}
    		}
    	}
		return outList;
	}


	/**
	 * Returns the list of valid actions for this data item (whether supported or not).
	 *
	 * @return the list of the valid actions for this data item
	 */
	public List getValidActions ()
    {
        unresolvedCheck();
        return ListUtils.newList(validActions);
    }


	/**
	 * Returns if the action is supported for this data item, that is valid and not disabled.
	 *
	 * @return <code>true</code> if the action is supported for this data item,
	 *         <code>false</code> otherwise.
	 */
	public boolean isActionSupported (DataItemActionType actionType)
	{
        unresolvedCheck();
	    if (actionType == null)
			throw new IllegalArgumentException(getMessage("DataItemNullActionType.txt"));
	    return validActions.contains(actionType) && _disabledActions.contains(actionType) == false;
	}


	/**
	 * Sets whether the action is supported for this data item.
	 *
	 * @param actionType the action to enable or disable.
	 * @param actionSupported <code>true</code> if the action is to be supported for this data item,
	 *        <code>false</code> if the action is not to be supported for this data item.
	 */
	public void setActionSupported (DataItemActionType actionType, boolean actionSupported) throws MetadataException
	{
	    changeableCheck();
	    if (expression == null)
			throw new IllegalStateException(getMessage("DataItemExpressionNull.fmt.txt", new Object[] { this }));
	    if (actionType == null)
			throw new IllegalArgumentException(getMessage("DataItemActionTypeNotSpecified.txt"));
	    // This new setting may be to make this true:
	    if ( actionSupported)
	    {
	        // if it is valid, make sure it is true (take it out of the disabled list, if necessary)
	        if (validActions.contains(actionType))
	        {
	            _disabledActions.remove(actionType);
	        }
	        else
			    throw new MetadataException(getMessageFormatter("DataItemActionTypeInvalid.fmt.txt", new Object[] { actionType } ));
	    }
	    else
	    {
	        // if valid and not already disabled, add into disabled list:
	        if (validActions.contains(actionType))
	        {
	            if (_disabledActions.contains(actionType) == false)
		        {
	                _disabledActions.add(actionType);
	            }
	        }
	    }
		fireChangeEvent("The data item's supported actions changed.");
	}


	/**
	 * Sets the sort criteria for the data item.
	 *
	 * @param criteria A list of <code>String</code> arrays that represent sort criteria. A sort criteria
	 *        specifies how to sort the member at this data item. The array includes
	 *        these elements:
	 *        <ol><li>The unique name of the dimension</li>
	 *            <li>The unique name of the hierarchy</li>
	 *            <li>One or more unique names of members along the hierarchy</li></ol>
	 */
	public void setSortCriteria (List criteria) throws MetadataException
	{
		changeableCheck();
		// Sort criteria need SORT_CRITERIA to be enabled, and the valid action tables include it
		// only for dimensions, hierarchies and levels.
		if(isActionSupported(DataItemActionType.SORT_CRITERIA) == false) {
			throw new MetadataException(getMessageFormatter("DataItemSortCriteriaNotEnabled.txt"));
		}
		sortCriteria = new OlapDataItemSortCriteria(criteria);

        fireChangeEvent("The data item's sort criteria changed.");
	}


	/**
	 * Returns the sort criteria for the data item.
	 *
	 * @return a list of <code>String</code> arrays that represent sort criteria. An empty list means no criteria have been set.
	 */
	public List getSortCriteria ()
    {
	    unresolvedCheck();
	    List out = null;
	    // Callers always get a list; no criteria means an empty one, never null.
	    if (this.sortCriteria != null)
        {
	        out = sortCriteria.get();
	    }
	    else
	    {
	        out = new ArrayList(0);
	    }
	    return out;
	}


	/**
	 * Returns the current sort direction of this data item.
	 *
	 * @return sort direction of this data item.
	 */
	public DataItemActionType getSortDirection ()
    {
	    unresolvedCheck();
	    return this.sortDirection;
	}

	/**
	 * Sets the label of this data item. In addition to basic change listener functionality,
	 * this method performs additional validation on the label. If the label is invalid, the
	 * value remains the same. In addition, the caption label max length and caption validation rules
	 * are validated.
	 *
	 * @param label
	 * @throws MetadataException if max length of validation rule check fails
	 */
	public void setLabel(String label) throws MetadataException
	{
	    changeableCheck();
	    // All reasons are gathered before anything is changed. An invalid label throws with every
	    // reason attached and keeps the old label.
	    List reasons = getReasonsLabelNotValid(this, label);
		if (reasons.isEmpty())
		{
		    super.setLabel(label);
		    return;
		}
		MetadataException exception = new MetadataException(getMessageFormatter("AbstractBusinessModel.InvalidLabelChars.txt"));
		exception.setReasons(reasons);
		throw exception;
	}

	/**
	 * This method will retrieve a List of Reason objects that represent the reasons for why the label
	 * supplied is invalid.
	 *
	 * @param label
	 * @return a List of Reason objects that represents the reasons why the label supplied
	 * is invalid
	 * @throws MetadataException if the server properties cannot be found or a validation rule check fails
	 */
	public List getReasonsLabelNotValid(String label) throws MetadataException
	{
	    return getReasonsLabelNotValid(this, label);
	}

	/**
	 * This method will retrieve a List of Reason objects that represent the reasons why the label supplied
	 * is invalid.
	 *
	 * @param item
	 * @param label
	 * @return a List of Reason objects that represent the reasons why the label supplied
	 * is invalid
	 * @throws MetadataException if the server properties cannot be found or a validation rule check fails
	 */
	public static List getReasonsLabelNotValid(DataItem item, String label) throws MetadataException
	{
		List reasons = ListUtils.newList();
		// A read-only or unresolved item gets a single reason and no length or rule checks.
		if (item.isReadOnly() == false)
		{
		    if (!item.isUnresolved())
		    {
		        BusinessModel model = item.getBusinessModel();
		        ServerProperties sp = model.getServerProperties();
		        if (sp == null)
		            throw new MetadataException(getMessageFormatter("AbstractBusinessModel.ServerPropertiesNotFound.txt"));
		        ServerAttribute captionMaxLengthAttr = ServerAttribute.CAPTION_LABEL_MAX_LENGTH;
		        String m = sp.getServerAttributeValue(captionMaxLengthAttr);
		
		        if (m != null)
		        {
		            // The maximum length comes from a server attribute in base 10. A label longer
		            // than that, for example 41 characters against a limit of 40, adds a reason.
		            int maxLength = Integer.parseInt(m, 10);
		            if (label != null && label.length() > maxLength)
		            {
		                String[] msgArgs = { Integer.toString(maxLength) };
		                Reason reason = new Reason(item, Reason.REASON_VALIDATE_RULE_FAILED, Reason.SUBREASON_INVALID_LABEL_LENGTH, "DataItem.TooLongLabel.fmt.txt", msgArgs);
		                reasons.add(reason);
		            }
		        }
		        // Check against rules if they exist.  This can throw an exception if the rule has an invalid format
		        ServerAttribute captionLabelValidCharsRuleAttr = ServerAttribute.CAPTION_LABEL_VALID_CHARS_RULE_ATTR;
		        String rules = sp.getServerAttributeValue(captionLabelValidCharsRuleAttr);
		        if (rules != null) {
		            Reason reason = sp.validateByRules(label, rules);
		            if (reason != null)
		            {
		                reasons.add(reason);
		            }
		        }
		    }
		    else
		    {
		        Reason reason = new Reason(item, Reason.REASON_VALIDATE_RULE_FAILED, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, "BusinessModelUnresolvedCheck.txt", null);
	            reasons.add(reason);
		    }
		}
		else
		{
		    Reason reason = new Reason(item, Reason.REASON_VALIDATE_RULE_FAILED, Reason.SUBREASON_READ_ONLY_OBJECT, "BusinessModelImplReadOnlyErrror.txt", null);
            reasons.add(reason);
		}
		return reasons;
	}
	
	/**
	 * Sets the sort direction for this data item.
	 *
	 * @param inputSortDirection one of the sort type actions
	 * @throws IllegalStateException if the data item has no expression.
	 * @throws IllegalArgumentException if the sort direction is null or not a sort type action.
	 * @throws MetadataException if the sort direction cannot be set on this data item.
	 */
	public void setSortDirection (DataItemActionType inputSortDirection ) throws MetadataException
	{
		// -----------------------------------------------------
		// Validate change
		changeableCheck();
		// The direction must be non-null, one of the sort actions, and enabled. SORT_NONE is used
		// to remove sorting.
		if (expression == null)
		{
			String msg = getMessage("DataItemExpressionNullForSortDirection.fmt.txt", new Object[] { this } );
			throw new IllegalStateException(msg);
		}
		// We can't set a null sort direction; SORT_NONE is used for that.
		if ( inputSortDirection == null) {
			throw new IllegalArgumentException(getMessage("DataItemNullSortDirection.txt"));
		}

		// But if it's not one of the right ones for a sort direction, don't do it.
		if ( DataItemActionType.ALL_SORT_TYPE_ACTIONS.contains(inputSortDirection) == false ) {
			throw new IllegalArgumentException(getMessage("DataItem.InvalidDataItemActionType.txt"));
		}
		// IT must also be supported, if it isn't, it's a problem.
		if ( isActionSupported(inputSortDirection) == false ) {
			throw new MetadataException(getMessageFormatter(
			                "DataItemSortDirectionNotEnabled.txt"));
		}

		// -----------------------------------------------------
		// Perform change, assuming validate successful.
		this.sortDirection = inputSortDirection;
		fireChangeEvent("The data item's sort direction changed.");
	}


	/**
	 * Get the usage type of the data item. Not equivalent
	 * to the usage of a field made from the data item.
	 *
	 * @return One of the USAGE_* constants from DataItemActionType.
	 */
	public DataItemActionType getUsage () {
		unresolvedCheck();
		return this.usage;
	}


	/**
	* Sets the usage of the data item.
	*
	*/
	public void setUsage (DataItemActionType inputUsage) throws MetadataException	{
		changeableCheck();
		if(Logger.isDebugEnabled(this)) {
			Logger.debug("DataItemImpl.setUsage("+inputUsage+")", this);
		}
		// A null usage is stored without any checks, even when there is no expression.
		if(inputUsage != null) {
			if( expression == null ) {
				throw new IllegalStateException(getMessage("DataItemExpressionNullForUsage.fmt.txt", new Object[] { this }));
			}
			if( DataItemActionType.ALL_USAGE_ACTIONS.contains(inputUsage) == false )
		    {
				throw new IllegalArgumentException(getMessage("DataItem.InvalidDataItemActionType.txt"));
			}
			if ( isActionSupported(inputUsage) == false) {
				throw new MetadataException(getMessageFormatter("DataItemUsageNotEnabled.fmt.txt", new Object[] { inputUsage, getIdentityString() }));
			}
		}

		this.usage = inputUsage;
		fireChangeEvent("The data item's usage changed.");
	}

	/**
	* Returns whether the formatting is forced for this data item.
	* If formatting is forced, character type is implied,
	* regardless of the underlying expression type.
	*
	*@return <code>true</code> if formatting is forced for this data item, 
	* <code>false</code> otherwise.
	* */
	public boolean isFormattingForced () {
		return this.formattingForced;
	}


	/**
	* Sets whether formatting is forced for this data item.
	* 
	* @param value new setting.
	*@throws com.ralnoro.iquery.metadata.MetadataException if resource is read-only or
	* this data item is not column-based.
	*/
	public void setFormattingForced ( boolean value) throws MetadataException {
		changeableCheck();

		// Verify if a column-based data item.
		if ( this.getStructure() != StructureOfDataItem.STRUCTURE_COLUMN ) {
		    throw new MetadataException(
		        getMessageFormatter("DataItem.FormattingForcedNotAllowed.fmt.txt",
		                            new Object[]{getIdentityString()}));
		}

		this.formattingForced = value;
		fireChangeEvent("This data item's attribute \"formatting forced\" has changed.");
	}


	/**
	 * Gets the aggregation type for this data item. The aggregation type
	 * determines how data rows are combined to create aggregated results
	 * when this data item is included in a data retrieval as a summary item
	 * or sub-summary item.
	 *
	 * @return the aggregation function, or null.
	 */
	public Function getAggregationType() {
		unresolvedCheck();
		return aggregationType;
	}


	/**
	 * Sets the aggregation type for calculating summary and sub-summary values.
	 *
	 * @param inputAggregationType the aggregation function, or null to unset it
	 */
	public void setAggregationType(Function inputAggregationType) throws MetadataException
	{
		changeableCheck();
		if (expression == null) {
			throw new IllegalStateException(getMessage("DataItemExpressionNullAggregation.fmt.txt", new Object[] { this }));
		}
		// We allow null, meaning the aggregate function is unset.
		if (inputAggregationType != null && isAggregationTypeSupported(inputAggregationType) == false) {
			throw new MetadataException(getMessageFormatter("DataItemAggregationNotEnabled.fmt.txt", new Object[] { inputAggregationType, getIdentityString() }));
		}

		aggregationType = inputAggregationType;
		fireChangeEvent("The data item's aggregation type changed.");
	}

	/**
	 * Gets the list of valid aggregation types for this data item.
	 * (See also {@link #getSupportedAggregationTypesList()}).
	 *
	 * @return a copy of the list of the valid aggregation functions for this data item.
	 */
	public List getValidAggregationTypes () {unresolvedCheck();return ListUtils.newList(validAggregationTypes);}
 

	/**
	 * Returns the list of aggregation functions that are supported for this data item:
	 * the valid ones that are not disabled.
	 *
	 * @return a new list of the aggregation functions for this data item, or an empty list if none.
	 */
	public List getSupportedAggregationTypesList() {
		unresolvedCheck();
		List outList;
		if(this._disabledAggregationTypes.size() == 0) {
    		outList = ListUtils.newList(this.validAggregationTypes);
    	} else {
    		int size = this.validAggregationTypes.size();
    		outList = ListUtils.newList(size);
    		for(int i = 0; i < size; i++) {
    			Function aggrFtn = (Function)this.validAggregationTypes.get(i);
    			if(this._disabledAggregationTypes.contains(aggrFtn) == false) {
    				outList.add(aggrFtn);
    			}
    		}
    	}
		return outList;
	}


	/**
	 * Sets whether the aggregation function is supported for this data item.
	 * @param aggregationType the aggregation function
	 * @param aggregationTypeSupported <code>true</code> if the function is to be supported for this data item,
	 *        <code>false</code> if the function is not to be supported for this data item.
	 * @throws MetadataException if resource is read-only, if the function is not valid for this data item
	 *         when enabling it, or if the function is the one in use when disabling it.
	 */
	public void setAggregationTypeSupported (Function aggregationType, boolean aggregationTypeSupported) throws MetadataException {
		changeableCheck();
		if(Logger.isDebugEnabled(this)) {
			String aggrBooleanStr =  " " + aggregationTypeSupported;
			Object[] msgArgs = new Object[] {aggregationType, aggrBooleanStr};
			String msg = getMessage("DataItemAggregationSupport.fmt.txt", msgArgs);
			Logger.debug(msg, this);
		}
		if (aggregationTypeSupported)
		{
			if ( validAggregationTypes.contains(aggregationType))
			{
				_disabledAggregationTypes.remove(aggregationType);
			}
			else
			{
				throw new MetadataException(getMessageFormatter("DataItemAggregationNotValidOrSupport.fmt.txt", new Object[] { aggregationType } ));
			}
		}
		else
		{
	        // If it is valid, then we add it to the list
	        if (validAggregationTypes.contains(aggregationType))
	        {
	            if (_disabledAggregationTypes.contains(aggregationType) == false)
		        {
	                // The function in current use cannot be disabled. Disabling one that is not
	                // valid is silently ignored.
	                if (aggregationType == this.aggregationType) {
	                	throw new MetadataException(getMessageFormatter("DataItem.CannotDisableUsedAggregateFunction.fmt.txt", new Object[] {aggregationType, getIdentityString()}));
	                }
	                _disabledAggregationTypes.add(aggregationType);
	            }
	        }
		}

		fireChangeEvent("The data item's list of supported/enabled aggregation types changed.");
	}
    /**
     * Returns if the aggregation function is valid for this data item and not disabled.
     * @param aggregationType the aggregation function
     * @return true if is valid and not disabled.
     */
    public boolean isAggregationTypeSupported (Function aggregationType) {
    	unresolvedCheck();
    	// Containment uses equals, so a null function is supported only if the valid list holds
    	// null.
    	return (this.validAggregationTypes.contains(aggregationType)
    	    	// and
    	    	&&  this._disabledAggregationTypes.contains(aggregationType) == false);
    }

    //
    // OLAP specific attributes
    //
    /**
     * returns a copy of the member properties associated with this data item or an empty list
     * if none.
     * @return a list of properties
     * @throws MetadataException currently not thrown
     */
    public List getMemberProperties() throws MetadataException {
        return ListUtils.newList(this.memberProperties);
    }


    public Level getStartingLevel() throws MetadataException {
		return startingLevel;
	}
	public String getStartingLevelName() throws MetadataException {
		return labelStartingLevel;
	}


    /**
     * sets the member properties for this dataitem, anything else is removed in the process.
     * The list must contain strings; a null argument or empty list clears the current list
     * @param properties list of property strings
     * @throws MetadataException if the expression of this data item does not support member properties
     */
    public void setMemberProperties(List properties) throws MetadataException {
    	ArrayList props;
        // Null is stored as an empty list so that readers never check for null. The argument is
        // copied, so later changes to the caller's list do not affect this item.
        if(properties == null) {// Be lenient, allow for user to set to null; but store only list to avoid null checks on multiple readers
        	props = new ArrayList(0);
        } else {
        	props = new ArrayList(properties);
        }

        // Verify class types is appropriate.
       ensureProperArgumentTypes(props, new Class[]{String.class});
        // we check that the expression for this dataitem is able to
        // support member properties. If it doesn't throw an appropriate metadata exception.
        if( !(expression instanceof Hierarchy) && !(expression instanceof OLAPResourceAwareStringExpression)){
            throw new MetadataException( getMessageFormatter( "DataItemExpressionInvalidForMemberProps.txt" ) );
        }

        this.memberProperties=props;
        fireChangeEvent("The data item's list of member properties has changed.");
    }
    
    /**
     * The level and the level name replace each other. Setting one clears the other, so only one
     * is ever persisted.
     */
    public void setStartingLevel(Level level) throws MetadataException {
    	if( !(expression instanceof Hierarchy)){
            throw new MetadataException( getMessageFormatter( "DataItemExpressionInvalidForStartingLevel.txt" ) );
        }
        this.startingLevel=level;
        this.labelStartingLevel=null;
        fireChangeEvent("The data item's list of member properties has changed.");
    }
    
    public void setStartingLevelName(String levelName) throws MetadataException {
    	if( !(expression instanceof Hierarchy)){
            throw new MetadataException( getMessageFormatter( "DataItemExpressionInvalidForStartingLevel.txt" ) );
        }
        this.labelStartingLevel=levelName;
        this.startingLevel=null;
        fireChangeEvent("The data item's starting level name has changed.");
    }

    /**
     * Retrieve the default initial aggregation: the remembered default if it is among the
     * supported ones, otherwise the first of the supported ones.
     */
    private Function getDefaultInitialAggregation (List supportedAggs) {
    	// The remembered default is kept if it is supported, otherwise the first supported
    	// function is used. With an empty or null list the remembered default is returned, even if
    	// it is null.
    	Function ret = defaultInitialAggregation;

    	if ((supportedAggs != null) && (supportedAggs.size() > 0))
    	{
    		if ((defaultInitialAggregation == null) || (supportedAggs.contains(defaultInitialAggregation) == false)) {
				ret = (Function)supportedAggs.get(0);
			}
    	}

    	return ret;
    }
    
    /*
     * Initializes the valid aggregations for a dataItem based on its type and structure
     */
    private void initializeValidAggregationTypes (boolean expressionContainsAggregation) throws MetadataException
    {
    	// The default is cleared first. It is set again only if an internal aggregation function
    	// is added below, so a stale default never survives a change of expression.
    	defaultInitialAggregation = null;

    	List functions = new ArrayList();
		
		BusinessModel businessModel = getBusinessModel();

		ServerProperties serverProperties = null;
		// Missing server properties are ignored. The item then ends with an empty list of valid
		// aggregation types.
		try {
			serverProperties = businessModel.getServerProperties();
		}
		catch (MetadataException e)
		{
		}

		if (serverProperties != null) {

			// An expression that already aggregates gets no ordinary aggregation functions.
			// Otherwise numeric expressions get the numeric list, and every other known type gets
			// the character list. An unknown type gets none.
			if ( expressionContainsAggregation )
			{
				functions.clear();
			}
			else
			{
				// Otherwise, this is a non-aggregated data item:
				// the valid aggregations depend on the expression type:
				int expType = this.getExpressionOnlyType();
				if ( expType != 0 ){
					if ( expType == 2 ){
						functions = serverProperties.getAggregationFunctions(ParameterType.PARM_NUMERIC);
					}
					else{
						functions = serverProperties.getAggregationFunctions(ParameterType.PARM_CHAR);
					}
				}
			}

			// If the expression contains an aggregate item OR the expression could be a valid aggregate
			// item (i.e. a string expession), lets add the --internal-- aggregate function.
			if( expressionContainsAggregation || isExpressionConstant() || this.expression instanceof StringExpression  )	{

				boolean isFunctionListChanged = false;

				if ( this.expression instanceof FractionOfTotalExpression )
				{
					Function fotNumAgg = serverProperties.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
					if( fotNumAgg != null ) {
						functions.add(0, fotNumAgg);
						isFunctionListChanged = true;
						defaultInitialAggregation = fotNumAgg;
					}
				}
				else // for all others:
				{
					// The non-additive function is added after the additive one, so it ends up as
					// the default when both exist. A single qualified column string that does not
					// aggregate gets neither.
					boolean addInternalAggs = true; // true until proven false by the block below:
					if(expressionContainsAggregation == false)
					{
						// If the expression is based on a single qualified column, skip adding them
					    if(isSingleQualifiedColumnBasedRase(this.expression))
                        {
					    	addInternalAggs = false;
                        }
					}
					if(addInternalAggs)
					{
						Function internalAggAdd = serverProperties.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
						if( internalAggAdd != null ) {
							functions.add(0, internalAggAdd);
							isFunctionListChanged = true;
							defaultInitialAggregation = internalAggAdd;
						}
						// Now add the non-additive version.
						Function internalAggNon = serverProperties.getFunctionByNameID(FunctionNameID.INTERNAL_AGGREGATION);
						if( internalAggNon != null ) {
							functions.add(0, internalAggNon);
							isFunctionListChanged = true;
							defaultInitialAggregation = internalAggNon;
						}
					}
				}
				// When an internal function was added, the list is re-sorted by label. Its order
				// after sorting is not tied to the order of insertion.
				if ( isFunctionListChanged ){
					functions = Arrays.asList(ServerProperties.sortFunctionsListByLabel(functions));
				}
			}
		}

        this.validAggregationTypes = functions;
    }
	/**
	 * Prompts do not count as resources here. An expression with no resources, or only prompts, is
	 * constant, and a null expression is also constant.
	 */
	private boolean isExpressionConstant ()
    {
		boolean returnValue = true;
		// Gather list of resources:
		if ( this.expression != null )
        {
			List resources = this.expression.getResources(BusinessModelResource.class, 65535);
			// In the case of top item being just one resource, we need to add that in. It will not turn up in its own list
			if(this.expression instanceof BusinessModelResource) {
				resources.add(this.expression);
			}
            Iterator it = resources.iterator();
            Object resource;
            while ( it.hasNext())
            {
                resource = it.next();
                if (resource instanceof Prompt)
                    continue;// try next one
                // any other situation is a non-constant item:
                returnValue = false;
                break;
            }
		}
		return returnValue;
    }

	/**
	 * Privately used routine to evaluate this DataItem's expression for the presence of an aggregate.
	 * @return If we judge this data item's expression to possess any degree of aggregation, we return true, else we return false.
	 */
	private boolean expressionContainsAggregation () throws MetadataException {
		return containsAggregation(this.expression);
	}

	/**
	 * An expression counts as aggregated if any part of it is an aggregate data item, an OLAP
	 * measure item, an aggregating function, a fraction of total or a time expression measure. The
	 * search stops at the first hit.
	 */
	private boolean containsAggregation (ExpressionInterface expr) throws MetadataException {

			boolean returnValue = false;

			// Follow down the expression tree; columns, single qualified columns, OLAP items
			// and time value expressions are not considered aggregations.
			if(expr != null
			&& (expr instanceof Column == false) && !(this.isSingleQualifiedColumnBasedRase(expr) )
			&& (expr instanceof OlapItem == false)
			&& !(expr instanceof AbstractTimeValueExpression)
				)  {
				if(expr instanceof DataItem) {
					DataItem item = (DataItem)expr;
					// An unresolved data item is treated as aggregated, because its usage cannot
					// be read.
					if (item.isUnresolved()) {
						returnValue = true;

					}
					else {
						try{

							if(item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
								returnValue = true;
							} else {
								// For OLAP data items, a measure counts as aggregated.
								StructureOfDataItem itemStruct = item.getStructure();

								// A non-aggregate relational data item stays false. An OLAP one
								// counts only when its structure is a measure.
								if ( itemStruct != null && itemStruct.isOLAP() == true) {
									returnValue = (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE);
								}
							}
						} catch( MetadataUnresolvedException unresolvedException ) {
							returnValue = true;
						}
					}
				}
				else if( expr instanceof FunctionCall ) {
					FunctionCall functionCall = (FunctionCall)expr;

					// See if there is a function and whether has a category of AGGREGATE:
					Function function = functionCall.getFunction();
					if ( function != null ){
						Category category = function.getCategory();
						returnValue = ( category == Category.CAT_COUNTING_AGGREGATE || category == Category.CAT_NONCOUNTING_AGGREGATE || category == Category.CAT_AGGREGATE );
					}

					// A non-aggregating function is aggregated if any of its arguments is, checked
					// recursively in argument order.
					if ( returnValue == false )
					{
						// If the function itself is not an aggregating function, seek within its arguments:
						List args = functionCall.getArguments();
						if ( args != null )
						{
							ExpressionInterface argExpression;
							Iterator iterator = args.iterator();
							while ( iterator.hasNext() && returnValue == false )
							{
								argExpression = (ExpressionInterface)iterator.next();
								returnValue = containsAggregation(argExpression);	// recursively call this on each of the direct children
							}
						}
					}
				}
				else if ( expr instanceof FractionOfTotalExpression) {
					// Fraction of total is always treated as aggregated.
					returnValue = true;
				}
				else if (expr instanceof TimeExpressionMeasure)
				{
					// Time expression measures are treated as aggregated.
					returnValue = true;
				}
				else {

					// Check the child expressions, then the expression text for aggregate functions.
					List childExpressions;
					try {
						childExpressions = expr.getResources(ExpressionInterface.class, 0);
						Iterator it = childExpressions.iterator();
						ExpressionInterface childExpr;
							// Stop as soon as an aggregation has been found
							while (it.hasNext() && returnValue == false) {
								childExpr = (ExpressionInterface)it.next();
								returnValue = containsAggregation(childExpr);	// recursively call this on each of the direct children
							}

							// If no child resource is aggregated, the expression text of a
							// relational model is scanned for aggregate function names. When the
							// model has no server properties, those of a fixed server name are
							// fetched from the metadata service.
							if (returnValue == false)
							{
								AbstractBusinessModel abm = (AbstractBusinessModel)this.getModel();
								StructureOfData sod = abm.getStructure();
								if (sod.isRelational())
								{
									String text = StringExpressionUtil.getInstance().getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, abm);
									if ( text != null )
									{
										ServerProperties serverProperties = abm.getServerProperties();
										if ( serverProperties == null )
										{
											SessionContextInterface session = abm.getSession();
											IntelligentQueryMetadataServiceInterface service = abm.getMetadataService();
											serverProperties = service.getPropertiesForServer(session, "saswks9_");
										}
										if ( serverProperties != null )
										{
											returnValue = serverProperties.containsAggregateFunction(text);
										}
									}
								}
							}
					}
					catch (MetadataUnresolvedException e) {
						Logger.warn("Unresolved Resource Encountered while trying to check for embedded aggregates", expr, e);
						returnValue = false;
					}

				}

			}
			return returnValue;
	}

	// True if the expression is a resource aware string expression whose only identifier refers to a qualified column.
	private boolean isSingleQualifiedColumnBasedRase(ExpressionInterface expr) {
		boolean ret = false;
		if(expr instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expr;
			List identifiers = rase.getExpressionIdentifiers();
			if(identifiers != null && identifiers.size() == 1 && identifiers.get(0) instanceof ExpressionIdentifier) {
				ExpressionIdentifier id = (ExpressionIdentifier)identifiers.get(0);
				if(id.getBusinessModelResource() instanceof QualifiedColumn)
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * The action table is picked from the structure. For columns the order of checks matters:
	 * fraction of total first, then constants, then aggregation. Any other structure leaves
	 * validActions unchanged.
	 */
	private void initializeValidActions (boolean expressionContainsAggregation)
	    {
	    	if ( this.dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN)
	        {
				if(expression instanceof FractionOfTotalExpression) {
					// These tables are unmodifiable lists, so validActions must never be changed
					// in place. Disabling goes through _disabledActions instead.
					validActions = VALID_ACTIONS_FOR_FRACTION_OF_TOTAL_DATA_ITEMS;
				}
				else if ( this.expression instanceof ConstantExpression) {
					validActions = VALID_ACTIONS_FOR_CONSTANT_COLUMN_BASED_DATA_ITEMS;
				}
				else if ( expressionContainsAggregation) {
	    			validActions = VALID_ACTIONS_FOR_AGGREGATED_COLUMN_BASED_DATA_ITEMS;
	    		} else {
	    			validActions = VALID_ACTIONS_FOR_UNAGGREGATED_COLUMN_BASED_DATA_ITEMS;
	    		}
	        }
	        else if ( this.dataItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION)
	        {
	            validActions = VALID_ACTIONS_FOR_OLAP_DIMENSION_BASED_DATA_ITEMS;
	        }
	        else if ( this.dataItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY)
	        {
	            validActions = VALID_ACTIONS_FOR_OLAP_HIERARCHY_BASED_DATA_ITEMS;
	        }
	        else if ( this.dataItemStructure == StructureOfDataItem.STRUCTURE_LEVEL)
	        {
	            validActions = VALID_ACTIONS_FOR_OLAP_LEVEL_BASED_DATA_ITEMS;
	        }
	        else if ( this.dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE)
	        {
	            validActions = VALID_ACTIONS_FOR_OLAP_MEASURE_BASED_DATA_ITEMS;
	        }

	    }


	/**
	 * Determines if the expression of the data item contains explicit user specified aggregations.
	 *
	 * @throws MetadataException
	 * @return true if data Item has explicit user specified aggregations, false
	 * otherwise.
	 */
	public boolean containsUserTypedAggregation () throws MetadataException {
	    boolean rval;
	    if(this.expression instanceof  DataItemContainerExpression ){
	        DataItemContainerExpression dataItemContainer = (DataItemContainerExpression)this.expression;
	        rval = dataItemContainer.containsUserTypedAggregation();
	    }
	    else {
	        rval = false;
	    }
	    return rval;
	}


	/**
	 * Gets the most granular data items in this data item.
	 *
	 * If no aggregation is defined in the expression, or the expression does not contain data items,
	 * the list holds the data item itself.
	 *
	 * @return the leaf data items of this data item.
	 */

	 public List getLeafDataItems() {
	 	 List leafItems = new ArrayList();

		 if( !isAggregationDefinedInExpression(this) ) {
			 leafItems.add( this );
		 }
		 else {
			 if( this.expression instanceof  DataItemContainerExpression ){
	                 leafItems.addAll(((DataItemContainerExpression)this.expression).getLeafDataItems());
	                 if(leafItems.size() == 0){
	                	 leafItems.add(this);
	                 }
	         }
			 else {
				 leafItems.add(this);
			 }
		 }

	     return leafItems;
	  }

	/**
	 * Checks that a format can be parsed for a data item.
	 *
	 * @throws com.ralnoro.iquery.metadata.MetadataException if the format is invalid.
	 */
	public static void setFormatCheck (DataItem item, String format) throws MetadataException {
		// -----------------------------------------------------
		// Validate change
		if(format == null) { //allow to set format to null. presumably this removes it
			return;
		}
		if(format.trim().length() == 0) {//and for empty string,ditto
			return;
		}
		try {
			// try parsing format using SASFormat parser
			SASFormatDescriptionUtil.getFormatAttributes(format);
		} catch (Exception t) {
			throw new MetadataException(getMessageFormatter("DataItem.InvalidFormat.fmt.txt", new Object[] { format , item }), t);
		}
		return;
	}

	/**
	 * Configures this data item based on the physical resource provided, with default options.
	 * @param physicalResource a Column, Measure or Hierarchy
	 * @throws MetadataException
	 */
	void baseItemOnResource(PhysicalResource physicalResource) throws MetadataException {
		baseItemOnResource( physicalResource, null );
	}

	/**
	 * Configures this data item based on the physical resource provided.  The properties
	 * set are as follows:
	 * <ol>
	 * <li>Expression based on the physical resource</li>
	 * <li>Format based on the physical resource</li>
	 * <li>Intra-model ID and label based on the physical resource's label or name</li>
	 * <li>Description based on the physical resource</li>
	 * <li>Usage based on the type of the physical resource</li>
	 * </ol>
	 * @param physicalResource a Column, Measure or Hierarchy
	 * @param options list of options that can be set; keys are:
	 * <ul>
	 * <li>"INIT_CAP" - True if want to uppper case the first letter of every word in the name
	 * <li>"REPLACE_UNDERSCORES" - Replace underscores in name by white space
	 * <li>"USE_LABELS" - Base IDs and name of label instead of physical name
	 * </ul>
	 * For each set property the values used are "1" for true and "0" for false
	 * @throws MetadataException
	 */
	void baseItemOnResource(PhysicalResource physicalResource, Properties options) throws MetadataException
	{
		String trueVal = "1";
		boolean initCap = true;
		boolean replaceUnderscores = true;
		boolean useLabels = true;
		// Each option must be present when options are given. A value of "1" means true and
		// anything else means false. With no options all three are on.
		if(options != null)
		{
			String val = options.getProperty("INIT_CAP");
			initCap = val.equals(trueVal);
			val = options.getProperty("REPLACE_UNDERSCORES");
			replaceUnderscores = val.equals(trueVal);
			val = options.getProperty("USE_LABELS");
			useLabels = val.equals(trueVal);
		}


		if (physicalResource instanceof Column)
        {
            Column column = (Column) physicalResource;

            // Setup the data item's expression and format:
            setExpression(column);
            setFormat(column.getSasFormat());

            // adjust the type of the expression item if needed
            setDateTimeTypeIfNeeded();

            String name;
            if(useLabels)
                name = convertName(column.getLabel(), -1, initCap, replaceUnderscores);
            else
                name = convertName(column.getSasName(), -1, initCap, replaceUnderscores);

            createAndSetIntraModelID(getBusinessModel(), name);

            // Setup the data item's label:
            setLabel(name);

            if(column.getSasName() != null && column.getSasName().length() > 0)
            {
                String[] msgArgs = {column.getSasName()};
                String description = getMessage("DataItemImpl.PhysicalColumnDesc.fmt.txt", msgArgs);
                setDescription(description);
            }
            else
            {
                // Take physical column's label as the default description:
                setDescription(column.getLabel());
            }

            // The aggregation function is set before usage, and both depend on the expression type
            // after any date or time replacement.
            configureAggregateFunction();

            // Determine the data item's usage.
            int expressionType = this.getExpression().getExpressionType();

            // numeric non-key columns that are not date, time or datetime are aggregated
            if(column.getSasType().equals("N")
                && column.isForeignKey() == false
                && column.isPrimaryKey() == false
                && expressionType != 4
                && expressionType != 5
                && expressionType != 6)
            {
                setUsage(DataItemActionType.USAGE_AGGREGATE);
            }
            else
            {
                setUsage(DataItemActionType.USAGE_CATEGORY);
            }
            setLookupType(new LookupNotAllowed());
        }
		else if (physicalResource instanceof Measure)
        {

			Measure measure = (Measure) physicalResource;

			String name = convertName(measure.getMeasureCaption(), -1, initCap, replaceUnderscores);

            setExpression(measure);

			createAndSetIntraModelID(getBusinessModel(), name);

			// The intra-model ID uses the full caption, while the label is cut to the server limit
			// minus 2.
			setLabel(convertName(measure.getMeasureCaption(), getOlapLabelLengthLimit(), initCap, replaceUnderscores));

            String[] msgArgs = {measure.getLabel()};
            String description = getMessage("DataItemImpl.CubeMeasureDesc.fmt.txt", msgArgs);
            setDescription(description);

            setFormat(measure.getSasFormat());

            setUsage(DataItemActionType.USAGE_AGGREGATE);
		}
		else if(physicalResource instanceof Hierarchy)
		{
		    Hierarchy hierarchy = (Hierarchy)physicalResource;
			String name = convertName(hierarchy.getHierarchyCaption(), -1, initCap, replaceUnderscores);
		    setExpression(hierarchy);
		    createAndSetIntraModelID(getBusinessModel(), name);

	        int olapLabelMaxLen = getOlapLabelLengthLimit();
			setLabel(convertName(hierarchy.getHierarchyCaption(), olapLabelMaxLen, initCap, replaceUnderscores));

	        String[] msgArgs = {hierarchy.getLabel()};
	        String description = getMessage("DataItemImpl.CubeHierarchyDesc.fmt.txt", msgArgs);
	        setDescription(description);

		    // A hierarchy usage is category only
		    setUsage(DataItemActionType.USAGE_CATEGORY);
		}
		else
		{
			throw new MetadataException(getMessageFormatter("DataItemImpl.BadPhysicalResource.txt"));
		}
	}


	/**
	 * If the data item format is a date, time or datetime format, replaces the expression
	 * with one of the matching type.
	 * @throws MetadataException
	 *
	 */
	private void setDateTimeTypeIfNeeded () throws MetadataException {

        SASFormatAttributes formatAttrs = null;
        String format = this.getFormat();

        // Determine the format settings for a SAS type expression.
        try
        {
            if(format != null && format.length() > 0)
            {
                formatAttrs = SASFormatDescriptionUtil.getFormatAttributes(format);
            }

    	    // Date, time and datetime formats map to expression types 4, 5 and 6. The expression
    	    // is rebuilt from its own text with that type. Any other format leaves it unchanged.
    	    if ( formatAttrs != null)
    	    {
    	    	SASFormatDescription formatDescription = SASFormatDescriptionUtil.getFormatDescription(formatAttrs.getBaseFormatName());
                if ( formatDescription != null ) {
    	    		int exprType = 0;
    	    		// If this is a date format then create/replace expression a type date
    	    		if ( formatDescription.isDate()){
    	    			exprType = 4;
    				}
    	    		// or if this is a time format then create/replace expression a type time
    	    		else if ( formatDescription.isTime()){
    	    			exprType = 5;
    	    		}
    			    // or if this is a datetime format then create/replace expression a type datetime
    	    		else if ( formatDescription.isDateTime()){
    	    			exprType = 6;

    	    		}
		    		if ( exprType != 0){
		    			String exprText = StringExpressionUtil.getInstance().getText(this.getExpression(), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, this.getBusinessModel());
		    			// create/replace this dataitem's expression with a new expression of the
		    			// existing text and using the expression type of date, time or datetime.
		    			ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(this.getBusinessModel(), exprText, exprType, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
		    			this.setExpression(expression);
		    		}
    	    	}
    	    }
    	}
        catch ( SASFormatException e )
        {
            Logger.error(e.getLocalizedMessage(), this, e);
        	throw new MetadataException(null, e);
        }
	}

    /**
	 * Creates a new name from the passed in name. The following rules are used:
	 * <ol>
	 * <li>Optionally replace all underscores ( _ ) with spaces</li>
	 * <li>Optionally make the name lowercase with the initial character of each word uppercase (Initcap)</li>
	 * <li>Optionally cut the name to a maximum length</li>
	 * </ol>
	 *
	 * @param name to translate
	 * @return translated name string
	 */
	 private String convertName(String name, int lengthLimit, boolean initCap, boolean replaceUnderscores)
	 {
			// Underscores are replaced before capitalising, so "ORDER_DATE" becomes "Order Date".
			// Runs of spaces collapse to one, because empty tokens are dropped. A limit of -1 or 0
			// means no cut.
			String newName = name;

			// Replace all underscores (_) with spaces ( ).
            if( replaceUnderscores == true )
			    newName = newName.replace('_', ' ');

            if( initCap == true )
            {
                newName = newName.toLowerCase();

	   			StringTokenizer tokenizer = new StringTokenizer(newName, " ", false);
				String newNewName = "";
				String word;
				while(tokenizer.hasMoreTokens()) {
					word = tokenizer.nextToken();
					word = word.substring(0,1).toUpperCase() + word.substring(1);
					newNewName += word;
					if( tokenizer.hasMoreTokens()) {
						newNewName += " ";
					}
				}
                newName = newNewName;
            }

            if(lengthLimit > 0) {
                int maxSize = Math.min(lengthLimit, newName.length());
                newName = newName.substring(0, maxSize);
            }

		return newName;

	}


	/**
	 * Sets the intra-model ID of the DataItem, generated from the seed.
	 * @param seed what to derive new intra-model id from, such as a physical resource's label or name.
	 * @throws MetadataException
	 */
    private void createAndSetIntraModelID(BusinessModel businessModel, String seed) throws MetadataException {
		// don't allow seeds that are strings of zero length
		if(seed.length() == 0) {
			seed = "_";
		}
        String newid = businessModel.generateIntraModelID(seed);
        setIntraModelID(newid);
	}


	/**
	 * Set the aggregate function for a column-based data item:
	 * <ul>
	 * <li>Non-numeric column &#8212; COUNT</li>
	 * <li>Numeric column &#8212; SUM</li>
	 *</ul>
	 * If that function is not supported, the default initial aggregation is used.
	 * @throws MetadataException
	 */
	protected void configureAggregateFunction() throws MetadataException {

        ServerProperties serverProperties = getBusinessModel().getServerProperties();
        if(serverProperties != null)
        {
            int type = getExpressionType();
            StructureOfDataItem itemStruct = getStructure();

            if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN)
            {
                Function countFunction = serverProperties.getFunctionByNameID(FunctionNameID.COUNT);

                Function sumFunction = serverProperties.getFunctionByNameID(FunctionNameID.SUM);

                Function newAggFunction = null;
                // Numeric type 2 gets SUM and every other type gets COUNT. If that function is
                // unsupported, the default of the supported list is used, which may be null.
                if (type == 2){
                    newAggFunction = sumFunction;
                }else{
                    newAggFunction = countFunction;
                }

                // See if we support this aggregation function.  If not, then use the default
                // initial aggregation of the supported ones.
                if (isAggregationTypeSupported(newAggFunction) == false)
                {
					List supportedAggs = getSupportedAggregationTypesList();
					newAggFunction = getDefaultInitialAggregation(supportedAggs);
                }

                setAggregationType(newAggFunction);
    		}
    	}
    }


    private int getOlapLabelLengthLimit() throws MetadataException
    {
        // With a server limit of 40 the OLAP label limit is 38. No attribute gives -1, which
        // convertName treats as no limit.
        int maxLength = -1;
        String maxLengthString = getBusinessModel().getServerProperties().getServerAttributeValue(ServerAttribute.CAPTION_LABEL_MAX_LENGTH);
        if (maxLengthString != null && maxLengthString.length() > 0)
        {
            maxLength = Integer.parseInt(maxLengthString);
            maxLength -= 2;
                Logger.debug(("max captionLabel is ")+ maxLength, this);
        }
        return maxLength;
    }
    
    /**
	 * @param intoList into which to accumulate directly referenced items.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition (List intoList) {
		// Null entries are added as they are, so the list may hold null for a missing expression
		// or level.
		intoList.add(expression); // allows nulls instead
		intoList.add(startingLevel);
		if( steps != null && steps.size() > 0 ) {
			intoList.addAll(steps);
		}
	}

    /**
     * The expression, the starting level and the steps are all replaced, to match what
     * accumulateDirectlyReferencedItemsInDownwardDefinition reports.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
    	expression = (ExpressionInterface) replace(expression,oldObject,newObject);

        startingLevel = (Level) replace(startingLevel,oldObject,newObject);
    	replaceInList(steps, oldObject, newObject);
    }
    
    
    /**
	 * Copies properties from the object passed in as a parameter.
	 *
	 * @param obj to copy.
	 */
	public void copyFrom (Object obj) throws MetadataException {
		_copyFrom(obj);
	}

	final protected void setStepsTrusted(List steps) {
        this.steps = steps;
    }

    final protected List getStepsTrusted() {
        return steps;
    }

	public boolean hasSteps() {
        boolean returnValue = false;
        // The steps list is assumed to be non-null here.
        if(this.steps.size() > 0) {
            returnValue = true;
        }
        return returnValue;
    }

	private boolean containsUnAggregatedPhysicalResources(ParsedNode node) throws MetadataException
	{
		// we loop and find out if the node contains any non aggregated resources
		boolean unAggregatedResourceFound = false;
		int startChildCheckAt = 0;
		int nodeType = node.getType();
        ParsedNode[] children = node.getChildren();
        // A leaf node has no children to inspect, so it is never treated as an unaggregated
        // resource on its own. Only the calculated item reference case can report one.
        if (children == null || children.length == 0)
        {
        	return unAggregatedResourceFound;
        }
        // The parsed node type decides how the children are searched. The full CASE form skips its
        // first child. The three types that return at once count as aggregated, so nothing beneath
        // them is searched. A calculated item reference is settled by looking up the item it
        // names, and nothing beneath it is searched.
        switch (nodeType)
	      {
		      case 327728: // full CASE form
		      	// don't check first child
		      	startChildCheckAt = 1;
		      	break;
		      // For any of these, do nothing since they are all aggregated resources:
		      case 327690:
		      	return unAggregatedResourceFound;
		      case 327730:
		      	return unAggregatedResourceFound;
		      case 327731:
		      	return unAggregatedResourceFound;
		      // The first child's text is taken as the intra-model ID of the referenced item. A
		      // reference counts as aggregated only if that item is a data item whose usage is
		      // aggregate, whose expression is a fraction of total, or which contains user typed
		      // aggregation. A missing ID, an unknown ID or a non-data item all count as
		      // unaggregated.
		      case 327712: // calculated item reference
      	 		// The first child is the id of the referenced item
      	 		if ( children == null || children.length == 0 || children[0] == null )
		      	 {
      	 			unAggregatedResourceFound = true;
		      	 }
      	 		else
		      	 {
		      	 	String id = children[0].toString();
		      	 	BusinessModel model = this.getBusinessModel();
		      	 	BusinessItem bmi = model.getBusinessItemByID(id);
		      	 	// aggregated if a measure, a fraction of total or user typed aggregation
		      	 	if ( bmi instanceof DataItem  )
		      	 	{
		      	 		DataItem dataItem = (DataItem)bmi;
			      	 	boolean isAggr = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);
			      	 	if ( isAggr == false )
			      	 	{
			      	 		boolean isFot = (dataItem.getExpression() instanceof FractionOfTotalExpression);
			      	 		if ( isFot == false )
			      	 		{
			      	 			boolean userTyped = dataItem.containsUserTypedAggregation();
			      	 			if ( userTyped == false )
			      	 			{
			      	 				unAggregatedResourceFound = true;
			      	 			}
			      	 		}
			      	 	}
		      	 	}
		      	 	else
		      	 	{
		      	 		unAggregatedResourceFound = true;
		      	 	}
		      	 }
		      	 return unAggregatedResourceFound;
      	 	
	      }
        // The search stops at the first unaggregated resource found. For the full CASE form it
        // starts at the second child.
        for (int i = startChildCheckAt; i < children.length && !unAggregatedResourceFound; i++)
      	{
      		ParsedNode child = children[i];
      		unAggregatedResourceFound = containsUnAggregatedPhysicalResources(child);
      	}
		return unAggregatedResourceFound;
	}
	
	private static final Class[] VALID_EXPRESSIONS = {ExpressionInterface.class};

	/** Expression of various kinds. */
	private ExpressionInterface expression;


	/** The desired format for this data item. */
	private String format;


	private DataItemActionType sortDirection = DataItemActionType.SORT_NONE;


	private OlapDataItemSortCriteria sortCriteria;



    /** The usage of this data item. */
	private DataItemActionType usage;

	private boolean  formattingForced;

	/**
	 * The list of valid <code>DataItemActionType</code> objects for this data item.
	 *  The default value is the empty list.
	 */
	private List validActions = new ArrayList(0);

	/**
	 * Disabled actions are kept apart from validActions, because the valid tables are shared and
	 * unmodifiable. The two are combined in isActionSupported.
	 */
	private List _disabledActions = new ArrayList(0);

	/**
	 * The list of valid <code>Function</code> objects for this data item.
	 * The default value is the empty list.
	 */
	private List validAggregationTypes = new ArrayList(0);

	private List _disabledAggregationTypes = new ArrayList(0);

	/**
	 * The aggregation function for this data item.
	 */
	private Function aggregationType;


	/*
	 * The list of steps associated with this dataItem.
	 */
	private List steps = ListUtils.newList(0);

	/**
	 * The result set ID equals the intra-model ID unless it has been set explicitly. Only a
	 * differing value is persisted.
	 */
	private String resultSetID; // the id used for results, unique within model


	private Lookup lookupType = LookupByDataItem.VALUE;

	private DataItemExtendedType extendedType = DataItemExtendedType.NONE;

    /**
    * the structure of this data item
    */
    private StructureOfDataItem dataItemStructure;

    /**
     * The member properties list for this data item.
	 *  The default value is the empty list.
	 */
	private List memberProperties = new ArrayList(0);

    private Level startingLevel=null;
    private String  labelStartingLevel=null;

    /**
	 * The default aggregate function to use with an item, set while initializing the valid aggregation types.
	 */
	private Function defaultInitialAggregation = null;

    //
	// Data item valid actions tables
	//

	/** Valid actions for a column-based data item whose expression contains no aggregation. */
 	private final static DataItemActionType[] unAggrColumnActions = {
 		DataItemActionType.SORT_ASCENDING,
 		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.STEP_RANK,
 		DataItemActionType.USAGE_DETAIL,
 		DataItemActionType.USAGE_CATEGORY,
 		DataItemActionType.USAGE_AGGREGATE,
  		DataItemActionType.OTHER_LOOKUP,
 		DataItemActionType.OTHER_FORMAT,
 		};
 	private final static List VALID_ACTIONS_FOR_UNAGGREGATED_COLUMN_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(unAggrColumnActions));

	/** Valid actions for a column-based data item whose expression contains aggregation. */
 	private final static DataItemActionType[] aggrColumnActions = {
		DataItemActionType.SORT_ASCENDING,
 		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.STEP_RANK,
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.OTHER_LOOKUP,
 		DataItemActionType.OTHER_FORMAT,
 		};
 	private final static List VALID_ACTIONS_FOR_AGGREGATED_COLUMN_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(aggrColumnActions));

	 /** Valid actions for a fraction of total data item. */
	 	private final static DataItemActionType[] aggFotActions = {
		DataItemActionType.SORT_ASCENDING,
 		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.STEP_RANK,
 		DataItemActionType.USAGE_DETAIL,
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.OTHER_LOOKUP,
 		DataItemActionType.OTHER_FORMAT,
 		};
 	private final static List VALID_ACTIONS_FOR_FRACTION_OF_TOTAL_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(aggFotActions));

	 /** Valid actions for a column-based data item with a constant expression. */
 	private final static DataItemActionType[] constantColumnActions = {
		DataItemActionType.SORT_ASCENDING,
 		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.STEP_RANK,
 		DataItemActionType.USAGE_DETAIL,
 		DataItemActionType.USAGE_CATEGORY,
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.OTHER_FORMAT,
 		};
 	private final static List VALID_ACTIONS_FOR_CONSTANT_COLUMN_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(constantColumnActions));


    //
 	// Cube based data item valid actions tables
 	//

 	 /** The list of valid actions for a dimension item. */
 	private final static DataItemActionType[] dimensionActions = {
 		DataItemActionType.STEP_MEMBER_FILTER,
		DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
		DataItemActionType.STEP_DATE_FILTER,
		DataItemActionType.STEP_DATABASED_FILTER,
 		DataItemActionType.STEP_RANK,
		DataItemActionType.STEP_NAVIGATE,
 		DataItemActionType.SORT_ASCENDING,
		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
 		DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.SORT_CRITERIA,
 		DataItemActionType.USAGE_DETAIL,
 		DataItemActionType.USAGE_CATEGORY,
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.OTHER_CALCULATED_MEMBER,
 		};
 	private final static List VALID_ACTIONS_FOR_OLAP_DIMENSION_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(dimensionActions));


 	/** The list of valid actions for a hierarchy item. */
 	private final static DataItemActionType[] hierarchyActions = {
 		DataItemActionType.STEP_MEMBER_FILTER,
		DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
		DataItemActionType.STEP_DATE_FILTER,
		DataItemActionType.STEP_DATABASED_FILTER,
 		DataItemActionType.STEP_RANK,
		DataItemActionType.STEP_NAVIGATE,
 		DataItemActionType.SORT_ASCENDING,
		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
 		DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.SORT_CRITERIA,
 		DataItemActionType.USAGE_DETAIL,
 		DataItemActionType.USAGE_CATEGORY,
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.OTHER_CALCULATED_MEMBER,
 		};
 	private final static List VALID_ACTIONS_FOR_OLAP_HIERARCHY_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(hierarchyActions));


 	/** The list of valid actions for a level item. */
 	private final static DataItemActionType[] levelActions = {
		DataItemActionType.STEP_MEMBER_FILTER,
		DataItemActionType.STEP_DATABASED_FILTER,
 		DataItemActionType.STEP_RANK,
 		DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
 		DataItemActionType.STEP_DATE_FILTER,
 		DataItemActionType.SORT_ASCENDING,
 		DataItemActionType.SORT_DESCENDING,
 		DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
 		DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
 		DataItemActionType.SORT_NONE,
 		DataItemActionType.SORT_CRITERIA,
 		DataItemActionType.USAGE_DETAIL,
 		DataItemActionType.USAGE_CATEGORY,
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.OTHER_CALCULATED_MEMBER,
 		};
 	private final static List VALID_ACTIONS_FOR_OLAP_LEVEL_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(levelActions));


 	/** The list of valid actions for a measure item. */
 	private final static DataItemActionType[] measureActions = {
 		DataItemActionType.USAGE_AGGREGATE,
 		DataItemActionType.USAGE_DETAIL,
		DataItemActionType.OTHER_FORMAT,
 		};
 	private final static List VALID_ACTIONS_FOR_OLAP_MEASURE_BASED_DATA_ITEMS = Collections.unmodifiableList(Arrays.asList(measureActions));


}
