package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.datatypes.DoubleType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handler for remote scripting calls from Exception Highlighting.
 *
 *
 */
public class ExceptionHighlightingRemoteScriptingHandler 
{
  //handle for adapter to do server side updates
  protected ExceptionHighlightingSelectorInterface adapter = null;

  //remote scripting values
  protected String remoteAction;
  /**
   * These remote fields are filled by setters from the client request before process is called.
   */
  protected String remoteRuleId;
  protected String remoteMeasure;
  protected String remoteMeasureText;
  protected String remoteCondition;
  protected String remoteConditionText;
  protected String remoteValue;
  protected String remoteValueText;
  protected String remoteMinValue;
  protected String remoteMinValueText;
  protected String remoteMaxValue;
  protected String remoteMaxValueText;
  protected String [] remoteSelectedLevels;
  protected String remoteOutlineColor;
  protected String remoteFillColor;

  //text formatting
  protected String remoteFontColor;
  protected String remoteFont;
  protected String remoteFontSize;
  protected String remoteBold;
  protected String remoteItalic;
  protected String remoteUnderline;

  //image and text formatting
  protected String remoteAddImageText;
  protected String remoteAddImageTextSelectedIndex;
  protected String remoteImageTextPosition;
  protected String remoteImage;
  protected String remoteText;
  protected String remoteTextFontColor;
  protected String remoteTextFont;
  protected String remoteTextFontSize;
  protected String remoteTextBold;
  protected String remoteTextItalic;
  protected String remoteTextUnderline;

  //hierarchy selection the OLAP rule applies to
  protected String remoteApplyToSelectedIndex;

  /**
   * Creates a new handler object
   *
   * @param adapter a reference to the adapter implementing exception highlighting
   */
  public ExceptionHighlightingRemoteScriptingHandler(ExceptionHighlightingSelectorInterface adapter)
  {
    this.adapter = adapter;
  }

  /**
   * Returns a new rule object for use. If the object is for an OLAP data selector, an instance of 
   * ExceptionHighlightingOLAPRule is returned. Otherwise, 
   * a new ExceptionHighlightingRule object is returned.
   * @return A new rule object for use by the data selector.
   */  
  protected ExceptionHighlightingRuleInterface getNewRule() 
  {
	  // Whether a rule is OLAP is decided by the adapter, and setupRule later casts on the same
	  // test, so the two must agree.
	  ExceptionHighlightingRuleInterface rule = null;
	  if(adapter.isOLAP())
		  rule = new ExceptionHighlightingOLAPRule();
	  else
		  rule = new ExceptionHighlightingRule();
	  return rule;
  }
    
  /**
   * Dispatches on the remote action; unknown actions do nothing but still echo the action back. A
   * null action throws NullPointerException.
   */
  public Map process() 
  {

    //Map to hold event info
    Map eventInfo = new HashMap();

    String remoteAction = this.getRemoteAction(); 

	//Case: A rule is being added
	if (remoteAction.equalsIgnoreCase("ADDRULE"))
	{		
		//Create a new rule on the server
		ExceptionHighlightingRuleInterface rule = getNewRule();
		
		// The rule id is the current time in milliseconds, so two rules added within the same
		// millisecond get the same id.
		String id = ""+System.currentTimeMillis();
		rule.setId(id);  
		
		//Setup the rule
		setupRule(rule);

		//Add rule to server side
		adapter.addRule(rule);

		//Provide rule to map
		eventInfo.put("remoteRule", rule);
	} // END ADDRULE
	else if (remoteAction.equalsIgnoreCase("DELETERULE"))
    {
		//Delete the rule on the server
		adapter.removeRule(getRemoteRuleId());  
    } // END DELETERULE
    else if (remoteAction.equalsIgnoreCase("UPDATERULE"))
    {
		//Update the rule on the server
		ExceptionHighlightingRuleInterface rule = (ExceptionHighlightingRuleInterface) adapter.getRules().get(getRemoteRuleId());
		// Looks the rule up by id in the adapter's rule map; an unknown id yields null and
		// setupRule then throws NullPointerException.
		setupRule(rule);

		//Provide rule to map
		eventInfo.put("remoteRule", rule);
    }// END UPDATERULE
    else if (remoteAction.equalsIgnoreCase("LOADRULE"))
    {
    	//load the rule 
		ExceptionHighlightingRuleInterface rule = (ExceptionHighlightingRuleInterface) adapter.getRules().get(getRemoteRuleId());

		//Provide rule to map
		eventInfo.put("remoteRule", rule);
    } // END LOADRULE

    //Add other elements to map to help
    //Caller process accordingly
    eventInfo.put("remoteAction",remoteAction );

    // The map always holds "remoteAction", and holds "remoteRule" for add, update and load; for
    // load it may be null.
    return eventInfo;
  }

