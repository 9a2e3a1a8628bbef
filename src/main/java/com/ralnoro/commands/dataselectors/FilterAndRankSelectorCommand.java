/*
 * Runs a selector dialog that filters or ranks an OLAP business query. show resolves a
 * BusinessQuery from the command model, wraps it with the current tuple element in a new
 * FilterAndRankModel and hands that to the selector. commit reads the string properties the caller
 * set (clear flags, filter or rank fields), builds a step through that model, applies it, and
 * records the outcome in eventInfo before cleanUp and the superclass commit. cancel only detaches
 * the models. getCommandStatus and isSupported tell an ActionSupportFilter whether and how the
 * command is offered for a model, data item and tuple element.
 */
package com.ralnoro.commands.dataselectors;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.actionprovider.CommandStatusInterface;
import com.ralnoro.actionprovider.CommandSupportedInterface;
import com.ralnoro.dataselectors.DataSelectorInterface;
import com.ralnoro.dataselectors.filterandrank.FilterAndRankModel;
import com.ralnoro.dataselectors.filterandrank.FilterAndRankModelInterface;
import com.ralnoro.dataselectors.filterandrank.FilterAxisEnum;
import com.ralnoro.dataselectors.filterandrank.FilterOperatorEnum;
import com.ralnoro.dataselectors.filterandrank.FilterTypeEnum;
import com.ralnoro.dataselectors.filterandrank.RankOrderEnum;
import com.ralnoro.dataselectors.filterandrank.RankTypeEnum;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.ChainedException;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setters must be called before commit, and show must run first so that selectorModel holds the
 * FilterAndRankModel that commit and the step builders read.
 */
