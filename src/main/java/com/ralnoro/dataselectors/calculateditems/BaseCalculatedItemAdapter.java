/*
 * Holds the editable state of one calculated item (id, label, description, expression text and
 * type, format and optional time-function settings) and hands model lookups, validation and
 * persistence to a CalculatedObjectFactoryInterface. Constructors fill the fields through the
 * factory, either from an existing business-model object or from raw expression values. Edits stay
 * in this object's fields until commitChanges, which asks the factory to create a business-model
 * object on the first commit and to update that same object on later ones. For time-based items,
 * setTimeFunction, setMeasureExpression and setBasePeriod set the state that
 * getExpressionAreaString merges into a readable expression built from a TimeFunctions template.
 */
package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;
import com.ralnoro.expressions.visuals.FunctionTreeInterface;
import com.ralnoro.expressions.visuals.OperationListInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.util.Strings;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This base class supports the CalculatedItemV2Interface, including the methods which
 * support the use of time-based functions.
 */
public abstract class BaseCalculatedItemAdapter implements CalculatedItemV2Interface {
	/**
	 * Most methods call through this without a null check; only commitChanges and the
	 * max-observation accessors allow it to be null.
	 */
	protected CalculatedObjectFactoryInterface objectFactory;
	protected Object businessModelObject;
	protected String id;
	protected String label;
	protected String description;
	protected int expressionType;
	protected String expression;
	protected String format;
	protected String function;
	/**
	 * When set through setMeasureExpression, this is either null or a DataItem;
	 * getExpressionAreaString casts it to DataItem.
	 */
	protected Object measureExpression;
	protected String basePeriod;
    /**
     * Set to true by setTimeFunction but never reset; isTimeBasedItem() does not read it and works
     * the answer out from the function field instead.
     */
    protected boolean isTimeBasedItem;
    protected ExpressionInterface timeExpressionMeasure;
    /**
     * Set by setBasePeriod and never cleared in this class, so once an item has a base period,
     * getExpressionAreaString keeps using the cumulative base-period template.
     */
    private boolean cumulativeTimeFunction;
    /**
     * Created on first use in setTimeFunction with the locale current at that moment; a later
     * setLocale does not rebuild it.
     */
    private TimeFunctions timeFunction;
    private Locale locale;

    public static final String RB_KEY = "BaseCalculatedItemAdapter.";