  /**
   * Setup the rule based up on rule details
   * @param rule the rule to set up
   */
  private void setupRule(ExceptionHighlightingRuleInterface rule)
  {
		//Setup the rule
		rule.setMeasure(this.getRemoteMeasure());
		// The condition must be non-null because it is compared with equals just below.
		rule.setCondition(this.getRemoteCondition());		

		//If condition is between
		if (this.getRemoteCondition().equals("between"))
		{		
			//Set value based on type 
			rule.setValue("");
			
			//Set minValue and labels
			String minLabel = null; //label to display to user
			// Labels are built in the user's locale, while stored user values are normalized to
			// English.
			String maxLabel = null; //label to display to user	
		
			// This raw value is overwritten below when the user typed the bound.
			rule.setMinValue(this.getRemoteMinValue());
		
			//Case: user entered value
			if ("".equals(this.getRemoteMinValueText()))
			{
				// Empty display text marks a user-typed value, which is stored in English format
				// so the expression parses independently of locale.
				String englishLocaleValue  = convertLocaleValue(this.getRemoteMinValue(), adapter.getLocale(), Locale.ENGLISH);
				rule.setMinValue(englishLocaleValue);
				rule.setMinValueUserDefined(true);
				// Converting to the same locale reformats the number for display, for example
				// "1.234,5" stays in German format.
				minLabel = convertLocaleValue(this.getRemoteMinValue(), adapter.getLocale(), adapter.getLocale());
			}
			else
			{
				// A picked value keeps its raw form and will get a "$" prefix when the expression
				// is built.
				rule.setMinValueUserDefined(false);
				minLabel = this.getRemoteMinValueText();
			}

			//Set maxValue and labels
			rule.setMaxValue(this.getRemoteMaxValue());
		
			//Case: user entered value
			if ("".equals(this.getRemoteMaxValueText()))
			{
				// Same handling as the minimum bound: empty display text means a user-typed value
				// stored in English format.
				String englishLocaleValue  = convertLocaleValue(this.getRemoteMaxValue(), adapter.getLocale(), Locale.ENGLISH);
				rule.setMaxValue(englishLocaleValue);
				rule.setMaxValueUserDefined(true);
				// Label uses the adapter locale so the user sees the number as entered.
				maxLabel = convertLocaleValue(this.getRemoteMaxValue(), adapter.getLocale(), adapter.getLocale());
			}
			else
			{
				rule.setMaxValueUserDefined(false);
				// A picked maximum is shown by its supplied display text.
				maxLabel = this.getRemoteMaxValueText();
			}		
		
			//Setup label 
			rule.setLabel(getRemoteMeasureText() + " " + getRemoteConditionText() + " " + minLabel + " - " + maxLabel);

		}  //END between
		else
		{

			//minValue and maxValue must be blank
			rule.setMinValue("");
			// Between bounds are cleared so a rule switched away from between keeps no stale
			// bounds.
			rule.setMaxValue("");
			rule.setValue(this.getRemoteValue());

			//Case: user entered value
			if ("".equals(this.getRemoteValueText()))
			{
				// A user-typed single value is normalized to English format for the expression.
				String englishLocaleValue  = convertLocaleValue(this.getRemoteValue(), adapter.getLocale(), Locale.ENGLISH);
				rule.setValue(englishLocaleValue);
				rule.setValueUserDefined(true);
				// For example, measure text "Sales", condition text "greater than" and value 100
				// give the label "Sales greater than 100".
				String labelValue = convertLocaleValue(this.getRemoteValue(), adapter.getLocale(), adapter.getLocale());
				rule.setLabel(getRemoteMeasureText() + " " + getRemoteConditionText() + " " + labelValue);
			}
			else
			{
				// A picked value is shown by its display text rather than its raw value.
				rule.setValueUserDefined(false);
				rule.setLabel(getRemoteMeasureText() + " " + getRemoteConditionText() + " " + getRemoteValueText());
			}
			
		}

		//Type specific setup
		if(adapter.isOLAP())
		{
			// This cast relies on getNewRule having created an OLAP rule whenever the adapter is
			// OLAP.
			ExceptionHighlightingOLAPRuleInterface oRule = (ExceptionHighlightingOLAPRuleInterface)rule;
			oRule.setApplyToSelectedIndex(this.getRemoteApplyToSelectedIndex());
			// The levels array is shared with this handler, not copied.
			oRule.setSelectedLevels(this.getRemoteSelectedLevels());
		}

		// Styling values are copied unvalidated as strings.
		rule.setOutlineColor(this.getRemoteOutlineColor()); 
		rule.setFillColor(this.getRemoteFillColor());

		rule.setFontColor(this.getRemoteFontColor());
		rule.setFont(this.getRemoteFont());
		rule.setFontSize(this.getRemoteFontSize());
		// The Boolean string constructor yields true only for "true", ignoring case; null or any
		// other text gives false.
		rule.setBold(new Boolean(this.getRemoteBold()));
		rule.setItalic(new Boolean(this.getRemoteItalic()));
		rule.setUnderline(new Boolean(this.getRemoteUnderline()));

		//Initialize addImage addText
		rule.setAddImage(false);
		// Both flags are reset first so an update can switch between image and text without
		// leaving both set.
		rule.setAddText(false);
		
		//AddImageText
		if (( new Boolean(this.getRemoteAddImageText()) ).booleanValue())
		{
			// Index "0" selects text and any other index selects image; a null index throws
			// NullPointerException when the flag is true.
			if (this.getRemoteAddImageTextSelectedIndex().equals("0")) //TEXT is selected
				rule.setAddText(true);
			else
				rule.setAddImage(true);
		}

		// Position, image and text are stored even when neither an image nor text is enabled.
		rule.setImageTextPosition(this.getRemoteImageTextPosition());

		// Set the image
		rule.setImage(this.getRemoteImage());
			
		//Set text & text style related properties
		rule.setText(this.getRemoteText());

		//Set text style
		rule.setTextFontColor(this.getRemoteTextFontColor());
		// Text styling is separate from the cell font settings above.
		rule.setTextFont(this.getRemoteTextFont());
		rule.setTextFontSize(this.getRemoteTextFontSize());
		rule.setTextBold(new Boolean(this.getRemoteTextBold()));
		rule.setTextItalic(new Boolean(this.getRemoteTextItalic()));
		rule.setTextUnderline(new Boolean(this.getRemoteTextUnderline()));			
  }
  
