package com.ralnoro.dataselectors.filters;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.text.Message;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;

import java.rmi.RemoteException;
import java.sql.Date;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

/**
 * Formats a FilterValueInterface for an edit field.
 */
public class FilterValueFormatter extends Format {

  /**
   *  Method to get a format instance
   */
  public static FilterValueFormatter getInstance() {
    return getInstance(Locale.getDefault());
  }
  
  /**
   *  Method to get a format instance
   */
  public static FilterValueFormatter getInstance(Locale inLocale) {
    return getInstance(inLocale, false);
  }
  
  /**
   *  Method to get a format instance
   */
  public static FilterValueFormatter getInstance(Locale inLocale, boolean showUnformattedValues) {
    // the text to use when the data of the value is null:
    String nullText = RB.getStringResource(DefaultFilterValue.RB_KEY, "ValueText.ForNullValueObject.format.txt", inLocale); 
    // the format to use when formatted value != unformattedValue, but both are non-null strings.
    String valuesDiffer = RB.getStringResource(DefaultFilterValue.RB_KEY, "ValueText.ValuesDiffer.format.txt", inLocale); 
    // format text if only the unformatted value is available:
    String unformatted = RB.getStringResource(DefaultFilterValue.RB_KEY, "ValueText.OnlyUnformattedValue.format.txt", inLocale); 
    // format text if only the formatted value is available:
    String formatted = RB.getStringResource(DefaultFilterValue.RB_KEY, "ValueText.OnlyFormattedValue.format.txt", inLocale); 
    // format text if both values are available but are the same:
    String same = RB.getStringResource(DefaultFilterValue.RB_KEY, "ValueText.ValuesSame.format.txt", inLocale);
    // format text for prompt values; shows only the prompt value.
    String promptFormat = "{2}";

    // The prompt format defaults to "{2}", so only the prompt value is shown, without its label or
    // description.
    FilterValueFormatter formatter = new FilterValueFormatter(nullText, valuesDiffer, unformatted, formatted, same, promptFormat, inLocale);
    formatter.setShowUnformattedValues(showUnformattedValues);
    return formatter;
  }
  
  /** Private ctor to force instances to be created only using getInstance(). */
  private FilterValueFormatter(String nullText, String valuesDiffer, String unformatted, String formatted, String same, String promptFormat, Locale locale){
    valueTextForNULL = nullText;
    unformattedValuesShownFormatString = valuesDiffer;
    valueTextOnlyUnformattedValue = unformatted;
    valueTextOnlyFormattedValue = formatted;
    valueTextValuesSame = same;
    promptFormatString = promptFormat;
    this.locale = locale;
  }
  
  /**
   * set whether or not to show the unformatted values of simple filter
   * values in addition to the formatted values.  Setting this to true
   * results in a combination of both formatted values and unformatted values
   * if they exist, but if only one or the other exist, always shows the the
   * one that exists.
   */
  public void setShowUnformattedValues(boolean showUnformattedValues){
    this.showUnformattedValues = showUnformattedValues;
  }
  
  /**
   * Sets the text to be used when the data of the FilterValueInterface is null.
   */
  public void setNullValueText(String nullValueText){
    valueTextForNULL = nullValueText;
  }
  
  /**
   * Returns the text to be used when the data of the FilterValueInterface is null.
   */
  public String getNullValueText(){
    return valueTextForNULL;
  }
  
  /**
   * Sets the format string to be used to display the prompt, with {0} the prompt label, {1} the prompt description and {2} the prompt value.
   */
  public void setPromptFormatString(String promptFormatString){
    this.promptFormatString = promptFormatString;
  }
  
  /**
   * Returns the format string to be used to display the prompt value.
   */
  public String getPromptFormatString(){
    return promptFormatString;
  }
  
  /**
   * Sets the format string to be used to display both unformatted and formatted values when unformatted and formatted values are different.
   */
  public void setUnformattedValueFormatString(String unformattedValuesShownFormatString){
    this.unformattedValuesShownFormatString = unformattedValuesShownFormatString;
  }
  
  /**
   * Returns the format used to display both unformatted and formatted values when unformatted and formatted values are different.
   */
  public String getUnformattedValueFormatString(){
    return unformattedValuesShownFormatString;
  }
  
  /**
   * Returns true if both unformatted and formatted values are displayed if both values are available, unformatted and formatted are different, and neither is a null value.
   */
  public boolean isUnformattedValuesShown(){
    return showUnformattedValues;
  }
  
  /**
   * Sets the business query to be used.
   */
  public void setBusinessQuery(BusinessQuery businessQuery){
    this.businessQuery = businessQuery;
  }
  
