package com.ralnoro.dataselectors.filters.timebased.olap;

import com.ralnoro.dataselectors.filters.OLAPMemberTreeNode;
import com.ralnoro.dataselectors.filters.timebased.TimeBasedFilterAdapter;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.util.ListFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A class that adapts the methods used to drive the GUI for
 * OLAP filters by fronting the super class.
 *
 * com.ralnoro.dataselectors.filters.timebased.TimeBasedFilterAdapter
 */
public class OLAPTimeBasedFilterAdapter extends TimeBasedFilterAdapter implements OLAPTimeBasedFilterAdapterInterface {


    /**
     * Create a new time-based filter adapter.
     * 
     */
    public OLAPTimeBasedFilterAdapter(OLAPTimeBasedFilterAdapterDataSourceInterface model) {
      super();
      eventInfo = new HashMap();
      setPanelVisible(false);
      setModified(false);
      showOption = getDefaultShowOption();
      dataSource = model;   
      // The count is held as a string, starting at MINIMUM_N_PERIOD_VALUE (1 gives "1").
      // dataSource is assigned before this point, so later setters that delegate to it can work.
      setNumberOfPeriods(String.valueOf(MINIMUM_N_PERIOD_VALUE));
    } // end of OLAPTimeBasedFilterAdapter(OLAPTimeBasedFilterAdapterDataSourceInterface model)


	/**
	 * Sets the data item on this adapter and on the data source.
	 * 
	 * @param dataItem Object
	 */
	public void setDataItem(Object dataItem) {
		super.setDataItem(dataItem);
		// The data item is forwarded so that period types and members from the data source follow
		// the new item.
		dataSource.setDataItem(dataItem);
	} // end of setDataItem(Object)
	
		
    /**
     * Sets whether the adapter is operating in runtime or designer mode.
     * 
     * @param runtime boolean
     */
    public void setRuntime(boolean runtime) { 
      this.runtime = runtime;
    } // end of setRuntime(boolean)
    
    
    /**
     * Returns whether the adapter is operating in runtime or designer mode
     * 
     * @return boolean
     */
    public boolean isRuntime() {
      return runtime;
    } // end of isRuntime()
    
    
    /**
     * Get the properties bean object; this adapter has none.
     * 
     * @return Object
     */
    public Object getPropertiesBean() {
      return null;
    } // end of getPropertiesBean()
    
    
	/**
	 * Commits any data from the fields to the internal adapter data structures.
	 * 
	 */
	public Map commit() {    
      // clear up the event info
      eventInfo.clear();
      
	  return eventInfo;
	
    } // end of commit()
    
    
	/**
	 * Sets the locale property.
	 * 
	 * @param locale Locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	} // end of setLocale(Locale)
	
	
	/**
	 * Returns the locale property.
	 * 
	 * @return Locale
	 */
	public Locale getLocale() {
		return locale;
	} // end of getLocale()
		
	    
    /**
     * Sets the filterExpression user object.
     * 
     * @param filterExpr Object
     */
    public void setFilterExpression(Object filterExpr) {
      this.filterExpression = filterExpr;
      
      if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
	      TimeFilterFirstLastPeriodsExpression expr = (TimeFilterFirstLastPeriodsExpression) filterExpression;
          // only bind the data item outside of runtime mode
          if (!isRuntime()) {
            // setDataItem updates both this adapter and the data source. This call comes before
            // setPeriodType, so the data source has its item before the level is set.
            setDataItem(expr.getWhatToCompare());
          }
	      setShowOption("NPERIODS");
	      setNumberOfPeriods("" + expr.getnPeriods());

	      if ("FORWARD".equalsIgnoreCase(expr.getSearchDirection())) {
	    	  setSelectOption("STARTINGPERIOD");
	    	  setStartingPeriodOption("FIRSTPERIOD");
	      }
	      else {
	    	  setSelectOption("ENDINGPERIOD");
	    	  setEndingPeriodOption("LASTPERIOD");
	      }
	      setPeriodType(expr.getLevelName());	      
      }
      else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
        TimeFilterNPeriodsExpression expr = (TimeFilterNPeriodsExpression) filterExpression;
        // only bind the data item outside of runtime mode
        if (!isRuntime()) {
          setDataItem(expr.getWhatToCompare());
        }
        setShowOption("NPERIODS");
        setNumberOfPeriods("" + expr.getnPeriods());