  /**
   * Converts a value from one locale to another, using the default
   * SAS double type.
   * @param value The value to convert.
   * @param dataLocale The locale it is in.
   * @param endLocale The locale it is to be converted to.
   * @return The converted value.
   */
  public static String convertLocaleValue(String value, Locale dataLocale, Locale endLocale)
  {
    // Without both locales the value is returned unchanged.
    if(dataLocale == null || endLocale == null)
         return value;
	try
	{
		// This coercion does not throw on bad input; a non-Double result means the value was not
		// numeric, and it is returned as is.
		Object doubleValue = DoubleType.DEFAULT_INSTANCE_TRUNCATE_NO_ERROR.coerceValue(value, dataLocale);
		if(!(doubleValue instanceof Double))
			return value;
		else
			return DoubleType.DEFAULT_INSTANCE_TRUNCATE_NO_ERROR.getDisplayString(doubleValue, endLocale, 0);
	}
	catch(IllegalArgumentException e)
	{
		//If the coercion fails, don't convert anything 
		return value;
	}
  }
  
  // setter and getter
  
  /*
   * Set the remote action such as rule creation, deletion or update
   * @param v Remote action to set
   */
  public void setRemoteAction(String v)
  {
    // Must be set before process, which calls equalsIgnoreCase on it.
    this.remoteAction = v;
  }