	/**
	 * When a business object is given, the factory copies its values into this item's fields right
	 * away, so the item starts as an image of that object.
	 */
	public BaseCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, Object businessObject) {
		this.objectFactory=factory;
		this.businessModelObject=businessObject;
		if (this.businessModelObject!=null)
		{
			this.objectFactory.updateCalculatedItemFromBusinessModelObject(this,this.businessModelObject);			
		}
		
	}
	public BaseCalculatedItemAdapter(CalculatedObjectFactoryInterface factory) {
		this(factory,null);
	}
	
	public BaseCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, String id, String label, String description,
			int expressionType, String expression) {
		this(factory, (Object)null);
		// Runs after the business-object path with null, so every field set here comes from the
		// passed values through the factory.
		factory.updateCalculatedItemFromExprValues(this, id, label, description, expressionType, expression);
	}
    
	public BaseCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, String id, String label, String description,
			int expressionType, String expression, String format) {
		this(factory, id, label, description, expressionType, expression);
		this.setFormat(format);
	}
	
    public BaseCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, ExpressionInterface expr) {
        this(factory, (Object)null);
        // A null expression gives type 0 and empty text; the item is always labelled "Temp", with
        // no id and no format.
        int expressionType = 0;
        String expression = "";
        if (expr != null) {
            expressionType = expr.getExpressionType();
            expression = factory.getExpressionUtilText(expr);           
        }
        
        factory.updateCalculatedItemFromExprValues(this, null, "Temp", "", expressionType, expression);
        this.setFormat(null);
    }
    
    public void setLocale(Locale locale) {
    	this.locale=locale;
    }
    public Locale getLocale() {
    	// Caches the default locale on the first call, so changing the JVM default later does not
    	// affect this item.
    	if (this.locale==null)
    		this.locale=Locale.getDefault();
    	return this.locale;
    }

	public Map getLevelNameMap(boolean includeHierarchyName) {
		return this.objectFactory.getLevelNameMap(includeHierarchyName);
	}
	public Map getMeasureNameMap() {
		return this.objectFactory.getMeasureNameMap();
	}
	public String[] getLevelNames(boolean includeHierarchyName) {
		return this.objectFactory.getLevelNames(includeHierarchyName);
	}
	public String[] getMeasureNames() {
		return this.objectFactory.getMeasureNames();
	}
	public String[] getMemberNames(String levelName) {
		return this.objectFactory.getMemberNames(levelName);
	}
	
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id=id;
	}
	public String getName() {
		return this.label;
	}
	public void setName(String name) {
		this.label=name;
	}
	public String getLabel() {
		return this.label;
	}
	public void setLabel(String label) {
		this.label=label;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description=description;
	}
	public String getExpression() {
		return this.expression;
	}
	public void setExpression(String expression) {
		this.expression=expression;
	}
	public boolean getLevelHasMembers() {
		return this.objectFactory.getLevelHasMembers();
	}
	public int getExpressionType() {
		return this.expressionType;
	}
	public void setExpressionType(int expressionType) {
		this.expressionType=expressionType;
	}
    
    public String getTimeFunction() {
    	return this.function;
    }
    
    public void setTimeFunction(String function) {
    	// Any non-empty function other than the localized "none" text marks the item as time
    	// based; the stored value is whatever TimeFunctions.getTimeFunction returns for the input.
    	String noneFunction = RB.getStringResource("TimeFunctions.", "TimeFunction_None.txt", this.getLocale());
		if (function != null &&
				function.length() > 0 &&
				!function.equals(noneFunction)) {
			this.isTimeBasedItem = true;
		}
		if (this.timeFunction==null)
			this.timeFunction = new TimeFunctions(this.getLocale());
		this.function = this.timeFunction.getTimeFunction(function);
    }

	public boolean isTimeBasedItem() {
        String noneFunction = RB.getStringResource("TimeFunctions.", "TimeFunction_None.txt", this.getLocale());
        // Checks the stored function rather than the flag: null, empty, the localized "none" text
        // (ignoring case) or the literal "NONE" all count as not time based.
        if (this.function!=null
              && this.function.length()>0
              && !this.function.equalsIgnoreCase(noneFunction)
              && !this.function.equals("NONE")) {
            return true;
        }
        return false;
	}
	
	public Object getMeasureExpression() {
		return this.measureExpression; 
	}
  
	/**
	 * A String is reduced to the measure label inside its last parentheses and matched against the
	 * factory's data items by label. When several items match, the last one wins because the loop
	 * does not stop early. Any other type, including null, leaves the current value unchanged.
	 */
	public void setMeasureExpression(Object measureExpression) {
	       // Replace the DataItem for the item label.
       if (measureExpression instanceof String)
       {
    	   String exp = (String) measureExpression;
           // Clearing first means an unmatched string leaves no measure instead of the previous
           // one.
           this.measureExpression = null;
           String measureName = findMeasureLabel2(exp);
           if(measureName != null)
           {
	           List dataItems = this.objectFactory.getDataItems(true);
	           for(Iterator iterator = dataItems.iterator(); iterator.hasNext(); )
	           {
	        	  DataItem dataItem = (DataItem)iterator.next();
	              if(dataItem.getLabel().equals(measureName))
	              {
	            	  this.measureExpression = dataItem;
	              }
	           }
           }

       }
       else if(measureExpression instanceof DataItem )
       {
           this.measureExpression = measureExpression;
       }
	}
    
    // Looks for a known measure label enclosed in parentheses within the expression.
    private String findMeasureLabel2(String exp) {
        String measureName = null;
        StringBuffer tempStrBuffer = new StringBuffer(exp);
        boolean found = false;
        while(!found) {
	        // Reversing turns the position of the last '(' into its distance from the end. For
	        // "SUM(Sales)" (length 10) the reversed index is 6, so the candidate starts at 10 - 6
	        // = 4 and ends at the last ')' (9), which gives "Sales".
	        int index = tempStrBuffer.reverse().toString().indexOf('(', 0);
	        if (index < 0) break;
	    int endIndex = exp.lastIndexOf(')');
	    // Stops when the last ')' comes before the last '(', so no valid enclosed text remains.
	    if (endIndex < exp.length() - index) break;
	    String measureInExpression = exp.substring(exp.length() - index, endIndex);
	
	        Map measureMap = this.objectFactory.getMeasureNameMap();
	        Set es = measureMap.entrySet();
	        Iterator iter = es.iterator();
	        while ( iter.hasNext() ) {
	           Map.Entry me = (Map.Entry) iter.next();
	           String label = (String)me.getKey();
	           if (measureInExpression.equals(label)){
	               measureName = label;
	               found = true;
	               break;
	           }
	        }
	        if (!found) {
	        	// On a miss, peels one layer off by keeping the text between the first '(' and the
	        	// last ')'. For "A(B(C))" the first candidate is "C)", then "B(C)" is searched
	        	// again and gives "C". A string with no parentheses left ends the loop and returns
	        	// null.
	        	exp=exp.substring(exp.indexOf('(') + 1, endIndex);
	        	tempStrBuffer = new StringBuffer(exp);
	        }
        }
        return measureName;
    }
    
    public String getBasePeriod() {
    	return this.basePeriod;
    }
	
    public void setBasePeriod(String basePeriod) {
    	this.basePeriod = basePeriod;
        // Only a non-empty period switches the item to the cumulative function; null or empty
        // stores the period but keeps the previous function and flag.
        if (basePeriod != null &&
        		basePeriod.length() > 0) {
            this.cumulativeTimeFunction = true;
            this.function = "CUMULATIVE";
        }
    }
    
    public String getExpressionAreaString() {
        String expressionAreaString = "";
        String tempFunction = this.function;
        // The cumulative flag overrides the stored function, which setBasePeriod already set to
        // "CUMULATIVE".
        if(this.cumulativeTimeFunction)
        {
        	tempFunction= "CUMULATIVE_BASE_PERIOD";
        }
        // Requires a prior setTimeFunction so that timeFunction exists, and a DataItem in
        // measureExpression for the cast below. The locale field is read directly; setTimeFunction
        // has already filled it by calling getLocale.
        expressionAreaString = this.timeFunction.getTimeExpression(tempFunction);
        String defaultMeasure = RB.getStringResource("BaseCalculatedObjectFactory.", "selectedMeasure.txt", locale);
        String defaultBasePeriod = RB.getStringResource("BaseCalculatedObjectFactory.", "selectedPeriod.txt", locale);
        // Swaps the localized selected-measure placeholder for the measure's label; the
        // base-period placeholder is replaced only when a period is set.
        expressionAreaString = Strings.replace(expressionAreaString, 0, -1, defaultMeasure, ((DataItem)this.measureExpression).getLabel());          
        if (this.basePeriod != null &&
        		this.basePeriod.length() > 0) {
        	expressionAreaString = Strings.replace(expressionAreaString, 0, -1, defaultBasePeriod, this.basePeriod);
        }
        return expressionAreaString;    
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("IntraModelID: ");
        buffer.append(this.getId());
        buffer.append(", Name: ");
        // Name and Label print the same value because getName returns the label field.
        buffer.append(this.getName());
        buffer.append(", Label: ");
        buffer.append(this.getLabel());
        buffer.append(", Description: ");
        buffer.append(this.getDescription());
        buffer.append(", Expression: ");
        buffer.append(this.getExpression());
        buffer.append(", Type: ");
        buffer.append(Integer.toString( this.getExpressionType()));
        buffer.append(", Format: ");
        buffer.append(this.getFormat());
        return buffer.toString();
    }
    
	public boolean commitChanges() {
		if (objectFactory==null) return false;
		boolean ok=false;
		// The first commit creates the business object and keeps it, so every later commit updates
		// that object instead of creating another; creation counts as success when the factory
		// returns non-null.
		if (this.businessModelObject==null)
		{
			this.businessModelObject = this.objectFactory.newBusinessModelCalculatedItemObject(this);
			ok = (this.businessModelObject!=null);
		} else {
			ok = this.objectFactory.updateBusinessModelObjectFromCalculatedItem(this.businessModelObject, this);
		}
		return ok;
	}
	/**
	 * Resolved once when the class loads, with no locale argument.
	 */
	public static String ERROR_INVALIDEXPR = RB.getStringResource(BaseCalculatedItemAdapter.RB_KEY,"ErrorMessage.InvalidExpr.txt");

	
	public Object getBusinessModelObject() {
		return this.businessModelObject;
	}
	
	public DataSourceTreeInterface getDataSourceTree() {
		// An expression type of -3 selects the factory's physical tree; every other type gets its
		// default tree.
		if (this.expressionType==-3)
			return this.objectFactory.getPhysicalDataSourceTree();
		else
			return this.objectFactory.getDataSourceTree();
	}
	
	public DataSourceTreeInterface getPhysicalDataSourceTree() {
		return this.objectFactory.getPhysicalDataSourceTree();
	}
	public DataSourceTreeInterface getBusinessDataSourceTree() {
		return this.objectFactory.getBusinessDataSourceTree();
	}

	public DataSourceTreeInterface getPromptDataSourceTree() {
		return this.objectFactory.getPromptDataSourceTree();
	}

	public FunctionTreeInterface getFunctionListTree() {
		return this.objectFactory.getFunctionListTree();
	}

	public OperationListInterface getOperationList() {
		return this.objectFactory.getOperationList();
	}

	public String[] getValidExpressionTypeNames() {
		return this.objectFactory.getExpressionTypeNames();
	}

	public int[] getValidExpressionTypeValues() {
		return this.objectFactory.getExpressionTypeValues();
	}
	
	public int convertToCalcItemType(int expressionType, boolean isCalculatedDataItem) {
		return _convertToCalcItemType(expressionType, isCalculatedDataItem);
	}
	public  int convertToExpressionType(int calculatedItemType, boolean isCalculatedDataItem) {
		return _convertToExpressionType(calculatedItemType, isCalculatedDataItem);
	}
	private static int _convertToCalcItemType(int expressionType, boolean isCalculatedDataItem) {
		return BaseCalculatedObjectFactory.convertToCalcItemType(expressionType, isCalculatedDataItem);
	}
	public static String getExpressionTypeLabel(int expressionType, boolean isCalculatedDataItem) {
		return BaseCalculatedObjectFactory.getExpressionTypeLabel(expressionType, isCalculatedDataItem);
	}
	private static int _convertToExpressionType(int calculatedItemType, boolean isCalculatedDataItem) {
		return BaseCalculatedObjectFactory.convertToExpressionType(calculatedItemType, isCalculatedDataItem);
	}
	
	
	public String getFormat() {
		return this.format;
	}
	
	public void setFormat(String format) {
		this.format=format;
	}

	/**
	 * Used by validate() with no argument; it defaults to true, so calculations are checked unless
	 * this is turned off.
	 */
	protected boolean validateCalculationEnabled = true;
	
	public void setValidateCalculationEnabled(boolean enable) {
		this.validateCalculationEnabled=enable;
	}
	public boolean isValidateCalculationEnabled() {
		return this.validateCalculationEnabled;
	}
	public boolean validate() {
		boolean itemValid = this.objectFactory.validateCalculatedItem(this, this.validateCalculationEnabled);
		return itemValid;
	}
	public boolean validate(boolean includeCalculation) {
		boolean itemValid = this.objectFactory.validateCalculatedItem(this, includeCalculation);
		return itemValid;
	}
	public boolean validateCalculation() {
		boolean itemValid = this.objectFactory.validateItemCalculation(this);
		return itemValid;
	}
	
	public String getLastInvalidCalculatedItemMessage() {
		return this.objectFactory.getLastInvalidCalculatedItemMessage();		
	}
	
	public Exception getLastInvalidExpressionException() {
		return this.objectFactory.getLastInvalidExpressionException();
	}
	public int getMaxOutputObservations() {
		// Without a factory, reports DEFAULT_GOVERNING_LIMIT; the setter below then ignores the
		// value.
		if (this.objectFactory!=null)
			return this.objectFactory.getMaxOutputObservations();	
		else
			return BaseCalculatedObjectFactory.DEFAULT_GOVERNING_LIMIT;
	}
	public void setMaxOutputObservations(int max) {
		if (this.objectFactory!=null)
			this.objectFactory.setMaxOutputObservations(max);
	}

}
