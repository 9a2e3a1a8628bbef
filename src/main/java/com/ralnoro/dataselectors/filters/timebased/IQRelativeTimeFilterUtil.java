package com.ralnoro.dataselectors.filters.timebased;

import com.ralnoro.dataselectors.filters.BaseFilterObjectFactory;
import com.ralnoro.dataselectors.filters.DateAndTimeUtil;
import com.ralnoro.dataselectors.filters.DefaultFilterLogicTestNode;
import com.ralnoro.dataselectors.filters.DefaultFilterValue;
import com.ralnoro.dataselectors.filters.FilterConditionInterface;
import com.ralnoro.dataselectors.filters.FilterItemInterface;
import com.ralnoro.dataselectors.filters.FilterItemListInterface;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterValueInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.TimeShiftAlignment;
import com.ralnoro.iquery.metadata.expr.relational.TimeShiftDirection;
import com.ralnoro.iquery.metadata.expr.relational.TimeShiftUnit;
import com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for converting between a Filter and a Relative Time Filter.
 * This is for iQuery data queries.
 */

public class IQRelativeTimeFilterUtil
{
  private static final RelativeTimeFilterValueFormatter _relativeTimeFilterFormatter =  new RelativeTimeFilterValueFormatter();

  /**
   * Converts a list of filter values into a list of ExpressionInterface objects. The filter values may be
   * filter value objects, dates, relative time filter data or expressions; anything else is skipped.
   * @param testValues    The filter values.
   * @param expressionType    The DataItem type corresponding to the expressions.
   * @return  A list of ExpressionInterface objects.
   */
  private static List generateExpressionsFromValues (List testValues, long expressionType)
  {
    // The type is narrowed to int for the switch and the type checks below; valid types are small
    // codes such as 4, 5 and 6.
    int type = (int) expressionType;
    List exprList = null;
    if (testValues != null) {
      exprList = new ArrayList(testValues.size());
      Iterator iterator = testValues.iterator();
      while (iterator.hasNext()) {
        Object obj = iterator.next();
        // A filter value is unwrapped first so the Date and relative data checks below apply to
        // its content.
        if (obj instanceof FilterValueInterface) {
          obj = ((FilterValueInterface) obj).getData();
        }
        if (obj instanceof Date) {
          ExpressionInterface valueExpr = generateExpressionFromValue ((Date) obj, type);
          obj = valueExpr;
        }
        if (obj instanceof RelativeTimeFilterData) {
          ExpressionInterface valueExpr = generateExpressionFromValue ((RelativeTimeFilterData) obj, type);
          obj = valueExpr;
        }
        // Anything that is not an expression after conversion, including a null from an
        // unsupported type, is skipped, so the result can be shorter than the input.
        if (obj instanceof ExpressionInterface) {
          exprList.add (obj);
        }
      }
    }
    return exprList;
  }

  private static ExpressionInterface generateExpressionFromValue (Date value, int type)
  {
    AbstractTimeValueExpression expr = null;
    if (value != null) {
      // 4 = date, 5 = time, 6 = datetime
      switch (type) {
        case 4:
          expr = new DateValueExpression (value);
          break;
        case 5:
          expr = new TimeValueExpression (value);
          break;
        case 6:
          expr = new TimestampValueExpression (value);
          break;
      }
    }
    return (ExpressionInterface) expr;
  }

  /**
   * Creates an expression from a relative time value object.
   * @param relTime The relative date time value
   * @param type The data item type; 6 (datetime) creates timestamp expressions, anything else date expressions.
   * @return An expression object corresponding to the relative date time value.
   */