  /**
   * Gets the remote action
   * @return The remote action
   */
  public String getRemoteAction()
  {
    return this.remoteAction;
  }

  /**
   * Gets the measure, as a string, for this rule. The measure can be localized.
   * @return The measure.
   */
  public String getRemoteMeasure()
  {
    return remoteMeasure;
  }

  /**
   * Sets the measure, as a string, for this rule. The measure can be localized.
   * @param remoteMeasure The measure to set.
   */
  public void setRemoteMeasure(String remoteMeasure)
  {
    this.remoteMeasure = remoteMeasure;
  }

  /**
   * Gets the condition for this rule.
   * @return The condition.
   */
  public String getRemoteCondition()
  {
    return remoteCondition;
  }

  /**
   * Sets the condition for this rule
   * @param remoteCondition the condition to set
   */
  public void setRemoteCondition(String remoteCondition)
  {
    this.remoteCondition = remoteCondition;
  }

  /**
   * Gets the value encapsulated in this rule.
   * @return The value.
   */
  public String getRemoteValue()
  {
    return this.remoteValue;
  }

  /**
   * Sets the value encapsulated in this rule
   * @param remoteValue The value to set.
   */
  public void setRemoteValue(String remoteValue)
  {
    this.remoteValue = remoteValue;
  }

  /**
   * Gets the ID of the rule.
   * @return The ID of the rule.
   */
  public String getRemoteRuleId()
  {
    return this.remoteRuleId;
  }

  /**
   * Sets the ID of the rule.
   * @param remoteRuleId The ID of the rule.
   */
  public void setRemoteRuleId(String remoteRuleId)
  {
    this.remoteRuleId = remoteRuleId;
  }

  /**
   * Gets the name of the hierarchy selection this rule applies to. Blank means it applies to all selections. This is for OLAP rules.
   * @return The name of the hierarchy selection.
   */
  public String getRemoteApplyToSelectedIndex()
  {
    return this.remoteApplyToSelectedIndex;
  }

  /**
   * Sets the name of the hierarchy selection this rule applies to. Blank means it applies to all selections. This is for OLAP rules.
   * @param remoteApplyToSelectedIndex The name of the hierarchy selection to set.
   */
  public void setRemoteApplyToSelectedIndex(String remoteApplyToSelectedIndex)
  {
    this.remoteApplyToSelectedIndex = remoteApplyToSelectedIndex;
  }

  /**
   * Gets the outline color used for the highlighting.
   * @return The outline color used for the highlighting.
   */
  public String getRemoteOutlineColor() 
  {
	return this.remoteOutlineColor;
  }

  /**
   * Sets the outline color used for the highlighting.
   * @param v The outline color to set.
   */  
  public void setRemoteOutlineColor(String v) 
  {
	this.remoteOutlineColor = v;
  }

  /**
   * Gets the fill color used to for the cell highlighting.
   * @return The fill color used to for the cell highlighting.
   */  
  public String getRemoteFillColor() 
  {
	return this.remoteFillColor;
  }

  /**
   * Sets the fill color used to for the cell highlighting.
   * @param v The fill color to set.
   */    
  public void setRemoteFillColor(String v) 
  {
	this.remoteFillColor = v;
  }

