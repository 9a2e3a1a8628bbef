package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.rpf.expr.SerializationException;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;

/**
 * OLAP rule used in defining exception highlighting rules 
 *
 */
public class ExceptionHighlightingOLAPRule extends ExceptionHighlightingRule implements ExceptionHighlightingOLAPRuleInterface 
{

    protected String applyToSelectedIndex;
    
    protected String[] selectedLevels;    

    /**
     * Gets the expression implemented by a rule, as a string. The string encapsulates
     * the measure, condition, and value(s).
     * @return The expression encapsulated by this rule.
     */    
    public String getExpression()
    {
    	// Stays null if expression serialization fails, because the exception is only logged.
    	String expression = null;
    	
    	// populate the selected levels, if any
    	ArrayList expLevels = null;
    	// A null level array passes null levels to the expression builder; an empty array passes
    	// an empty list.
    	if(this.selectedLevels != null)
    	{
    		expLevels = new ArrayList();
    		for(int i = 0; i < selectedLevels.length; i++)
    			expLevels.add(selectedLevels[i]);
    	}
    
		// Throws NullPointerException if the condition was never set, since equals is called on
		// it.
		if (this.getCondition().equals("between"))
		{
			// populate the measure, if any
			String expMeasure = new StringBuffer().append("$").append(this.getMeasure()).toString();
			
			// populate the values, if any
			String expMin = this.getMinValue();
			// Measure and non-user-defined bounds get a "$" prefix, while user-entered numbers
			// stay literal; for example, measure Sales with min Target gives "$Sales" and
			// "$Target".
			String expMax = this.getMaxValue();
			       		
			// if the value is defined by the user, then don't add the $
			if (!this.isMinValueUserDefined())
				expMin = new StringBuffer().append("$").append(expMin).toString();
			if (!this.isMaxValueUserDefined())
				expMax = new StringBuffer().append("$").append(expMax).toString();
			try 
			{
		 		// build expression
				expression = ExpressionUtil.betweenExpression(expMeasure, expMin, expMax, expLevels).getExpressionString();  		
			} 
			catch (SerializationException e) 
			{
				LoggerRepository.getLogger(this.getClass().getName(),
						null).error(e.getMessage(), e);
			}
		}
		else
		{
			// populate the measure, if any
			String expMeasure = new StringBuffer().append("$").append(this.getMeasure()).toString();
			
			// populate the value, if any
			String expValue = this.getValue();
			       		
			// if the value is defined by the user, then don't add the $
			if (!this.isValueUserDefined())
				expValue = new StringBuffer().append("$").append(expValue).toString();
			// The missing test compares against no value, so any prefixed or user value is
			// replaced by an empty string.
			if(this.getCondition().equals("==missing"))
				expValue = "";
			try 
			{
		 		// build expression
				expression = ExpressionUtil.simpleExpression(expMeasure, this.getCondition(),
					expValue, expLevels).getExpressionString();  		
			} 
			catch (SerializationException e) 
			{
				LoggerRepository.getLogger(this.getClass().getName(),
						null).error(e.getMessage(), e);
			}    		
		}

		// Callers must handle null, which comes back when building the expression threw
		// SerializationException.
		return expression;
    }	
    
    /**
     * Gets the name of the hierarchy selection that the rule applies to.
     * @return The name of the hierarchy selection.
     */
	public String getApplyToSelectedIndex() 
	{
		// Kept as a name string, not a numeric index, despite the field name.
		return applyToSelectedIndex;
	}	

	/**
	 * Sets the name of the hierarchy selection that the rule applies to.
	 * @param applyToSelectedIndex The name of the hierarchy selection.
	 */
	public void setApplyToSelectedIndex(String applyToSelectedIndex) 
	{
		// Stored as given; a blank value is documented as applying to all hierarchy selections.
		this.applyToSelectedIndex = applyToSelectedIndex;
	}

	/**
	 * Gets the levels that the rule is applied to.
	 * @return The levels that the rule is applied to.
	 */
	public String[] getSelectedLevels() 
	{
		// Returns the stored array itself, so changes made by the caller affect this rule.
		return selectedLevels;
	}

	/**
	 * Sets the levels that the rule is applied to.
	 * @param selectedLevels The levels that the rule is applied to.
	 */
	public void setSelectedLevels(String[] selectedLevels) 
	{
		// The array is kept by reference, not copied; later edits to it change the levels used by
		// getExpression.
		this.selectedLevels = selectedLevels;
	}	
		    
}