        if ("FORWARD".equalsIgnoreCase(expr.getSearchDirection())) {
          setSelectOption("STARTINGPERIOD");
          // When the date member equals the data source's current first period, this shows as
          // FIRSTPERIOD rather than SELECTEDPERIOD. The member is still stored as the selected
          // starting period, so either option has a value. getDateMember() must not be null here.
          if (expr.getDateMember().equals(getCurrentFirstPeriod())) {
            setStartingPeriodOption("FIRSTPERIOD");
          }
          else {
            setStartingPeriodOption("SELECTEDPERIOD");
          }
          setSelectedStartingPeriod(expr.getDateMember());
        }
        else {
          setSelectOption("ENDINGPERIOD");
          // When the date member equals the data source's current last period, this shows as
          // LASTPERIOD rather than SELECTEDPERIOD. The member is still stored as the selected
          // ending period.
          if (expr.getDateMember().equals(getCurrentLastPeriod())) {
            setEndingPeriodOption("LASTPERIOD");
          }
          else {
            setEndingPeriodOption("SELECTEDPERIOD");
          }
          setSelectedEndingPeriod(expr.getDateMember());
        }
        
        // The level is looked up from the date member through the data source. A null answer keeps
        // the previous period type.
        String level = dataSource.getPeriodType(expr.getDateMember());
        if (level != null) {
          setPeriodType(level);
        }
        
      }
      else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
        TimeFilterNParallelPeriodsExpression expr = (TimeFilterNParallelPeriodsExpression) filterExpression;
        // Only the show option is set for parallel periods. The period type, count and selections
        // keep their previous values.
        setShowOption("ACROSS");
      }
      else if (filterExpression instanceof TimeRangeFilterExpression) {
        TimeRangeFilterExpression expr = (TimeRangeFilterExpression) filterExpression;
        // only bind the data item outside of runtime mode
        if (!isRuntime()) {
          setDataItem(expr.getWhatToCompare());
        }
        // An explicit level on the expression wins. Otherwise the level comes from the start date
        // member, which itself may be null.
        String level = expr.getLevel();
        if (level == null) {
          level = dataSource.getPeriodType(expr.getStartDateMember());
        }
        setPeriodType(level);
        setShowOption("RANGE");

        // since date members can be null for a range filter, we have to perform special handling on each parameter
        String date = expr.getStartDateMember();
        if (date == null) {
          setStartingPeriodOption("FIRSTPERIOD");
        }
        else {
          setStartingPeriodOption("SELECTEDPERIOD");
        }
        // A null date is stored as the selection as well, so a previous selection does not linger
        // when FIRSTPERIOD is shown.
        setSelectedStartingPeriod(date);
        
        date = expr.getEndDateMember();
        if (date == null) {
          setEndingPeriodOption("LASTPERIOD");
        }
        else {
          setEndingPeriodOption("SELECTEDPERIOD");
        }
        // A null date is stored as the selection as well, so a previous selection does not linger
        // when LASTPERIOD is shown.
        setSelectedEndingPeriod(date);
      }
    } // end of setFilterExpression(Object)

    
    /**
     * Gets the filterExpression user object.
     * 
     * @return Object
     */
    public Object getFilterExpression() {
      return filterExpression;
    } // end of getFilterExpression()
    
    
    /**
     * Sets this filter based on a step interface.
     * 
     * @param step Object
     */
    public void setFilterStep(Object step) {
    	
      // The step is kept only when it is a StepInterface. Any other object leaves the previous
      // filterStep in place. It is still checked against the filter types below.
      if (step instanceof StepInterface) {
    	  filterStep = (StepInterface) step;
      }
		
	  if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
	      setShowOption("NPERIODS");
	
	      DataItemTimeFirstLastPeriodsFilter filter = (DataItemTimeFirstLastPeriodsFilter) step;
	      
	      setPeriodType(filter.getLevelName());
	      setNumberOfPeriods("" + filter.getnPeriods());
	
	      if ("FORWARD".equalsIgnoreCase(filter.getSearchDirection())) {
	    	  setSelectOption("STARTINGPERIOD");
	    	  setStartingPeriodOption("FIRSTPERIOD");
	      }
	      else {
	    	  setSelectOption("ENDINGPERIOD");
	    	  setEndingPeriodOption("LASTPERIOD");
	      } // end of if.. else..
	      
	      String level = filter.getLevelName();
	      if (level != null) {
	          setPeriodType(level);
	      }
	      
	  } // end of if..
	  else if (step instanceof DataItemTimeNPeriodsFilter) {
	      setShowOption("NPERIODS");
	
	      DataItemTimeNPeriodsFilter filter = (DataItemTimeNPeriodsFilter) step;
	      
	      setNumberOfPeriods("" + filter.getnPeriods());
	      String date = filter.getDateMember();
	      
	      if ("FORWARD".equalsIgnoreCase(filter.getSearchDirection())) {
	    	  setSelectOption("STARTINGPERIOD");
	    	  // Unlike setFilterExpression, an N periods step always maps to SELECTEDPERIOD, even
	    	  // when its date equals the current first or last period.
	    	  setStartingPeriodOption("SELECTEDPERIOD");
	    	  setSelectedStartingPeriod(date);
	      }
	      else {
	    	  setSelectOption("ENDINGPERIOD");
	    	  setEndingPeriodOption("SELECTEDPERIOD");
	    	  setSelectedEndingPeriod(date);
	      }
	
	      String level = dataSource.getPeriodType(date);
	      if (level != null) {
	          setPeriodType(level);
	      } // end of if..
	      
	  } // end of if..
	  else if (step instanceof DataItemTimeRangeFilter) {
	      setShowOption("RANGE");

	      DataItemTimeRangeFilter filter = (DataItemTimeRangeFilter) step;
	
	      // Both options start at FIRST/LAST. Each is switched to SELECTEDPERIOD only when its
	      // bound is present. The selected periods are left as they were when a bound is null.
	      setStartingPeriodOption("FIRSTPERIOD");
	      setEndingPeriodOption("LASTPERIOD");
	      String startDate = filter.getStartDateMember();
	      String endDate = filter.getEndDateMember();
	      if (startDate != null) {
	          setSelectedStartingPeriod(startDate);
	          setStartingPeriodOption("SELECTEDPERIOD");
	      }	      
	      if (endDate != null) {
	          setSelectedEndingPeriod(endDate);
	          setEndingPeriodOption("SELECTEDPERIOD");
	      }
	      
	      // set the period type
	      String level = filter.getLevel();
	      if (level != null) {
	          setPeriodType(level);
	      } // end of if..
	      
	  } // end of if..
	  else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
	      // The across option is set, but no other state is read from the step.
	      setShowOption("ACROSS");
	      DataItemTimeNParallelPeriodsFilter filter = (DataItemTimeNParallelPeriodsFilter) step;
	  } // end of if..
	
	
    } // end of setFilterStep(Object)

    
    /**
     * Gets the list of period types from the data source.
     * 
     * @return List
     */
    public List getPeriodTypes() {
      return dataSource.getPeriodTypes();
    } // end of getPeriodTypes()
    
    
    /**
     * This is the list of show options that can be displayed to the user.
     * 
     * @return List
     */
    public List getShowOptionsList() {
    	return getShowOptionsList(true);
    } // end of getShowOptionsList()
    

    /**
     * This is the full list of show options that can be displayed to the user.
     * 
     * @return List
     */
    public List getFullShowOptionsList() {
    	return getShowOptionsList(false);
    } // end of getFullShowOptionsList()

      
    /**
     * This is the list of show options, labelled for the current period type.
     * 
     * @return List
     */
    private List getShowOptionsList(boolean topOfTimeHierarchySensitive) {
        List list = ListFactory.newList();   
        
        String nPeriodsLabel = "";
        String rangePeriodLabel = "";
        
        String periodType = getPeriodType();
        // The level code comes from the data source for the current period type name. Codes are
        // powers of two from 32 to 16384. Any other code yields empty labels, but the NPERIODS and
        // RANGE entries are still added.
        int level = getPeriodType(periodType);
        // level type codes: year, half year, quarter, month, week, day, hour, minute, second, generic
        switch (level) {
           case 32:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nYears.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeYears.fmt.txt", locale);
             break;   
           case 64:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nHalfYears.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeHalfYears.txt", locale);
             break;   
           case 128:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nQuarters.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeQuarters.fmt.txt", locale);
             break;   
           case 256:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nMonths.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeMonths.fmt.txt", locale);
             break;   
           case 512:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nWeeks.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeWeeks.fmt.txt", locale);
             break;   
           case 1024:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nDays.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeDays.fmt.txt", locale);
             break;   
           case 2048:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nHours.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeHours.fmt.txt", locale);
             break;   
           case 4096:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nMinutes.fmt.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeMinutes.fmt.txt", locale);
             break;   
           case 8192:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nSeconds.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangeSeconds.txt", locale);
             break;   
           case 16384:
             nPeriodsLabel = RB.getStringResource(RB_KEY, "nPeriods.txt", locale);
             rangePeriodLabel = RB.getStringResource(RB_KEY, "rangePeriods.txt", locale);
             break;        
           default:
            nPeriodsLabel = "";
            rangePeriodLabel = "";
             break;   
         } // end of switch

        // Entries are [label, value] pairs. The value strings must match those compared in
        // setFilterExpression and setFilterStep.
        list.add(getPair(nPeriodsLabel, "NPERIODS"));
        list.add(getPair(rangePeriodLabel, "RANGE"));
        
        return list;
    } // end of getShowOptionsList()     
    

    /**
     * Builds a two-element {text, value} array. The option lists use this shape for each entry.
     */
    private String[] getPair(String text, String value) {
      String[] pair = new String[2];
      pair[0] = text;
      pair[1] = value;
      return pair;
    } // end of getPair(String, String)
 
    
    
    /**
     * Get the show option property.
     * 
     * @return String
     */
    public String getShowOption() {
      return showOption;
    } // end of getShowOption()
    
    
    /**
     * Set the show option property.  This is where the user has selected
     * [N periods | in the across direction | range].
     * 
     * @param value String
     */
    public void setShowOption(String value) {
      showOption = value;
    } // end of setShowOption(String)
    
    
    /**
     * Get the numberOfPeriods property.
     * 
     * @return String
     */
    public String getNumberOfPeriods() {
      return numberOfPeriods;
    } // end of getNumberOfPeriods()
    
    
    /**
     * Set the numberOfPeriods property.
     * 
     * @param value String
     */
    public void setNumberOfPeriods(String value) {
      numberOfPeriods = value;    
    } // end of setNumberOfPeriods(String)
    
    
    /**
     * Gets the localized singular form of periodType, taken from the
     * data source's period type labels.
     * 
     * @return String
     */ 
    private String getSingularLocalizedPeriodType() {
        String string = null;
        List labels = dataSource.getPeriodTypeLabels();
        // The data source's label list holds the singular form at index 0 and the plural at index
        // 1. A shorter or null list yields null.
        if (labels != null && labels.size() >= 1) {
          string = (String) labels.get(0);
        }
        return string;
    } // end of getSingularLocalizedPeriodType()
    
    private String getPluralLocalizedPeriodType() {
        String string = null;
        List labels = dataSource.getPeriodTypeLabels();
        if (labels != null && labels.size() >= 2) {
          string = (String) labels.get(1);
        }
        return string;
    } // end of getPluralLocalizedPeriodType()
        
    public String getLocalizedSelectLabelParameter() {
        String string = getPluralLocalizedPeriodType();
        return string;
    } // end of getLocalizedSelectLabelParameter()
     
    public String getLocalizedNPeriodsLabelParameter() {
        String string = getPluralLocalizedPeriodType();
        return string;
    } // end of getLocalizedNPeriodsLabelParameter()
    
    public String getLocalizedAcrossLabelFirstParameter() {
        // The plural label may be null here, and it is passed to capitalize as it is.
        String string = OLAPTimeFilterUtil.capitalize(getPluralLocalizedPeriodType());
        return string;
    } // end of getLocalizedAcrossLabelFirstParameter()

    public String getLocalizedAcrossLabelSecondParameter() {
        // This value is not localized and does not depend on the period type.
        String string = "years";
        return string;
    } // end of getLocalizedAcrossLabelSecondParameter()
        
    public String getLocalizedRangeLabelParameter() {
        String string = getPluralLocalizedPeriodType();
        return string;
    } // end of getLocalizedRangeLabelParameter()

    public String getLocalizedPeriodType() {
        String string = getSingularLocalizedPeriodType();
        return string;
    } // end of getLocalizedPeriodType()

    
    /**
     * Get the fixed list of month label/value pairs.
     * 
     * @return List
     */
    public List getSelectablePeriods() {
      // The labels are fixed English month names and do not depend on the locale. The values run
      // from DIR_1 to DIR_12 in calendar order.
      List list = ListFactory.newList();
      
      list.add(getPair("January", "DIR_1")); 
      list.add(getPair("February", "DIR_2")); 
      list.add(getPair("March", "DIR_3")); 
      list.add(getPair("April", "DIR_4")); 
      list.add(getPair("May", "DIR_5")); 
      list.add(getPair("June", "DIR_6")); 
      list.add(getPair("July", "DIR_7")); 
      list.add(getPair("August", "DIR_8")); 
      list.add(getPair("September", "DIR_9")); 
      list.add(getPair("October", "DIR_10")); 
      list.add(getPair("November", "DIR_11")); 
      list.add(getPair("December", "DIR_12")); 
	  
      return list;
    } // end of getSelectablePeriods()
    
    
    /**
     * Provides the date coded value label of the current first period available
     * for the selected cube and valid for the time item in question.
     * 
     * @return String
     */
    public String getCurrentFirstPeriod() {
      return dataSource.getCurrentFirstPeriod();
    } // end of getCurrentFirstPeriod()
    
    
    
    /**
     * Provides the label of the actual date coded value label of the 
     * current first period available for the selected cube and valid 
     * for the time item in question.
     * 
     * @return String
     */
    public String getCurrentFirstPeriodLabel() {
      return dataSource.getCurrentFirstPeriodLabel();
    } // end of getCurrentFirstPeriodLabel()
    
    
    
    /**
     * Provides the date coded value label of the current last period 
     * available for the selected cube and valid for the time item in 
     * question.
     * 
     * @return String
     */
    public String getCurrentLastPeriod() {
      return dataSource.getCurrentLastPeriod();
    } // end of getCurrentLastPeriod()
      
    /**
     * Provides the label of the actual date coded value label of the 
     * current last period available for the selected cube and valid 
     * for the time item in question.
     * 
     * @return String
     */
    public String getCurrentLastPeriodLabel() {
      return dataSource.getCurrentLastPeriodLabel();
    } // end of getCurrentLastPeriodLabel()
             
    
    
        /**
         * Provides the tree model for drilling down on date values for the 
         * starting date combo box.  
         *  
         * @return TreeModel
         */
        public TreeModel getStartTreeModel() {
          return dataSource.getStartTreeModel();
        } // end of getStartTreeModel()
        
        
        
        /**
         * Provides the tree model for drilling down on date values for the 
         * end date combo box.  
         *  
         * @return TreeModel
         */
        public TreeModel getEndTreeModel() {
          return dataSource.getEndTreeModel();
        } // end of getEndTreeModel()
        
    
    /**
     * Sets the flag that describes whether the panel is visible or not.
     * 
     * @param visible   boolean
     */
    public void setPanelVisible(boolean visible) {
      this.panelVisible = visible;
    } // end of setPanelVisible(boolean)
    
    
    /**
     * Gets the flag that describes whether the panel is visible or not.
     * 
     * @return boolean
     */
    public boolean isPanelVisible() {
      return panelVisible;
    } // end of isPanelVisible()
    
    
    /**
     * For a period name as known by the internal data source, return its period level type.
     * 
     * @param uniquePeriodName String
     * @return int
     */
    public int getPeriodType(String uniquePeriodName) {
      return dataSource.getPeriodLevelType(uniquePeriodName);
    } // end of getPeriodType(String)
    
    
    
    /**
     * Gets the period type.
     * 
     * @return String
     */
    public String getPeriodType() {
      return dataSource.getPeriodType();
    } // end of getPeriodType()
    
    
    
    /**
     * Sets the period type.
     * 
     * @param value   String
     */
    public void setPeriodType(String value) {
      dataSource.setPeriodType(value);
    } // end of setPeriodType(String)
    

    
    /**
     * This is the list of select options that can be displayed to the user.
     * It is not sensitive to it's environment, just the list of value label pairs.
     * 
     * @return List
     */
    public List getSelectOptionsList() {
        List list = ListFactory.newList();   

        list.add(getPair(RB.getStringResource(RB_KEY, "startingPeriod.txt", locale),
                         "STARTINGPERIOD"));
        
        list.add(getPair(RB.getStringResource(RB_KEY, "endingPeriod.txt", locale),
                         "ENDINGPERIOD"));
        
        return list;
    } // end of getSelectOptionsList()    
    

    /**
     * Returns the select option value.
     * 
     * @return String
     */
    public String getSelectOption() {
      return selectOption;
    } // end of getSelectOption()
    
    
    /**
     * Sets the select option value.
     * 
     * @param value String
     */
    public void setSelectOption(String value) {
      selectOption = value;
    } // end of setSelectOption(String)
    
    
    
    /**
     * The label used at the basis for 'starting'.
     * 
     * @return String
     */
    public String getStartingPeriodLabel() {
        String periodType = getPeriodType();
        int level = getPeriodType(periodType);
        // Each code matches one level type from getShowOptionsList. An unknown code returns an
        // empty string, not null.
        switch (level) {
              case 32:
                return RB.getStringResource(RB_KEY, "startingYear.txt", locale);
              case 64:
                  return RB.getStringResource(RB_KEY, "startingHalfYear.txt", locale);
              case 128:
                  return RB.getStringResource(RB_KEY, "startingQuarter.txt", locale);
              case 256:
                  return RB.getStringResource(RB_KEY, "startingMonth.txt", locale);
              case 512:
                  return RB.getStringResource(RB_KEY, "startingWeek.txt", locale);
              case 1024:
                  return RB.getStringResource(RB_KEY, "startingDay.txt", locale);
              case 2048:
                  return RB.getStringResource(RB_KEY, "startingHour.txt", locale);
              case 4096:
                  return RB.getStringResource(RB_KEY, "startingMinute.txt", locale);
              case 8192:
                  return RB.getStringResource(RB_KEY, "startingSecond.txt", locale);
              case 16384:
                  return RB.getStringResource(RB_KEY, "startingUndefinedPeriod.txt", locale);
              default:
                  return "";
        } // end of switch
    } // end of getStartingPeriodLabel()
        

    
    /**
     * This is the list of starting period options that can be displayed to the user.
     * 
     * @return List
     */
    public List getStartingPeriodOptionsList() {
        List list = ListFactory.newList();   
    	String theFirstLabel = "";
    	String selectedLabel = "";
        String periodType = getPeriodType();
        int level = getPeriodType(periodType);
        switch (level) {
           case 32:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstYear.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedYear.txt", locale);
             break;
           case 64:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstHalfYear.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedHalfYear.txt", locale);
             break;   
           case 128:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstQuarter.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedQuarter.txt", locale);
             break;   
           case 256:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstMonth.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedMonth.txt", locale);
             break;   
           case 512:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstWeek.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedWeek.txt", locale);
             break;   
           case 1024:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstDay.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedDay.txt", locale);
             break;   
           case 2048:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstHour.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedHour.txt", locale);
             break;   
           case 4096:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstMinute.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedMinute.txt", locale);
             break;   
           case 8192:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstSecond.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedSecond.txt", locale);
             break;   
           case 16384:
             theFirstLabel = RB.getStringResource(RB_KEY, "theFirstPeriod.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedPeriod.txt", locale);
             break;
           default:
        	theFirstLabel = "";
        	selectedLabel = "";
             break;   
         } // end of switch
        
        // FIRSTPERIOD comes first and SELECTEDPERIOD second in this list.
        list.add(getPair(theFirstLabel, 
                         "FIRSTPERIOD"));
        
        list.add(getPair(selectedLabel, 
                         "SELECTEDPERIOD"));
        return list;
    } // end of getStartingPeriodOptionsList()
    
      
    /**
     * Returns the starting period option value.
     * 
     * @return String
     */
    public String getStartingPeriodOption() {
      return startingPeriodOption;
    } // end of getStartingPeriodOption()
    
    
    /**
     * Sets the starting period option value.
     * 
     * @param value String
     */
    public void setStartingPeriodOption(String value) {
      startingPeriodOption = value;
    } // end of setStartingPeriodOption(String)
    
      
    
    /**
     * The label used at the basis for 'ending'.
     * 
     * @return String
     */
    public String getEndingPeriodLabel() {
        String periodType = getPeriodType();
        int level = getPeriodType(periodType);
        switch (level) {
              case 32:
                return RB.getStringResource(RB_KEY, "endingYear.txt", locale);
              case 64:
                  return RB.getStringResource(RB_KEY, "endingHalfYear.txt", locale);
              case 128:
                  return RB.getStringResource(RB_KEY, "endingQuarter.txt", locale);
              case 256:
                  return RB.getStringResource(RB_KEY, "endingMonth.txt", locale);
              case 512:
                  return RB.getStringResource(RB_KEY, "endingWeek.txt", locale);
              case 1024:
                  return RB.getStringResource(RB_KEY, "endingDay.txt", locale);
              case 2048:
                  return RB.getStringResource(RB_KEY, "endingHour.txt", locale);
              case 4096:
                  return RB.getStringResource(RB_KEY, "endingMinute.txt", locale);
              case 8192:
                  return RB.getStringResource(RB_KEY, "endingSecond.txt", locale);
              case 16384:
                  return RB.getStringResource(RB_KEY, "endingUndefinedPeriod.txt", locale);
              default:
              return "";
        } // end of switch
    } // end of getEndingPeriodLabel()
        

    
    /**
     * This is the list of ending period options that can be displayed to the user.
     * 
     * @return List
     */
    public List getEndingPeriodOptionsList() {
        List list = ListFactory.newList();   
    	String theLastLabel = "";
    	String selectedLabel = "";
        String periodType = getPeriodType();
        int level = getPeriodType(periodType);
        switch (level) {
           case 32:
             theLastLabel = RB.getStringResource(RB_KEY, "theLastYear.txt", locale);
             selectedLabel = RB.getStringResource(RB_KEY, "selectedYear.txt", locale);
             break;
           case 64:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastHalfYear.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedHalfYear.txt", locale);
             break;   
           case 128:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastQuarter.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedQuarter.txt", locale);
             break;   
           case 256:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastMonth.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedMonth.txt", locale);
             break;   
           case 512:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastWeek.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedWeek.txt", locale);
             break;   
           case 1024:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastDay.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedDay.txt", locale);
             break;   
           case 2048:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastHour.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedHour.txt", locale);
             break;   
           case 4096:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastMinute.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedMinute.txt", locale);
             break;   
           case 8192:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastSecond.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedSecond.txt", locale);
             break;   
           case 16384:
        	 theLastLabel = RB.getStringResource(RB_KEY, "theLastPeriod.txt", locale);
        	 selectedLabel = RB.getStringResource(RB_KEY, "selectedPeriod.txt", locale);
            break;
           default:
      	 theLastLabel = "";
      	 selectedLabel = "";
            break;   
         } // end of switch
        
        // LASTPERIOD comes first and SELECTEDPERIOD second in this list.
        list.add(getPair(theLastLabel,
                         "LASTPERIOD"));
        
        list.add(getPair(selectedLabel,
                         "SELECTEDPERIOD"));
        
        return list;
    } // end of getEndingPeriodOptionsList()
    

    
      
    /**
     * Returns the ending period option value.
     * 
     * @return String
     */
    public String getEndingPeriodOption() {
      return endingPeriodOption;
    } // end of getEndingPeriodOption()
    
    
    /**
     * Sets the ending period option value.
     * 
     * @param value String
     */
    public void setEndingPeriodOption(String value) {
      endingPeriodOption = value;
    } // end of setEndingPeriodOption(String)
    
    /**
     * Gets the selected starting period.
     * 
     * @return the selectedStartingPeriod
     */
    public String getSelectedStartingPeriod() {
    	return selectedStartingPeriod;
    } // end of getSelectedStartingPeriod()
    
    /**
     * Gets the selected starting period label.
     * 
     * @return the selectedStartingPeriod label
     */
    public String getSelectedStartingPeriodLabel() {
    	// Lookup goes through the data source. The value passed may be null when no period is
    	// selected.
    	return dataSource.getLabel(selectedStartingPeriod);
    } // end of getSelectedStartingPeriodLabel()

    
    /**
     * Sets the selected starting period.
     * 
     * @param value String
     */
    public void setSelectedStartingPeriod(String value) {
      selectedStartingPeriod = value;
    } // end of setSelectedStartingPeriod(String)

    
    /**
     * Sets the selected starting period from a tree node.
     * 
     * @param treeNode TreeNode
     */
    public void setSelectedStartingPeriod(TreeNode treeNode) {
      // A null node clears the selection. A node that is not an OLAPMemberTreeNode leaves the
      // current selection unchanged.
      if (treeNode == null) {
      	  selectedStartingPeriod = null;
      	  return;
      }
      if (treeNode instanceof OLAPMemberTreeNode) {
          setSelectedStartingPeriod(((OLAPMemberTreeNode) treeNode).getValue());
      }
    } // end of setSelectedStartingPeriod(TreeNode)

    /**
     * Gets the selected ending period.
     * 
     * @return the selectedEndingPeriod
     */
    public String getSelectedEndingPeriod() {
    	return selectedEndingPeriod;
    } // end of getSelectedEndingPeriod()
    
    /**
     * Gets the selected ending period label.
     * 
     * @return the selectedEndingPeriod label
     */
    public String getSelectedEndingPeriodLabel() {
    	// Lookup goes through the data source. The value passed may be null when no period is
    	// selected.
    	return dataSource.getLabel(selectedEndingPeriod);
    } // end of getSelectedEndingPeriodLabel()

    
    /**
     * Sets the selected ending period.
     * 
     * @param value String
     */
    public void setSelectedEndingPeriod(String value) {
      selectedEndingPeriod = value;
    } // end of setSelectedEndingPeriod(String)

    
    /**
     * Sets the selected ending period from a tree node.
     * 
     * @param treeNode TreeNode
     */
    public void setSelectedEndingPeriod(TreeNode treeNode) {
      // A null node clears the selection. A node that is not an OLAPMemberTreeNode leaves the
      // current selection unchanged.
      if (treeNode == null) {
    	  selectedEndingPeriod = null;
    	  return;
      }
      if (treeNode instanceof OLAPMemberTreeNode) {
    	  setSelectedEndingPeriod(((OLAPMemberTreeNode) treeNode).getValue());
      }
    } // end of setSelectedEndingPeriod(TreeNode)

    
    
    /**
     * Gets the selectedPeriods array.
     * 
     * @return String[]
     */
    public String[] getSelectedPeriods() {
      return selectedPeriods;
    } // end of getSelectedPeriods()
    
    
    
    /**
     * Sets the selectedPeriods array.
     * 
     * @param values String[]
     */
    public void setSelectedPeriods(String[] values) {
      selectedPeriods = values;
    } // end of setSelectedPeriods(String[])
    

    /**
     * Resets values back to default.
     */
    public void resetValuesToDefault() {
      List periodTypes = dataSource.getPeriodTypes();
      // use the default period type when one is available
      if (periodTypes != null && periodTypes.size() > DEFAULT_PERIOD_TYPE_INDEX) {
    	  // Each period type entry is a String[] pair. Element [1] is the value handed to the data
    	  // source, not the label in element [0]. When the list has DEFAULT_PERIOD_TYPE_INDEX or
    	  // fewer entries, the period type keeps its current value.
    	  dataSource.setPeriodType(((String[]) periodTypes.get(DEFAULT_PERIOD_TYPE_INDEX))[1]);
      }
      // The count is reset to MINIMUM_N_PERIOD_VALUE, as a string.
      setNumberOfPeriods(getDefaultNumberOfPeriods());
      setShowOption(getDefaultShowOption());
      setSelectOption(getDefaultSelectOption());
      setStartingPeriodOption(getDefaultStartingPeriodOption());
      setEndingPeriodOption(getDefaultEndingPeriodOption());
      // The cast to String picks the String overload. A bare null would not compile, because it
      // matches both the String and the TreeNode setters.
      setSelectedStartingPeriod((String) null);
      setSelectedEndingPeriod((String) null);
    }

    
    /**
     * Get the default number of periods - minimum allowed value.
     * @return String
     */
    public String getDefaultNumberOfPeriods() {
      return String.valueOf(MINIMUM_N_PERIOD_VALUE);
    }

    
    /**
     * Get the default show option.
     * @return String
     */
    public String getDefaultShowOption() {
      return "NPERIODS";
    }

    
    /**
     * Get the default select option.
     * @return String
     */
    public String getDefaultSelectOption() {
      return "STARTINGPERIOD";
    }

    
    /**
     * Get the default starting period option.
     * @return String
     */
    public String getDefaultStartingPeriodOption() {
      return "FIRSTPERIOD";
    }
    
    
    /**
     * Get the default ending period option.
     * @return String
     */
    public String getDefaultEndingPeriodOption() {
      return "LASTPERIOD";
    }
    
     
    /**
     * Sets the modified flag.
     * 
     * @param modified boolean
     */
    public void setModified(boolean modified) {
    	this.modified = modified;
    }
    
    /**
     * Gets the modified flag.
     * 
     * @return boolean
     */
    public boolean isModified() {
    	return modified;
    }
   
    
    /**
     * Create a clone of this adapter.
     * 
     * @return Object
     */
    public Object clone() {
      try {
        OLAPTimeBasedFilterAdapter clone = (OLAPTimeBasedFilterAdapter) super.clone();
      
        clone.dataSource = (OLAPTimeBasedFilterAdapterDataSourceInterface) this.dataSource.clone();
        
        if (clone.dataSource != null) {
          return clone;
        }
        else {
          return null;
        }
    
      }
      catch (CloneNotSupportedException ex) {
        return null;
      }
    } // end of clone()

    
    // private member variables.    
    private Locale locale;
    private Map eventInfo;
    
    private Object filterExpression;
    private StepInterface filterStep;
    
    private String showOption;
    private String numberOfPeriods;
    private String selectOption;
    private String startingPeriodOption;
    private String endingPeriodOption;
    private String selectedStartingPeriod;
    private String selectedEndingPeriod;
    private String[] selectedPeriods;
    
    OLAPTimeBasedFilterAdapterDataSourceInterface dataSource;
    
    public static final String RB_KEY = "OLAPTimeBasedFilterAdapter.";

    // whether the panel is visible
    private boolean panelVisible;

    // modified flag
    private boolean modified;
    
	// flag whether it is executing in designer or runtime
	private boolean runtime = true;
	
	// minimum n period value we allow 
	public static int MINIMUM_N_PERIOD_VALUE = 1;
	
	// default period type index we use
	public static int DEFAULT_PERIOD_TYPE_INDEX = 0;

} // end of class OLAPTimeBasedFilterAdapter