  /**
   * Gets the font color used for the text in the cell.
   * @return The font color used for the text in the cell.
   */  
  public String getRemoteFontColor() 
  {
	return this.remoteFontColor;
  }

  /**
   * Sets the font color used for the text in the cell.
   * @param v The font color to set.
   */  
  public void setRemoteFontColor(String v) 
  {
	this.remoteFontColor = v;
  }

  /**
   * Gets the font used for the text in the cell.
   * @return The font used for the text in the cell.
   */  
  public String getRemoteFont() 
  {
	return this.remoteFont;
  }

  /**
   * Sets the font used for the text in the cell.
   * @param v The font to set.
   */  
  public void setRemoteFont(String v) 
  {
	this.remoteFont = v;
  }

  /**
   * Gets the size of the font used for the text in the cell.
   * @return The font size used for the text in the cell.
   */    
  public String getRemoteFontSize() 
  {
	return this.remoteFontSize;
  }

  /**
   * Sets the size of the font used for the text in the cell.
   * @param v The font size to set.
   */  
  public void setRemoteFontSize(String v) 
  {
	this.remoteFontSize = v;
  }

  /**
   * Gets the value of the "bold" property for the font used for the text in the cell.
   * @return The value of the "bold" property for the font used for the text in the cell.
   */     
  public String getRemoteBold() 
  {
	return this.remoteBold;
  }

  /**
   * Sets the value of the "bold" property for the font used for the text in the cell.
   * @param v The value of the "bold" property to set.
   */  
  public void setRemoteBold(String v) 
  {
	this.remoteBold = v;
  }

  /**
   * Gets the value of the "italic" property for the font used for the text in the cell.
   * @return The value of the "italic" property for the font used for the text in the cell.
   */       
  public String getRemoteItalic() 
  {
	return this.remoteItalic;
  }

  /**
   * Sets the value of the "italic" property for the font used for the text in the cell.
   * @param v The value of the "italic" property to set.
   */  
  public void setRemoteItalic(String v) 
  {
	this.remoteItalic = v;
  }

  /**
   * Gets the value of the "underline" property for the font used for the text in the cell.
   * @return The value of the "underline" property for the font used for the text in the cell.
   */         
  public String getRemoteUnderline() 
  {
	return this.remoteUnderline;
  }

  /**
   * Sets the value of the "underline" property for the font used for the text in the cell.
   * @param v The value of the "underline" property to set.
   */  
  public void setRemoteUnderline(String v) 
  {
	this.remoteUnderline = v;
  }

  /**
   * Gets the label to be displayed for the rule condition. This label can be localized.
   * @return The label for the contion.
   */      
  public String getRemoteConditionText() 
  {
	return this.remoteConditionText;
  }

  /**
   * Sets the label for the rule condition. This label is usually the text equivalent of the condition. This can be localized.
   * @param v The condition label.
   */  
  public void setRemoteConditionText(String v) 
  {
	this.remoteConditionText = v;
  }

  /**
   * Gets the label to be displayed for the measure, if any. This label can be localized.
   * @return The label for the measure. This can be localized.
   */      
  public String getRemoteMeasureText() 
  {
	return this.remoteMeasureText;
  }

  /**
   * Sets the label for the measure.
   * @param v The label for the measure.
   */    
	public void setRemoteMeasureText(String v) {
	this.remoteMeasureText = v;
	}

	/**
	 * Gets the value for the rule, to be displayed. This may be different than
	 * the "actual" rule value if the user provided the value, for example. This value
	 * can be localized. This is applicable to all conditions except "Between".
	 * @return The value for the rule, to be displayed.
	 * {@link #getRemoteMaxValueText()}, {@link #getRemoteMinValueText()}
	 */ 
	public String getRemoteValueText() 
	{
	return this.remoteValueText;
	}

	/**
	 * Sets the value for the rule, to be displayed. This value
	 * can be localized. This is applicable to all conditions except "Between".
	 * @param v The value to set.
	 */	
	public void setRemoteValueText(String v) 
	{
		this.remoteValueText = v;
	}