  public static ExpressionInterface generateExpressionFromValue (RelativeTimeFilterData relTime, int type)
  {
    ExpressionInterface expr = null;
    if (relTime != null) {
      TimePeriod period = relTime.getPeriod();
      TimeShiftAlignment alignment = TimeShiftAlignment.NONE;
      // Day selector 1 aligns to the start of the period and 2 to its end; any other value leaves
      // the period unaligned.
      if (relTime.getDaySelectedInTimePeriod() == 1) {
        alignment = TimeShiftAlignment.BEGINNING_OF;
      }
      else if (relTime.getDaySelectedInTimePeriod() == 2) {
        alignment = TimeShiftAlignment.END_OF;
      }
      if (TimePeriod.PERIOD_TODAY == period) {
        // Only type 6 gets timestamp expressions; today with no alignment is plain DATETIME, while
        // an aligned today shifts by zero days so the alignment has something to act on.
        if (type == 6) {
          if (alignment == TimeShiftAlignment.NONE) {
            expr = RelativeTimestampValueExpression.DATETIME;
          }
          else {
            expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, TimeShiftUnit.DAY, TimeShiftDirection.CURRENT, 0, alignment);
          }
        }
        else {
          expr = RelativeDateValueExpression.TODAY;
        }
      }
      else if (TimePeriod.PERIOD_YESTERDAY == period) {
        if (type == 6) {
          expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, TimeShiftUnit.DAY, TimeShiftDirection.PREVIOUS, 1, alignment);
        }
        else {
          expr = RelativeDateValueExpression.YESTERDAY;
        }
      }
      else if (TimePeriod.PERIOD_TOMORROW == period) {
        if (type == 6) {
          expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, TimeShiftUnit.DAY, TimeShiftDirection.NEXT, 1, alignment);
        }
        else {
          expr = RelativeDateValueExpression.TOMORROW;
        }
      }
      else if (TimePeriod.PERIOD_CURRENT_DATETIME == period) {
        // The current datetime and the datetime last year are always timestamps and ignore both
        // type and the day selector.
        expr = RelativeTimestampValueExpression.DATETIME;
      }
      else if (TimePeriod.PERIOD_CURRENT_DATETIME_LAST_YEAR == period) {
        expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, TimeShiftUnit.YEAR, TimeShiftDirection.PREVIOUS, 1, TimeShiftAlignment.NONE);
      }
      else if (TimePeriod.PERIOD_CURRENT_MINUTE == period) {
        expr = getCurrentPeriodExpression(type, TimeShiftUnit.MINUTE, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_HOUR == period) {
        expr = getCurrentPeriodExpression(type, TimeShiftUnit.HOUR, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_WEEK == period) {
        expr = getCurrentPeriodExpression(type, TimeShiftUnit.WEEK, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_MONTH == period) {
        expr = getCurrentPeriodExpression(type, TimeShiftUnit.MONTH, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_QUARTER == period) {
        expr = getCurrentPeriodExpression(type, TimeShiftUnit.QUARTER, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_YEAR == period) {
        expr = getCurrentPeriodExpression(type, TimeShiftUnit.YEAR, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_DAY_LAST_YEAR == period) {
        expr = getCurrentPeriodLastYearExpression(type, TimeShiftUnit.DAY, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_WEEK_LAST_YEAR == period) {
        expr = getCurrentPeriodLastYearExpression(type, TimeShiftUnit.WEEK, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_MONTH_LAST_YEAR == period) {
        expr = getCurrentPeriodLastYearExpression(type, TimeShiftUnit.MONTH, alignment);
      }
      else if (TimePeriod.PERIOD_CURRENT_QUARTER_LAST_YEAR == period) {
        expr = getCurrentPeriodLastYearExpression(type, TimeShiftUnit.QUARTER, alignment);
      }
      else if (TimePeriod.PERIOD_LAST_HOUR == period) {
        expr = getLastPeriodExpression(type, TimeShiftUnit.HOUR, alignment);
      }
      else if (TimePeriod.PERIOD_LAST_MINUTE == period) {
        expr = getLastPeriodExpression(type, TimeShiftUnit.MINUTE, alignment);
      }
      else if (TimePeriod.PERIOD_NEXT_MINUTE == period) {
        expr = getNextPeriodExpression(type, TimeShiftUnit.MINUTE, alignment);
      }
      else if (TimePeriod.PERIOD_LAST_WEEK == period) {
        expr = getLastPeriodExpression(type, TimeShiftUnit.WEEK, alignment);
      }
      else if (TimePeriod.PERIOD_LAST_MONTH == period) {
        expr = getLastPeriodExpression(type, TimeShiftUnit.MONTH, alignment);
      }
      else if (TimePeriod.PERIOD_LAST_QUARTER == period) {
        expr = getLastPeriodExpression(type, TimeShiftUnit.QUARTER, alignment);
      }
      else if (TimePeriod.PERIOD_LAST_YEAR == period) {
        expr = getLastPeriodExpression(type, TimeShiftUnit.YEAR, alignment);
      }
      else if (TimePeriod.PERIOD_N_PERIODS_AGO == period) {
        // The period type maps to a shift unit through a fixed table; a type absent from it gives
        // a null unit.
        TimeShiftUnit timeShiftUnit = getShiftUnit(relTime.getPeriodType());
        if (type == 6) {
          // N periods ago and from now always use no alignment, so the day selector has no effect
          // on them.
          expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, timeShiftUnit, TimeShiftDirection.PREVIOUS, relTime.getMultiplier(), TimeShiftAlignment.NONE);
        }
        else {
          expr = new RelativeDateValueExpression (RelativeDateValueExpression.TODAY, timeShiftUnit, TimeShiftDirection.PREVIOUS, relTime.getMultiplier(), TimeShiftAlignment.NONE);
        }
      }
      else if (TimePeriod.PERIOD_N_PERIODS_FROM_NOW == period) {
        TimeShiftUnit timeShiftUnit = getShiftUnit(relTime.getPeriodType());
        if (type == 6) {
          expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, timeShiftUnit, TimeShiftDirection.NEXT, relTime.getMultiplier(), TimeShiftAlignment.NONE);
        }
        else {
          expr = new RelativeDateValueExpression (RelativeDateValueExpression.TODAY, timeShiftUnit, TimeShiftDirection.NEXT, relTime.getMultiplier(), TimeShiftAlignment.NONE);
        }
      }
    }
    return expr;
  }

  protected static ExpressionInterface getCurrentPeriodExpression (int type, TimeShiftUnit unit, TimeShiftAlignment alignment)
  {
    ExpressionInterface expr;
    if (type == 6) {
      expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, unit, TimeShiftDirection.CURRENT, 0, alignment);
    }
    else {
      expr = new RelativeDateValueExpression (RelativeDateValueExpression.TODAY, unit, TimeShiftDirection.CURRENT, 0, alignment);
    }
    return expr;
  }

  protected static ExpressionInterface getCurrentPeriodLastYearExpression (int type, TimeShiftUnit unit, TimeShiftAlignment alignment)
  {
    ExpressionInterface expr;
    if (type == 6) {
      ExpressionInterface currentDateLastYear = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, TimeShiftUnit.YEAR, TimeShiftDirection.PREVIOUS, 1, TimeShiftAlignment.NONE);
      // For timestamps the current period is taken around the datetime one year back; for example
      // the current month last year is the month containing that shifted datetime.
      expr = new RelativeTimestampValueExpression (currentDateLastYear, unit, TimeShiftDirection.CURRENT, 0, alignment);
    }
    else {
      ExpressionInterface currentDayLastYear = new RelativeDateValueExpression (RelativeDateValueExpression.TODAY, TimeShiftUnit.YEAR, TimeShiftDirection.PREVIOUS, 1, TimeShiftAlignment.NONE);
      //For days, the current day last year is used as is, without a further shift.
      if (unit == TimeShiftUnit.DAY) {
        expr = currentDayLastYear;
      }
      else {
        expr = new RelativeDateValueExpression (currentDayLastYear, unit, TimeShiftDirection.CURRENT, 0, alignment);
      }
    }
    return expr;
  }

  protected static ExpressionInterface getLastPeriodExpression (int type, TimeShiftUnit unit, TimeShiftAlignment alignment)
  {
    ExpressionInterface expr;
    if (type == 6) {
      expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, unit, TimeShiftDirection.PREVIOUS, 1, alignment);
    }
    else {
      expr = new RelativeDateValueExpression (RelativeDateValueExpression.TODAY, unit, TimeShiftDirection.PREVIOUS, 1, alignment);
    }
    return expr;
  }

  protected static ExpressionInterface getNextPeriodExpression (int type, TimeShiftUnit unit, TimeShiftAlignment alignment)
  {
    ExpressionInterface expr;
    if (type == 6) {
      expr = new RelativeTimestampValueExpression (RelativeTimestampValueExpression.DATETIME, unit, TimeShiftDirection.NEXT, 1, alignment);
    }
    else {
      expr = new RelativeDateValueExpression (RelativeDateValueExpression.TODAY, unit, TimeShiftDirection.NEXT, 1, alignment);
    }
    return expr;
  }

  /**
   * Creates a filter test node that will eventually be used to create an expression.
   * Uses the default locale to construct strings (such as from numbers) if needed.
   * @param expression    An expression representing a Relative Time filter.
   * @param factory       Used to create or find filter objects.
   * @param filterItemList    A list of filter items. A filter item needs to be found from this list or created.
   * @return    The filter test node or null if no test node can be created.
   */

  public static FilterLogicTestNodeInterface newTestNode (ExpressionInterface expression, BaseFilterObjectFactory factory,
                                                          FilterItemListInterface filterItemList)
  {
    return newTestNode (expression, factory, filterItemList, locale);
  }

  /**
   * Creates a filter test node that will eventually be used to create an expression.
   * @param expression    An expression representing a Relative Time filter.
   * @param factory       Used to create or find filter objects.
   * @param filterItemList    A list of filter items. A filter item needs to be found from this list or created.
   * @param locale   Used for generating readable text (such as from numbers) if needed.
   * @return    The filter test node or null if no test node can be created.
   */

  public static FilterLogicTestNodeInterface newTestNode (ExpressionInterface expression,  BaseFilterObjectFactory factory,
                                                          FilterItemListInterface filterItemList,
                                                          Locale locale)
  {
    FilterLogicTestNodeInterface testNode = null;
    if (expression instanceof SimpleConditionalExpression_Comparison) {
      SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison) expression;
      testNode = newTestNodeFromComparison (comparison, factory, filterItemList, locale);
    }
    else if (expression instanceof SimpleConditionalExpression_Between) {
      SimpleConditionalExpression_Between between = (SimpleConditionalExpression_Between) expression;
      testNode = newTestNodeFromBetween (between, factory, filterItemList, locale);
    }
    return testNode;
  }

  /**
   * Converts a condition expression that represents a between into a filter test node.
   * Only date and timestamp expressions will be converted.
   * @param between  Represents the between.
   * @param factory   A filter object factory.
   * @param filterItemList The filter item list to use for finding or creating a filter item interface.
   * @return    The filter test node or null if no node can be created.
   */

  private static FilterLogicTestNodeInterface newTestNodeFromBetween (SimpleConditionalExpression_Between between, BaseFilterObjectFactory factory,
                                                                      FilterItemListInterface filterItemList, Locale locale)
  {
    DefaultFilterLogicTestNode testNode = null;
    if (between != null && between.getWhatToCompare() != null) {
      //The what-to-compare could be a DataItem or DataItemFormattingExpression.
      //This will be changed if it is a DataItemFormattingExpression.
      ExpressionInterface whatToCompare = between.getWhatToCompare();
      if (whatToCompare instanceof DataItemFormattingExpression) {
        DataItemFormattingExpression format = (DataItemFormattingExpression) whatToCompare;
        DataItem di = format.getDataItem();
        whatToCompare = di;
      }
      // Only type 4 and 6 data are handled; a time-only item gives no test node.
      int type = whatToCompare.getExpressionType();
      //Only dates (4) and timestamps (6) are handled.
      if (type == 4 || type == 6) {
        //Get a list of the expressions, which ideally should be one dynamic prompt, two constants, or one of each.
        List exprValues = new ArrayList(2);
        exprValues.add (between.getLeftExpression());
        exprValues.add(between.getRightExpression());
        //Converts the list of expressions into a list of equivalent filter values.
        List dateTimeValues = generateValuesFromExpressions (exprValues, whatToCompare, locale);
        // A null value list means at least one end could not be converted, and no node is built.
        if (dateTimeValues != null) {
          //Get a filter item object for this test node.
          FilterItemInterface item = factory.findMatchingFilterItem (filterItemList, whatToCompare);
          //If a matching filter item object can't be found, create one.
          if (item == null) {
            item = factory.convertToFilterItem (whatToCompare, null, filterItemList);
          }
          if (item != null) {
            testNode = new DefaultFilterLogicTestNode();
            testNode.setFilterItem (item);
            //The range condition is used in every case.
            Object conditionType = TimeCondition.CONDITION_RANGE;
            if (RelativeDateValueExpression.TODAY.equals (between.getLeftExpression())) {
              conditionType = TimeCondition.CONDITION_RANGE;
            }
            else if (RelativeTimestampValueExpression.DATETIME.equals (between.getLeftExpression())) {
              conditionType = TimeCondition.CONDITION_RANGE;
            }
            else if (!RelativeDateValueExpression.TODAY.equals (between.getRightExpression()) &&
                !RelativeTimestampValueExpression.DATETIME.equals (between.getRightExpression())) {
              conditionType = TimeCondition.CONDITION_RANGE;
            }

            FilterConditionInterface condition = factory.findMatchingConditionObject (item, conditionType, false /*negated*/);
            if (condition == null) {
              // Without a matching range condition the method returns null even though a node was
              // started, so callers never see a node lacking a condition.
              return null;
            }
            //set the condition and value.
            testNode.setCondition (condition);
            testNode.setTestValuesList (dateTimeValues);
          }
        }
      }
    }
    return testNode;
  }

  /**
   * Returns the relative time filter data held as the unformatted value of a filter value.
   * @param value The filter value.
   * @return The relative time filter data or null if the value holds none.
   */
  protected static RelativeTimeFilterData getRelativeTimeFilterDataFromValue (Object value)
  {
    if (value instanceof DefaultFilterValue) {
      DefaultFilterValue val = (DefaultFilterValue) value;
      if (val.getUnformattedValue() instanceof RelativeTimeFilterData) {
        return (RelativeTimeFilterData) val.getUnformattedValue();
      }
    }
    return null;
  }

  /**
   * Converts a condition expression that represents a comparison into a filter test node.
   * @param comparison  Represents the comparison.
   * @param factory   A filter object factory.
   * @param filterItemList The filter item list to use for finding or creating a filter item interface.
   * @return    The filter test node or null if no node can be created.
   */
  private static FilterLogicTestNodeInterface newTestNodeFromComparison (SimpleConditionalExpression_Comparison comparison, BaseFilterObjectFactory factory,
                                                                         FilterItemListInterface filterItemList, Locale locale) {
    DefaultFilterLogicTestNode testNode = null;
    if (comparison != null) {
      //The what-to-compare could be a DataItem or DataItemFormattingExpression.
      //This will NOT be changed if it is DataItemFormattingExpression.
      ExpressionInterface whatToCompare = comparison.getLeftExpression();
      List exprValues = new ArrayList(1);
      exprValues.add (comparison.getRightExpression());
      //Converts the list of expressions into a list of equivalent filter values.
      List dateTimeValues = generateValuesFromExpressions (exprValues, whatToCompare, locale);
      if (dateTimeValues != null) {
        FilterItemInterface item = factory.findMatchingFilterItem (filterItemList, whatToCompare);
        if (item == null) {
          item = factory.convertToFilterItem (whatToCompare, null, filterItemList);
        }
        if (item != null) {
          Object comparisonOp = comparison.getComparisonOperator();
          boolean isNegated = comparison.isNegated();
          // The comparison operator and negation are passed to the factory unchanged; if it has no
          // matching condition the result is null.
          FilterConditionInterface condition = factory.findMatchingConditionObject (item, comparisonOp, isNegated);
          if (condition != null) {
            testNode = new DefaultFilterLogicTestNode();
            testNode.setFilterItem (item);
            testNode.setCondition (condition);
            testNode.setTestValuesList (dateTimeValues);
          }
        }
      }
    }
    return testNode;
  }

  private static StringExpressionUtil _stringExpressionUtil = StringExpressionUtil.getInstance();
  /**
   * The default locale is read once when the class loads, so the overloads without a locale keep
   * using it even if the default changes later.
   */
  private static Locale locale = Locale.getDefault();

  /**
   * Generate a list of filter values from the given list of expressions. As an example an expression may be a
   * date expression which has the related date value along with the format.
   *
   * @param exprList  contains a list of expressions to generate values from.
   * @param dataExpr  data expression used to get the format type that will be used to format date values
   *
   * @return A list of filter values or null is returned if failed to generate the values out of the expressions.
   */
  public static List generateValuesFromExpressions (List exprList, ExpressionInterface dataExpr) {
    return generateValuesFromExpressions (exprList, dataExpr, locale);
  }

  /**
   * Generate a list of filter values from the given list of expressions. As an example an expression may be a
   * date expression which has the related date value along with the format.
   *
   * @param exprList  contains a list of expressions to generate values from.
   * @param dataExpr  data expression used to get the format type that will be used to format date values
   * @param locale    the locale used to generate readable text (such as from numbers) if needed.
   *
   * @return A list of filter values or null is returned if failed to generate the values out of the expressions.
   */
  public static List generateValuesFromExpressions (List exprList, ExpressionInterface dataExpr, Locale locale) {
    List values = null;
    if (exprList != null && dataExpr != null) {
      int dataType = dataExpr.getExpressionType();
      values = new ArrayList(exprList.size());
      Iterator iterator = exprList.iterator();
      while (iterator.hasNext()) {
        ExpressionInterface expr = (ExpressionInterface) iterator.next();
        if (expr instanceof AbstractTimeValueExpression) {
          //A constant time value; format it directly.
          AbstractTimeValueExpression valueExpr = (AbstractTimeValueExpression) expr;
          Object value;
          // An explicit double value, when present, is kept as the unformatted value in preference
          // to the Date, so the raw number survives the round trip.
          if (valueExpr.getExplicitDoubleValue() != null) {
            value = valueExpr.getExplicitDoubleValue();
          }
          else {
            value = valueExpr.getValue();
          }
          String displayValue = null;
          //Use the SAS format of the data expression, or the default format for its type if it has none.
          synchronized (_stringExpressionUtil) {
            Locale currentLocale = _stringExpressionUtil.getFormatLocale();
            _stringExpressionUtil.setFormatLocale(locale);
            String format = DateAndTimeUtil.getFilterItemSASFormatText (dataExpr);
            if (format == null) {
              format = StringExpressionUtil.getDefaultSASFormatText (dataType);
            }
            try {
              displayValue = _stringExpressionUtil.getReadableText (expr, format );
              if (displayValue != null) {
                displayValue = displayValue.trim();
              }
            }
            catch (MetadataException ex) {
              // A formatting failure falls back to the expression's own text so the value still
              // gets a label rather than being dropped.
              displayValue = expr.toString();
            }
            finally {
              _stringExpressionUtil.setFormatLocale(currentLocale);
            }
          }
          //Create an object that has the display value (SAS format applied) along with the expression.
          DefaultFilterValue defaultValue = new DefaultFilterValue (expr, displayValue, dataType, expr.getClass(), value);

          values.add (defaultValue);
        }
        else if (expr instanceof ConstantExpression && ".".equals (((ConstantExpression) expr).getValue())) {
          DefaultFilterValue defaultValue = new DefaultFilterValue (expr, ".", dataType, expr.getClass(), ".");
          values.add (defaultValue);
        }
        else {
          //Otherwise the expression must be convertible to relative time filter data.
          RelativeTimeFilterData data = generateDataFromExpression (expr);
          if (data == null) {
            // One unconvertible expression discards every value already built and returns null, so
            // callers see all or nothing; both test node builders treat null as no node.
            values = null;
            break;
          }
          else {
            // The formatter is chosen from the whole expression list, not this item, because a
            // pair such as TODAY plus a shifted value reads as a next or last N periods range
            // rather than two separate dates.
            Format formatter = getRelativeTimeFilterValueFormatter (exprList, locale);
            String displayValue = formatter.format (data);
            //Create an object that has the display value along with the expression.
            DefaultFilterValue defaultValue = new DefaultFilterValue (expr, displayValue, dataType, expr.getClass(), data);

            values.add (defaultValue);
          }
        }
      }
    }
    return values;
  }

  /**
   * The formatter is a single shared instance, and this call overwrites its locale and condition;
   * the returned object is only valid until the next call from any thread.
   */
  public static Format getRelativeTimeFilterValueFormatter (List expressions, Locale locale) {
    _relativeTimeFilterFormatter.setLocale (locale);
    // Reset to range first so a condition left from a previous call never carries over when
    // neither pattern below matches.
    _relativeTimeFilterFormatter.setFilterCondition (TimeCondition.CONDITION_RANGE);
    if (expressions != null && expressions.size() == 2) {
      Object valueOne = expressions.get (0);
      Object valueTwo = expressions.get (1);
      // TODAY followed by a relative value is read as the next N periods; a relative value
      // followed by TODAY is read as the last N periods only when it shifts backward.
      if (RelativeDateValueExpression.TODAY.equals (valueOne)) {
        if (valueTwo instanceof AbstractRelativeTimeValueExpression) {
          _relativeTimeFilterFormatter.setFilterCondition (TimeCondition.CONDITION_NEXT_N_PERIODS);
        }
      }
      else if (RelativeDateValueExpression.TODAY.equals (valueTwo) && valueOne instanceof AbstractRelativeTimeValueExpression) {
        AbstractRelativeTimeValueExpression rtv = (AbstractRelativeTimeValueExpression) valueOne;
        if (rtv.getShiftDirection() == TimeShiftDirection.PREVIOUS) {
          _relativeTimeFilterFormatter.setFilterCondition (TimeCondition.CONDITION_LAST_N_PERIODS);
        }
      }
    }
    return _relativeTimeFilterFormatter;
  }

  /**
   * Converts the expression into a relative time filter data instance.
   * If the expression can't be converted, null will be returned.
   *
   * @param expr The expression to create a relative time filter data instance from.
   * @return A relative time filter data instance or null if no instance can be created.
   */
  public static RelativeTimeFilterData generateDataFromExpression (ExpressionInterface expr) {
    if (expr != null) {
      if (RelativeDateValueExpression.TODAY.equals(expr)) {
        return new RelativeTimeFilterData (TimePeriod.PERIOD_TODAY);
      }
      else if (RelativeDateValueExpression.TOMORROW.equals(expr)) {
        return new RelativeTimeFilterData (TimePeriod.PERIOD_TOMORROW);
      }
      else if (RelativeDateValueExpression.YESTERDAY.equals(expr)) {
        return new RelativeTimeFilterData (TimePeriod.PERIOD_YESTERDAY);
      }
      else if (RelativeTimestampValueExpression.DATETIME.equals (expr)) {
        return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_DATETIME);
      }
      else if (expr instanceof RelativeDateValueExpression) {
        RelativeDateValueExpression rdv = (RelativeDateValueExpression) expr;
        //looking for current-day, last-day, next-day, current month, last month, etc.
        ExpressionInterface shiftFrom = rdv.getShiftingFrom();
        TimeShiftUnit shiftUnit = rdv.getShiftUnit();
        TimeShiftDirection shiftDirection = rdv.getShiftDirection();
        int shiftMultiplier = rdv.getShiftMultiplier();
        TimeShiftAlignment alignment = rdv.getAlignment();
        // Exact patterns are tried before the generic N periods fallback below, so for example a
        // one-year backward shift from TODAY with no alignment becomes current day last year
        // rather than 1 year ago.
        if (shiftFrom.equals (RelativeDateValueExpression.TODAY)) {
          if (shiftUnit == TimeShiftUnit.YEAR &&
              shiftDirection == TimeShiftDirection.PREVIOUS &&
              shiftMultiplier == 1 &&
              alignment == TimeShiftAlignment.NONE)
          {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_DAY_LAST_YEAR);
          }
          if (shiftDirection == TimeShiftDirection.CURRENT &&
              shiftMultiplier == 0) {
            if (shiftUnit == TimeShiftUnit.YEAR) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.QUARTER) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_QUARTER);
            }
            if (shiftUnit == TimeShiftUnit.MONTH) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_MONTH);
            }
            if (shiftUnit == TimeShiftUnit.WEEK) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_WEEK);
            }
          }
          if (shiftDirection == TimeShiftDirection.PREVIOUS &&
              shiftMultiplier == 1) {
            if (shiftUnit == TimeShiftUnit.YEAR) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_YEAR, TimePeriodType.YEARS, 1);
            }
            if (shiftUnit == TimeShiftUnit.QUARTER) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_QUARTER, TimePeriodType.QUARTERS, 1);
            }
            if (shiftUnit == TimeShiftUnit.MONTH) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_MONTH, TimePeriodType.MONTHS, 1);
            }
            if (shiftUnit == TimeShiftUnit.WEEK) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_WEEK, TimePeriodType.WEEKS, 1);
            }
          }
        }
        // Recursing on the shift origin recognises nested forms built by
        // getCurrentPeriodLastYearExpression, such as the current month of the date one year back.
        RelativeTimeFilterData shift = generateDataFromExpression (shiftFrom);
        if (shift != null) {
          TimePeriod shiftTimePeriod = shift.getPeriod();
          if (shiftTimePeriod == TimePeriod.PERIOD_CURRENT_DAY_LAST_YEAR) {
            if (shiftUnit == TimeShiftUnit.QUARTER) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_QUARTER_LAST_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.MONTH) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_MONTH_LAST_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.WEEK) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_WEEK_LAST_YEAR);
            }
          }
        }
        // Any remaining backward or forward shift from TODAY becomes N periods ago or from now
        // with the shift multiplier; a CURRENT shift in an unmatched unit, such as a day, falls
        // through to null.
        if (shiftFrom.equals (RelativeDateValueExpression.TODAY)) {
          if (shiftDirection == TimeShiftDirection.PREVIOUS) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_N_PERIODS_AGO, getPeriodType (shiftUnit), shiftMultiplier);
          }
          if (shiftDirection == TimeShiftDirection.NEXT) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_N_PERIODS_FROM_NOW, getPeriodType (shiftUnit), shiftMultiplier);
          }
        }
      }
      else if (expr instanceof RelativeTimestampValueExpression) {
        RelativeTimestampValueExpression rtv = (RelativeTimestampValueExpression) expr;
        //looking for current-day, last-day, next-day, current month, last month, etc.
        //possibly, current minute, next minute, etc.
        ExpressionInterface shiftFrom = rtv.getShiftingFrom();
        TimeShiftUnit shiftUnit = rtv.getShiftUnit();
        TimeShiftDirection shiftDirection = rtv.getShiftDirection();
        int shiftMultiplier = rtv.getShiftMultiplier();
        TimeShiftAlignment alignment = rtv.getAlignment();

        if (shiftFrom.equals (RelativeTimestampValueExpression.DATETIME)) {
          // Any day shift of zero from DATETIME reads back as today whatever its direction or
          // alignment, matching the aligned form generateExpressionFromValue builds for today.
          if (shiftUnit == TimeShiftUnit.DAY &&
              shiftMultiplier == 0) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_TODAY);
          }
          // Yesterday and tomorrow need an alignment here; an unaligned one-day shift falls
          // through and becomes 1 day ago or 1 day from now instead.
          if (shiftUnit == TimeShiftUnit.DAY &&
              shiftMultiplier == 1 &&
              shiftDirection == TimeShiftDirection.PREVIOUS &&
              alignment != TimeShiftAlignment.NONE) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_YESTERDAY);
          }
          if (shiftUnit == TimeShiftUnit.DAY &&
              shiftMultiplier == 1 &&
              shiftDirection == TimeShiftDirection.NEXT &&
              alignment != TimeShiftAlignment.NONE) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_TOMORROW);
          }
          // This check must precede the generic fallback, otherwise the unaligned one-year
          // backward shift would read as 1 year ago instead of the current datetime last year.
          if (shiftUnit == TimeShiftUnit.YEAR &&
              shiftDirection == TimeShiftDirection.PREVIOUS &&
              shiftMultiplier == 1 &&
              alignment == TimeShiftAlignment.NONE) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_DATETIME_LAST_YEAR);
          }
          if (shiftDirection == TimeShiftDirection.CURRENT &&
              shiftMultiplier == 0) {
            if (shiftUnit == TimeShiftUnit.YEAR) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.QUARTER) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_QUARTER);
            }
            if (shiftUnit == TimeShiftUnit.MONTH) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_MONTH);
            }
            if (shiftUnit == TimeShiftUnit.WEEK) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_WEEK);
            }
            //check for hour or minute
            if (shiftUnit == TimeShiftUnit.HOUR) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_HOUR);
            }
            if (shiftUnit == TimeShiftUnit.MINUTE) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_MINUTE);
            }
          }
          if (shiftDirection == TimeShiftDirection.PREVIOUS &&
              shiftMultiplier == 1) {
            if (shiftUnit == TimeShiftUnit.MINUTE) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_MINUTE);
            }
            if (shiftUnit == TimeShiftUnit.HOUR) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_HOUR);
            }
            if (shiftUnit == TimeShiftUnit.WEEK) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_WEEK);
            }
            if (shiftUnit == TimeShiftUnit.MONTH) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_MONTH);
            }
            if (shiftUnit == TimeShiftUnit.QUARTER) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_QUARTER);
            }
            if (shiftUnit == TimeShiftUnit.YEAR) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_LAST_YEAR);
            }
          }
          if (shiftDirection == TimeShiftDirection.NEXT &&
              shiftMultiplier == 1 &&
              shiftUnit == TimeShiftUnit.MINUTE) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_NEXT_MINUTE);
          }
        }
        // Nested shifts from the datetime one year back map to the current day, week, month or
        // quarter last year, mirroring getCurrentPeriodLastYearExpression for timestamps.
        RelativeTimeFilterData shift = generateDataFromExpression (shiftFrom);
        if (shift != null) {
          TimePeriod shiftTimePeriod = shift.getPeriod();
          if (shiftTimePeriod == TimePeriod.PERIOD_CURRENT_DATETIME_LAST_YEAR) {
            if (shiftUnit == TimeShiftUnit.DAY) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_DAY_LAST_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.WEEK) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_WEEK_LAST_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.MONTH) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_MONTH_LAST_YEAR);
            }
            if (shiftUnit == TimeShiftUnit.QUARTER) {
              return new RelativeTimeFilterData (TimePeriod.PERIOD_CURRENT_QUARTER_LAST_YEAR);
            }
          }
        }
        if (shiftFrom.equals (RelativeTimestampValueExpression.DATETIME)) {
          if (shiftDirection == TimeShiftDirection.PREVIOUS) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_N_PERIODS_AGO, getPeriodType (shiftUnit), shiftMultiplier);
          }
          if (shiftDirection == TimeShiftDirection.NEXT) {
            return new RelativeTimeFilterData (TimePeriod.PERIOD_N_PERIODS_FROM_NOW, getPeriodType (shiftUnit), shiftMultiplier);
          }
        }
      }
    }
    return null;
  }

  private static Map periodTypeMap = new HashMap();

  private static synchronized Map getPeriodTypeMap () {
    // The table is filled lazily under the class lock on first use; both lookups below rely on it
    // being filled only once.
    if (periodTypeMap.isEmpty()) {
      periodTypeMap.put (TimeShiftUnit.DAY, TimePeriodType.DAYS);
      periodTypeMap.put (TimeShiftUnit.HOUR, TimePeriodType.HOURS);
      periodTypeMap.put (TimeShiftUnit.MINUTE, TimePeriodType.MINUTES);
      periodTypeMap.put (TimeShiftUnit.MONTH, TimePeriodType.MONTHS);
      periodTypeMap.put (TimeShiftUnit.QUARTER, TimePeriodType.QUARTERS);
      // Seconds appear in both tables, but generateDataFromExpression has no exact pattern for
      // them, so seconds only reach the data through the N periods fallback.
      periodTypeMap.put (TimeShiftUnit.SECOND, TimePeriodType.SECONDS);
      periodTypeMap.put (TimeShiftUnit.WEEK, TimePeriodType.WEEKS);
      periodTypeMap.put (TimeShiftUnit.YEAR, TimePeriodType.YEARS);
    }
    return periodTypeMap;
  }

  public static TimePeriodType getPeriodType (TimeShiftUnit unit) {
    // A unit missing from the table returns null.
    return (TimePeriodType) getPeriodTypeMap().get (unit);
  }

  private static Map shiftUnitMap = new HashMap();

  private static synchronized Map getShiftUnitMap () {
    if (shiftUnitMap.isEmpty()) {
      shiftUnitMap.put (TimePeriodType.DAYS, TimeShiftUnit.DAY);
      shiftUnitMap.put (TimePeriodType.HOURS, TimeShiftUnit.HOUR);
      shiftUnitMap.put (TimePeriodType.MINUTES, TimeShiftUnit.MINUTE);
      shiftUnitMap.put (TimePeriodType.MONTHS, TimeShiftUnit.MONTH);
      shiftUnitMap.put (TimePeriodType.QUARTERS,  TimeShiftUnit.QUARTER);
      shiftUnitMap.put (TimePeriodType.SECONDS,  TimeShiftUnit.SECOND);
      shiftUnitMap.put (TimePeriodType.WEEKS, TimeShiftUnit.WEEK);
      shiftUnitMap.put (TimePeriodType.YEARS,TimeShiftUnit.YEAR);
    }
    return shiftUnitMap;
  }

  public static TimeShiftUnit getShiftUnit (TimePeriodType type) {
    return (TimeShiftUnit) getShiftUnitMap().get (type);
  }

  /**
   * Creates a between expression from a filter test node and list of filter values.
   * If the expression can't be created, null will be returned.
   *
   * @param node The relative time test node.
   * @param expression The what-to-compare expression.
   * @param filterCondition The filter condition.
   * @param valueObject The value objects to use for the condition; either at least two values, or a single range prompt.
   * @param typeOfFormattedItem The data item type to use for the expression if a constant.
   * @return The expression or null if no expression can be created.
   */

  public static ConditionalExpression newFilterExpression (FilterLogicTestNodeInterface node,
                                                           ExpressionInterface expression,
                                                           TimeCondition filterCondition,
                                                           List valueObject,
                                                           int typeOfFormattedItem)
  {
    ConditionalExpression expr = null;
    // The prompt check requires exactly one value whose prompt definition is a range definition; a
    // single non-range prompt or a single date fails the size test below and no expression is
    // created.
    boolean isPrompt = valueObject != null && valueObject.size() == 1 && valueObject.get(0) instanceof Prompt && BaseDefinitionRangeInterface.class.isAssignableFrom (((Prompt) valueObject.get (0)).getPromptDefinition().getClass());
    // A between needs two value expressions, except a single range prompt, which supplies both
    // ends itself; anything shorter yields null rather than a half-built condition.
    if (node != null && filterCondition != null && expression != null && valueObject != null && (valueObject.size() >= 2 || isPrompt)) {
      List valueExpressions =  generateExpressionsFromValues (valueObject, typeOfFormattedItem);
      SimpleConditionalExpression_Between between = new SimpleConditionalExpression_Between();
      between.setWhatToCompare (expression);
      // Values that convert to no expression are dropped by generateExpressionsFromValues, so with
      // three inputs where the first is unconvertible, index 0 is the second input; callers must
      // pass values that all convert.
      between.setLeftExpression ((ExpressionInterface) valueExpressions.get(0));
      if (isPrompt) {
        //There is a range prompt so there is no right expression.
        between.setRightExpression (null);
      }
      else {
        //There should be a right expression.
        between.setRightExpression ((ExpressionInterface) valueExpressions.get(1));
      }
      // A data item that forces its formatting has that forcing switched off for this comparison,
      // so the between compares raw values against the date or timestamp constants rather than
      // formatted text.
      if (expression instanceof DataItem) {
        DataItem dataItem = (DataItem) expression;
        if (dataItem.isFormattingForced()) {
          between.setFormattingForcedOverridden (true);
          between.setFormattingForcedOverrideValue (false);
        }
      }
      expr = between;
    }
    return expr;
  }
}