  /**
   * Formats a FilterValueInterface for an edit field.
   */
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos){
    if (obj instanceof FilterValueInterface) {
      FilterValueInterface value = (FilterValueInterface) obj; 
      // use this value
      if (value.getData() == null) {
        toAppendTo.append(getNullValueText());
        return toAppendTo;
      }
      String formatted = value.getFormattedValue();
      Object unformatted = value.getUnformattedValue();
      int itemType = value.getDataType();

      // Prompt values are shown through the prompt format string for both slots, so the "same" or
      // "differ" choice treats them as equal strings.
      if (unformatted instanceof Prompt) {
        String promptValues = getPromptDescription((Prompt) unformatted, businessQuery, getPromptFormatString(), locale);
        formatted = promptValues;
        unformatted = promptValues;
      }
      else if ((formatted != null ) && ((itemType == 4) || (itemType == 5) || (itemType == 6))) {
        unformatted = formatted;
      }
      // Message arguments: {0} is the formatted text and {1} is the unformatted value as a string,
      // for example {"1,000", "1000"}.
      String values[] = new String[]{formatted, null};
      if (unformatted != null) {
        values[1] = unformatted.toString();
      }
      String msg = "";

      if (showUnformattedValues) {
        if ((formatted == null) && (unformatted != null)) {
          msg = valueTextOnlyUnformattedValue;
        }
        else if ((formatted != null) && (unformatted == null)) {
          msg = valueTextOnlyFormattedValue;
        }
        else if (formatted.equals(unformatted)) {
          msg = valueTextValuesSame;
        }
        else {
          msg = getUnformattedValueFormatString();
        }
      }
      else {
        if ((formatted == null) && (unformatted != null)) {
          msg = valueTextOnlyUnformattedValue;
        }
        else {
          msg = valueTextOnlyFormattedValue;
        }
      }

      String result = MessageFormat.format(msg, values);
      toAppendTo.append(result);
    }

    return toAppendTo;
  }

  /**
   * Unsupported Format method
   */
  public Object parseObject(String source, ParsePosition pos) {
    return null;
  }
  
  private String formatDateTimeValue(int type, Object objectToFormat){
    
    if (objectToFormat == null) return "";
    
    StringBuffer buf = new StringBuffer();
    String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(type);
    SASFormat formatter = StringExpressionUtil.getSASFormat(sasFormatText, locale);
    if (formatter instanceof SASDateTimeFormat) {
        SASDateTimeFormat dateTimeFormatter = (SASDateTimeFormat)formatter;
        // format in GMT, restoring the formatter's own time zone afterwards.
        synchronized (SASDateTimeFormat.class) {
                  TimeZone save = dateTimeFormatter.getTimeZone();
                  try {
                      dateTimeFormatter.setTimeZone(DateAndTimeUtil.GMT_ZONE);
                      buf = dateTimeFormatter.format(objectToFormat, buf, null);
                  }
                  finally {
                      dateTimeFormatter.setTimeZone(save);
                  }
          }
    }
    else {
        buf = formatter.format(objectToFormat, buf, null);
    }
    
    return buf.toString();
  }
  
  /**
   * Message arguments: {0} is the label, {1} the description and {2} the current value; a null
   * format string falls back to "{2}".
   */
  public static String getPromptDescription(Prompt prompt, BusinessQuery businessQuery, String formatString, Locale locale){
    String promptValueString = null;
    String promptLabel = null;
    String promptDescription = null;

    // if business query is specified, find the values of the prompt from the query.
    formatString = (formatString == null) ? "{2}" : formatString;
    // first get the prompt value, if any
    if (businessQuery != null) {
      PromptValuesInterface promptValues = businessQuery.getPromptValues();
      if (promptValues != null) {
        try {
          // Missing or unresolvable prompt values leave the value argument null instead of failing
          // the description.
          if (promptValues.isPromptValueAvailable(prompt.getPromptDefinition())) {
            Object value = promptValues.getPromptValue(prompt.getPromptDefinition());
            DataTypeInterface promptDataType = prompt.getPromptDefinition().getPromptDataType();
            promptValueString = promptDataType.getDisplayString(value, locale);
          }
        }
        catch(PromptValueNotFoundException e) {
        }
      }
    }

    // now get the prompt definition item info
    PromptDefinitionInterface promptDefinition = prompt.getPromptDefinition();
    if (promptDefinition != null) {
      promptLabel = promptDefinition.getPromptLabel(locale);
      promptDescription = promptDefinition.getPromptDescription(locale);
    }

    String promptText = Message.format(formatString, promptLabel, promptDescription, promptValueString);
    return promptText;
  }

  /**
   * Lookup order: the entity attribute from the query, then the descriptor default, then the
   * prompt label. A list becomes comma-separated text, for example "A, B, C".
   */
  protected String getPromptValues(Prompt promptValue){
    String promptValueString = null;
    AttributeDescriptorInterface attrDesc = promptValue.getAttributeDescriptor();
    if (businessQuery != null) {
      EntityInterface entity = businessQuery.getEntity();
      try {
        Object values = entity.getAttribute(attrDesc.getName());
        if (values instanceof List) {
          StringBuffer buf = new StringBuffer();
          Iterator i = ((List) values).iterator();
          boolean hasNext = i.hasNext();
          while (hasNext) {
            Object o = i.next();
            String currValue = "";
            if (o instanceof Date) {
              currValue = formatDateTimeValue(promptValue.getExpressionType(), o);
            }
            else {
              currValue = String.valueOf(o);
            }
            buf.append(currValue);
            hasNext = i.hasNext();
            if (hasNext) {
              buf.append(", ");
            }
          }
          promptValueString = buf.toString();
        }
        else if (values != null) {
          if (values instanceof Date) {
            promptValueString = formatDateTimeValue(promptValue.getExpressionType(), values);
          }
          else {
            promptValueString = String.valueOf(values);
          }
        }
      }
      catch(RemoteException e){
      }
      catch(NoSuchElementException e){
      }
    }
    
    if (promptValueString == null) {
      Object value = attrDesc.getDefault();
      if (value != null) {
        if (value instanceof Date) {
          promptValueString = formatDateTimeValue(promptValue.getExpressionType(), value);
        }
        else {
          promptValueString = String.valueOf(value);
        }
      }
      else {
        promptValueString = promptValue.getLabel();
      }
    }
    
    return promptValueString;
  }

  private boolean showUnformattedValues = false;
  private String unformattedValuesShownFormatString;
  private String valueTextOnlyUnformattedValue;
  private String valueTextOnlyFormattedValue;
  private String valueTextValuesSame;
  private String valueTextForNULL;
  private BusinessQuery businessQuery;
  /**
   * The locale this formatter was created for.
   */
  private Locale locale;
  private String promptFormatString;
}