	/**
	 * Gets the string to represent whether image or text is used in the cell.
	 * @return true if either an image or text is used.
	 */     
	public String getRemoteAddImageText()  
	{
		return this.remoteAddImageText;
	}

	/**
	 * Sets the string to represent whether image or text is used in the cell.
	 * @param v true if either an image or text is used.
	 */    	
	public void setRemoteAddImageText(String v) 
	{
		this.remoteAddImageText = v;
	}

	/**
	 * Gets the selected index for the image and text option.
	 * @return The selected index for the image and text option.
	 */     
	public String getRemoteAddImageTextSelectedIndex() 
	{
		return this.remoteAddImageTextSelectedIndex;
	}

	/**
	 * Sets the selected index for the image and text option.
	 * @param v The selected index to set.
	 */    	
	public void setRemoteAddImageTextSelectedIndex(String v) 
	{
		this.remoteAddImageTextSelectedIndex = v;
	}

	/**
	 * Gets the image to be used in the cell.
	 * @return The image to be used in the cell.
	 * {@link #getRemoteImageTextPosition()}
	 */     
	public String getRemoteImage() 
	{
		return this.remoteImage;
	}

	/**
	 * Sets the image to be used in the cell.
	 * @param v The image to set.
	 */    	
	public void setRemoteImage(String v) 
	{
		this.remoteImage = v;
	}

	/**
	 * Gets the position for the text or image in the cell.
	 * @return The position for the text or image in the cell.
	 */     
	public String getRemoteImageTextPosition() 
	{
		return this.remoteImageTextPosition;
	}

	/**
	 * Sets the position for the text or image in the cell.
	 * @param v The image text position to set.
	 */    	
	public void setRemoteImageTextPosition(String v) 
	{
		this.remoteImageTextPosition = v;
	}

	/**
	 * Gets the text to be used in the cell.
	 * @return The text to be used in the cell.
	 * {@link #getRemoteImageTextPosition()}
	 */     
	public String getRemoteText() 
	{
		return this.remoteText;
	}

	/**
	 * Sets the text to be used in the cell.
	 * @param v The text to set.
	 */    	
	public void setRemoteText(String v) 
	{
		this.remoteText = v;
	}

	/**
	 * Gets the value of the "bold" property for the font to be used for the text in the cell.
	 * @return The value of the "bold" property for the font to be used for the text in the cell.
	 */ 
	public String getRemoteTextBold() 
	{
		return this.remoteTextBold;
	}

	/**
	 * Sets the value of the "bold" property for the font to be used for the text in the cell.
	 * @param v The value of the "bold" property to set.
	 */ 
	public void setRemoteTextBold(String v) 
	{
		this.remoteTextBold = v;
	}

	/**
	 * Gets the font used for the text in the cell.
	 * @return The font used for the text in the cell.
	 */ 
	public String getRemoteTextFont() 
	{
		return this.remoteTextFont;
	}

	/**
	 * Sets the font used for the text in the cell.
	 * @param v The font to set.
	 */ 
	public void setRemoteTextFont(String v) 
	{
		this.remoteTextFont = v;
	}

	/**
	 * Gets the font color used for the text in the cell.
	 * @return The font color used for the text in the cell.
	 */ 
	public String getRemoteTextFontColor() 
	{
		return this.remoteTextFontColor;
	}

	/**
	 * Sets the font color used for the text in the cell.
	 * @param v The font color to set.
	 */ 
	public void setRemoteTextFontColor(String v) 
	{
		this.remoteTextFontColor = v;
	}

	/**
	 * Gets the size of the font used for the text in the cell.
	 * @return The size of the font used for the text in the cell.
	 */ 
	public String getRemoteTextFontSize() 
	{
		return this.remoteTextFontSize;
	}

	/**
	 * Sets the size of the font used for the text in the cell.
	 * @param v The font size to set.
	 */ 
	public void setRemoteTextFontSize(String v) 
	{
		this.remoteTextFontSize = v;
	}