public class FilterAndRankSelectorCommand extends BaseSelectorCommand
  implements CommandSupportedInterface, CommandStatusInterface
{
  public static final String RB_KEY = "FilterAndRankSelectorCommand.";

  private String action;
  protected Map actionInfo = new HashMap();
  /**
   * Static, so it holds the phase ("SHOW", "PROCESS" or "COMMIT") last entered by any instance,
   * not just this one.
   */
  public static String mode = "SHOW";
  /**
   * Starts as COLUMNS only through the two-argument constructor; commit overwrites it with the
   * model's filter axis just before each setStep.
   */
  FilterAxisEnum role;
  FilterTypeEnum filterType;
  FilterOperatorEnum filterCondition;
  /**
   * May be rewritten to "NULL" by createFilterStep, so the value read back after a commit can
   * differ from the value set.
   */
  String filterValue;
  RankOrderEnum rankOrder;
  String rankValue;
  RankTypeEnum rankType;
  String rankOption;
  String clearRow;
  String clearCol;
  private CommonLoggerInterface log = null;
  protected TupleElementInterface tupleElement;

  /**
   * Does not set role, so role stays null until a commit assigns it.
   */
  public FilterAndRankSelectorCommand()
  {
    this.log = LoggerRepository.getLogger(
      FilterAndRankSelectorCommand.class.getName(), 
      null);
    this.log.debug("_DEBUG_:default constructor");
  }

  public FilterAndRankSelectorCommand(String name)
  {
    // Passes a null action class, which gives the COLUMNS default for role.
    this(name, null);
  }

  public FilterAndRankSelectorCommand(String name, String actionClass)
  {
    super(name, actionClass);

    this.log = LoggerRepository.getLogger(
      FilterAndRankSelectorCommand.class.getName(), 
      null);

    this.log.debug(new StringBuffer().append("_DEBUG_:name=").append(name).append(", actionClass=").append(actionClass).toString());
    this.role = FilterAxisEnum.COLUMNS;
    this.filterCondition = null;
  }

  protected void show(Object object)
  {
    mode = "SHOW";
    this.log.debug("_DEBUG_:ENTERing show method");
    Object model = getModel();
    if (model != null)
    {
      this.log.debug("_DEBUG_:show: model class is ", model.getClass().getName());
      FilterAndRankModel newSelectorModel = null;
      // Any other model type is rejected with a localized message keyed under RB_KEY.
      if (!(model instanceof BusinessQuery) && !(model instanceof BusinessQueryProviderInterface))
      {
        throw new IllegalArgumentException(RB.getStringResource("FilterAndRankSelectorCommand.",
          "invalidModel.txt", getLocale()));
      }
      BusinessQuery businessQuery;
      if (model instanceof BusinessQuery)
      {
        businessQuery = (BusinessQuery)model;
      }
      else
      {
        // A provider that throws a RuntimeException is treated like one that returns no query:
        // show returns quietly without calling super.show.
        try
        {
          businessQuery = ((BusinessQueryProviderInterface)model).getBusinessQuery();
        }
        catch (RuntimeException e)
        {
          businessQuery = null;
        }
      }
      if (businessQuery == null)
      {
        return;
      }
      // Filtering and ranking is only available for OLAP data
      if (!businessQuery.getInputStructure().isOLAP())
      {
        throw new IllegalArgumentException(RB.getStringResource("FilterAndRankSelectorCommand.",
          "invalidModel.txt", getLocale()));
      }
      // A new model is built on every show, so nothing from an earlier dialog carries over into
      // this one.
      newSelectorModel = new FilterAndRankModel();
      newSelectorModel.setBusinessQuery(businessQuery);
      newSelectorModel.setTupleElement(getTupleElement());
      DataSelectorInterface selector = getSelector();
      if (selector != null && newSelectorModel != null)
      {
        setSelectorModel(newSelectorModel);
        selector.setSelectorModel(newSelectorModel);
      }
      else
      {
        this.log.error(" ERROR - selector or adapter is NULL!");
      }
      // Both maps are emptied before the superclass shows the selector, so no event or action data
      // from an earlier phase leaks into this one.
      this.eventInfo.clear();
      this.actionInfo.clear();
      this.log.debug("_DEBUG_:EXITing show method");
      super.show(object);
      return;
    }

    // With no model, super.show is not called, so the selector is never displayed.
    this.log.error(" ERROR - model is NULL!");
  }

  /**
   * Called at the end of both cancel and commit; assumes getSelector() returns a selector.
   */
  protected void cleanUp()
  {
    getSelector().setSelectorModel(null);
    setSelectorModel(null);
    setModel(null);
  }

  // Without a request attribute the command is running in a Swing client
  protected boolean isSwing()
  {
    return getAttribute("request") == null;
  }

  /**
   * Clears eventInfo before the superclass runs, so the superclass starts without event data from
   * show or a previous commit.
   */
  protected void process(Object object)
  {
    this.log.debug("_DEBUG_:ENTERing process method");
    mode = "PROCESS";
    this.eventInfo.clear();
    super.process(object);
    boolean modified = false;
    if (this.model instanceof BusinessQueryProviderInterface)
      ((BusinessQueryProviderInterface)this.model).getBusinessQuery();
    if (modified)
    {
      this.contentsChanged = true;
      this.eventSource = getModel();
      this.eventInfo.put("request", getAttribute("request"));
      this.eventInfo.put("response", getAttribute("response"));
    }
    this.actionInfo.clear();
    this.log.debug("_DEBUG_:EXITing process method");
  }

  /**
   * cleanUp runs before super.cancel, so the superclass already sees no selector model or command
   * model.
   */
  public void cancel(Object object)
  {
    this.log.debug("_DEBUG_:ENTERing cancel method");

    this.eventInfo.clear();

    cleanUp();

    super.cancel(object);

    this.log.debug("_DEBUG_:EXITing cancel method");
  }

  protected void commit(Object object)
    throws IOException
  {
    this.log.debug("_DEBUG_:ENTERing commit method...");
    mode = "COMMIT";
    this.eventInfo.clear();

    boolean changed = false;
    FilterAndRankModelInterface farModel = (FilterAndRankModelInterface)this.selectorModel;

    boolean commitOk;
    // A Swing client sets no request fields here; commitOk is true so applyChanges runs on
    // whatever the model already holds.
    if (isSwing())
    {
      commitOk = true;
    }
    else
    {
      commitOk = false;

      // Clear flags are handled before a new step is set, and a successful clear alone sets
      // changed, which later forces applyChanges even if step creation fails.
      if ("Y".equalsIgnoreCase(this.clearCol))
      {
        this.log.debug("_DEBUG_: Clearing COLUMN step...");
        if (farModel.clearStep(FilterAxisEnum.COLUMNS))
          changed = true;
      }
      if ("Y".equalsIgnoreCase(this.clearRow))
      {
        this.log.debug("_DEBUG_: Clearing ROW step...");
        if (farModel.clearStep(FilterAxisEnum.ROWS))
          changed = true;
      }
      StepInterface step = null;
      // Any filterType other than FILTER, null included, takes the rank path.
      if (FilterTypeEnum.FILTER == this.filterType)
      {
        if (null != (step = createFilterStep()))
        {
          try
          {
            // The axis comes from the model, not from the caller; an OLAPException from setStep
            // marks the commit as failed without rethrowing.
            this.role = farModel.getFilterAxis();
            farModel.setStep(step, this.role);
            commitOk = true;
          }
          catch (OLAPException e)
          {
            commitOk = false;
          }
        }
        else {
          commitOk = false;
        }
      }
      else if (null != (step = createRankStep()))
      {
        try
        {
          this.role = farModel.getFilterAxis();
          farModel.setStep(step, this.role);
          commitOk = true;
        }
        catch (OLAPException e)
        {
          commitOk = false;
        }
      }
      else
      {
        commitOk = false;
      }
    }

    // Example: clearCol is "Y" and clearStep returns true, but rankValue "abc" fails to parse.
    // commitOk is false and changed is true, so changes are still applied and events posted, while
    // "commit" is recorded as FALSE.
    if ((commitOk) || (changed))
    {
      try
      {
        // changed now reflects only applyChanges; if it throws, the assignment is skipped and
        // changed keeps its earlier value, so a prior clear can still trigger the refresh below.
        changed = farModel.applyChanges();
      }
      catch (ChainedException e)
      {
        commitOk = false;
        LoggerRepository.getLogger(getClass().getName(), null).error("An error occurred apply model changes!", e);
      }
     
      // Events are posted whenever this block runs, even after applyChanges failed; "ROW_COLUMN"
      // is set to "INITIALIZE" for listeners.
      this.contentsChanged = true;
      this.eventSource = getModel();
      this.eventInfo.put("request", getAttribute("request"));
      this.eventInfo.put("response", getAttribute("response"));
      this.eventInfo.put("ROW_COLUMN", "INITIALIZE");

      // Only a provider model is refreshed, with the query it currently returns; a refresh failure
      // is logged and does not change commitOk.
      if ((true == changed) && ((this.model instanceof BusinessQueryProviderInterface)))
      {
        try
        {
          ((BusinessQueryProviderInterface)this.model).
            refreshBusinessQuery(((BusinessQueryProviderInterface)this.model).getBusinessQuery());
        }
        catch (IntelligentQueryException e)
        {
          LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
        }
      }
    }

    // The commit flag is always recorded, then the models are released before the superclass
    // commit sees the event data.
    this.eventInfo.put("commit", commitOk ? Boolean.TRUE : Boolean.FALSE);
    cleanUp();
    super.commit(object);
    this.log.debug("_DEBUG_:Leaving commit method...");
  }

  /**
   * Returns null when selectorModel is not a FilterAndRankModelInterface, rankValue is null or
   * rankValue does not parse; ties are included only when rankOption equals "Y" in any case.
   */
  private StepInterface createRankStep()
  {
    FilterAndRankModelInterface farModel = null;
    boolean okToCommit = false;
    boolean includeTies = false;
    Number value = null;
    includeTies = "Y".equalsIgnoreCase(this.rankOption);
    StepInterface step;
    if ((this.selectorModel instanceof FilterAndRankModelInterface))
    {
      farModel = (FilterAndRankModelInterface)this.selectorModel;
      okToCommit = true;
      if (null != this.rankValue)
      {
        // The integer instance stops at the decimal separator, so "3.7" in an English locale
        // parses to 3, and that is the count passed to the model.
        NumberFormat formatter = NumberFormat.getIntegerInstance(getLocale());
        try
        {
          value = formatter.parse(this.rankValue);
        }
        catch (ParseException e)
        {
          okToCommit = false;
        }
      }
      else
      {
        okToCommit = false;
      }
    }

    if ((null != farModel) && (true == okToCommit))
    {
      step = (StepInterface)farModel.createRankStep(
        this.rankOrder, value.intValue(), includeTies, this.rankType);
    }
    else
    {
      step = null;
    }

    return step;
  }

  /**
   * Returns null unless filterValue is a missing-value marker or parses as a locale number.
   */
  private StepInterface createFilterStep()
  {
    FilterAndRankModelInterface farModel = null;
    boolean okToCommit = false;
    Number value = null;
    StepInterface step;
    if ((this.selectorModel instanceof FilterAndRankModelInterface))
    {
      farModel = (FilterAndRankModelInterface)this.selectorModel;
      okToCommit = false;
      if (null != this.filterValue)
      {
        // "null" and "." both stand for a missing value
        if (("null".equalsIgnoreCase(this.filterValue)) || (".".equals(this.filterValue)))
        {
          okToCommit = true;
          // Normalised so that both spellings reach the model as the same literal.
          this.filterValue = "NULL";
        }
        else
        {
          // The parsed number only validates the text; the original string, not value, is what
          // createFilterStep receives.
          NumberFormat formatter = NumberFormat.getNumberInstance(getLocale());
          try
          {
            value = formatter.parse(this.filterValue);
            okToCommit = true;
          }
          catch (ParseException e)
          {
          }
        }
      }
    }

    if ((null != farModel) && (true == okToCommit))
    {
      step = (StepInterface)farModel.createFilterStep(
        this.filterCondition, this.filterValue);
    }
    else
    {
      step = null;
    }

    return step;
  }

  public String getFilterCondition()
  {
    // Enum-backed getters return the enum's toString, or null when unset.
    return null == this.filterCondition ? null : this.filterCondition.toString();
  }

  public void setFilterCondition(FilterOperatorEnum filterCondition) {
    this.filterCondition = filterCondition;
  }

  public void setFilterCondition(String name) {
    setFilterCondition(FilterOperatorEnum.findType(name));
  }

  public void setAction(String value) {
    this.action = value;
  }

  public String getAction() {
    return this.action;
  }

  /**
   * Returns the hex identity hash, which identifies the object instance regardless of equals or
   * hashCode; null input gives null.
   */
  protected static String getID(Object object) {
    String id = null;
    if (object != null) {
      id = Integer.toHexString(System.identityHashCode(object));
    }
    return id;
  }

  /**
   * Checks run in order and the first match wins: a FractionOfTotalExpression data item gives 4; a
   * tuple containing a TOTAL or SUBTOTAL element gives 2; a non-OLAP query gives 2; an OLAP query
   * gives the result of _getCommandStatus; no resolvable query gives 0.
   */
  public int getCommandStatus(ActionSupportFilter actionFilter)
  {
    int result = 0;
    Object model = actionFilter.getAttribute("model");
    BusinessQuery businessQuery = null;

    if ((model instanceof BusinessQueryProviderInterface))
      businessQuery = ((BusinessQueryProviderInterface)model).getBusinessQuery();
    else if ((model instanceof BusinessQuery))
      businessQuery = (BusinessQuery)model;
    else if ((model instanceof FilterAndRankModelInterface)) {
      businessQuery = (BusinessQuery)((FilterAndRankModelInterface)model).getBusinessQuery();
    }
    Object dataItem = actionFilter.getAttribute("dataItem");
    if ((dataItem != null) && ((dataItem instanceof DataItem))) {
      try {
        DataItem di = (DataItem)dataItem;
        if ((di != null) && ((di.getExpression() instanceof FractionOfTotalExpression))) {
          result = 4;
          return result; 
        }

        Object tupleElement = actionFilter.getAttribute("tupleElement");
        if ((tupleElement != null) && ((tupleElement instanceof TupleElementInterface))) {
          TupleInterface tuple = ((TupleElementInterface)tupleElement).getTuple();

          // An OLAPException while reading the tuple is swallowed and evaluation falls through to
          // the query checks.
          TupleElementInterface[] elements = tuple.getElements(0, -1);
          for (int i = 0; i < elements.length; i++) {
            TupleElementType tType = 
              elements[i].getType();

            if ((TupleElementType.TOTAL.equals(tType)) || 
              (TupleElementType.SUBTOTAL.equals(tType))) {
              result = 2;
              return result;
            }
          }
        }
      } catch (OLAPException ox) {
      }
    }
    if (null != businessQuery) {
      if (businessQuery.getInputStructure().isOLAP()) {
        try {
          List items = businessQuery.getResultItems(Role.COLUMN);
          // Row items are appended to the column list so one scan covers both axes; a
          // MetadataException leaves result at 0.
          items.addAll(businessQuery.getResultItems(Role.ROW));
          result = _getCommandStatus(items);
        } catch (MetadataException mx) {
        }
      } else result = 2;
    }
    return result;
  }

  /**
   * Returns 0 as soon as any item supports a rank step or a data-based filter step, otherwise 4;
   * an empty list gives 4.
   */
  private int _getCommandStatus(List items)
  {
    int size = items.size();
    for (int i = 0; i < size; i++) {
      DataItem dataItem = (DataItem)items.get(i);
      if ((dataItem.isActionSupported(DataItemActionType.STEP_RANK)) || 
        (dataItem.isActionSupported(DataItemActionType.STEP_DATABASED_FILTER))) {
        return 0;
      }
    }
    return 4;
  }

  /**
   * True whenever a query can be resolved from the model attribute in any of the three accepted
   * forms; unlike getCommandStatus, OLAP support is not checked here.
   */
  public boolean isSupported(ActionSupportFilter actionFilter)
  {
    Object model = actionFilter.getAttribute("model");
    BusinessQuery businessQuery = null;
    if ((model instanceof BusinessQueryProviderInterface))
      businessQuery = ((BusinessQueryProviderInterface)model).getBusinessQuery();
    else if ((model instanceof BusinessQuery))
      businessQuery = (BusinessQuery)model;
    else if ((model instanceof FilterAndRankModelInterface)) {
      businessQuery = (BusinessQuery)((FilterAndRankModelInterface)model).getBusinessQuery();
    }
    if (businessQuery != null) 
      return true;
    return false;
  }

  public void execute(Object object)
  {
    super.execute(object);
  }

  /**
   * Must be set before show, which copies it into the new selector model.
   */
  public void setTupleElement(TupleElementInterface tupleElement) {
    this.tupleElement = tupleElement;
  }

  public TupleElementInterface getTupleElement() {
    return this.tupleElement;
  }

  public void setModel(Object object) {
    super.setModel(object);
  }

  public String getFilterType() {
    return null == this.filterType ? null : this.filterType.toString();
  }

  public void setFilterType(FilterTypeEnum filterType) {
    this.filterType = filterType;
  }

  /**
   * The text is looked up with FilterTypeEnum.findType; the result decides whether commit builds a
   * filter or a rank step.
   */
  public void setFilterType(String typeText) {
    this.filterType = FilterTypeEnum.findType(typeText);
  }

  public String getFilterValue() {
    return this.filterValue;
  }

  public void setFilterValue(String filterValue) {
    this.filterValue = filterValue;
  }

  public String getRankType() {
    return null == this.rankType ? null : this.rankType.toString();
  }

  public void setRankType(RankTypeEnum rankType) {
    this.rankType = rankType;
  }

  public void setRankType(String text) {
    this.setRankType(RankTypeEnum.findType(text));
  }

  public String getRankOrder() {
    return null == this.rankOrder ? null : this.rankOrder.toString();
  }

  public void setRankOrder(RankOrderEnum order) {
    this.rankOrder = order;
  }

  public void setRankOrder(String text) {
    this.setRankOrder(RankOrderEnum.findType(text));
  }

  public String getRankValue() {
    return this.rankValue;
  }

  /**
   * Parsed in createRankStep with the command's locale, so digit grouping follows that locale.
   */
  public void setRankValue(String rankValue) {
    this.rankValue = rankValue;
  }

  public String getRankOption() {
    return this.rankOption;
  }

  /**
   * Only "Y", in any case, includes ties; every other value, null included, excludes them.
   */
  public void setRankOption(String rankOption) {
    this.rankOption = rankOption;
  }

  public String getClearCol() {
    return this.clearCol;
  }

  /**
   * "Y" in any case clears the column step on a non-Swing commit; clearRow works the same for the
   * row step.
   */
  public void setClearCol(String clearCol) {
    this.clearCol = clearCol;
  }

  public String getClearRow() {
    return this.clearRow;
  }

  public void setClearRow(String clearRow) {
    this.clearRow = clearRow;
  }
}