	/**
	 * Gets the value of the "italic" property of the font used for the text in the cell.
	 * @return The value of the "italic" property of the font used for the text in the cell.
	 */ 
	public String getRemoteTextItalic() 
	{
		return this.remoteTextItalic;
	}

	/**
	 * Sets the value of the "italic" property of the font used for the text in the cell.
	 * @param v The value of the "italic" property to set.
	 */ 
	public void setRemoteTextItalic(String v) 
	{
		this.remoteTextItalic = v;
	}

	/**
	 * Gets the value of the "underline" property of the font used for the text in the cell.
	 * @return The value of the "underline" property of the font used for the text in the cell.
	 */ 
	public String getRemoteTextUnderline() 
	{
		return this.remoteTextUnderline;
	}

	/**
	 * Sets the value of the "underline" property of the font used for the text in the cell.
	 * @param v The value of the "underline" property to set.
	 */ 
	public void setRemoteTextUnderline(String v) 
	{
		this.remoteTextUnderline = v;
	}
	
	/**
	 * Sets the list of hierarchy levels that the rule is applied on.
	 * @param selectedLevels The list of hierarchy levels that the rule is applied on.
	 */
	public void setRemoteSelectedLevels(String [] selectedLevels)
	{
		this.remoteSelectedLevels = selectedLevels;
	}
	
	/**
	 * Gets the list of hierarchy levels that the rule is applied on.
	 * @return the list of hierarchy levels that the rule is applied on.
	 */
	public String [] getRemoteSelectedLevels()
	{
		return remoteSelectedLevels;
	}		

	/**
	 * Gets the maximum value for the rule. This is applicable to between conditions.
	 * @return The maximum value for the rule.
	 */
	public String getRemoteMaxValue() 
	{
		return remoteMaxValue;
	}

	/**
	 * Sets the maximum value for the rule. This is applicable to between conditions.
	 * @param remoteMaxValue The maximum value for the rule.
	 */
	public void setRemoteMaxValue(String remoteMaxValue) 
	{
		this.remoteMaxValue = remoteMaxValue;
	}

	/**
	 * Gets the maximum value for the rule, to be displayed. The value may be
	 * different than the display value of "actual" rule maximum value if the user provided
	 * the value, for example. The maximum value for the rule.
	 * This value can be localized. This is applicable to between conditions.
	 * @return The maximum value for the rule, to be displayed.
	 */
	public String getRemoteMaxValueText() 
	{
		return remoteMaxValueText;
	}

	/**
	 * Sets the maximum value for the rule, to be displayed.
	 * @param remoteMaxValueText The maximum value for the rule, to be displayed.
	 */
	public void setRemoteMaxValueText(String remoteMaxValueText) {
		this.remoteMaxValueText = remoteMaxValueText;
	}

	/**
	 * Gets the minimum value for the rule. This is applicable to between conditions.
	 * @return The minimum value for the rule.
	 */
	public String getRemoteMinValue() 
	{
		return remoteMinValue;
	}

	/**
	 * Sets the minimum value for the rule. This is applicable to between conditions.
	 * @param remoteMinValue The minimum value for the rule.
	 */	
	public void setRemoteMinValue(String remoteMinValue) 
	{
		this.remoteMinValue = remoteMinValue;
	}

	/**
	 * Gets the minimum value for the rule, to be displayed. The value may be
	 * different than the display value of "actual" rule minimum value if the user provided
	 * the value, for example. The minimum value for the rule.
	 * This value can be localized. This is applicable to between conditions.
	 * @return The minimum value for the rule, to be displayed.
	 */
	public String getRemoteMinValueText() 
	{
		return remoteMinValueText;
	}

	/**
	 * Sets the minimum value for the rule, to be displayed.
	 * @param remoteMinValueText The minimum value for the rule, to be displayed.
	 */	
	public void setRemoteMinValueText(String remoteMinValueText) 
	{
		this.remoteMinValueText = remoteMinValueText;
	}

}
