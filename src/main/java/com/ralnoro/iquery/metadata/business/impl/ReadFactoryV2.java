/*
 * Turns an element name read from a stored model into a new, empty model object of the matching
 * class. A name is looked up in a static map that gives an integer, and a switch on that integer
 * decides the result: it calls a constructor, calls a PersistenceProvider factory method, or hands
 * back a shared VALUE object. The map is built and checked once, in the static initializer. Its
 * integers must be unique, must start at 0 and must have no gaps, and every name from
 * XMLV2.getIQObjectElementNames must be a key, or class initialization fails. Callers reach the
 * factory through getInstance and newObject, and the instance holds no state of its own.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.FilterCascade;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.PromptedTimeRangeFilter;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPMemberStringExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.PromptedTimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.CompareWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.InQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbedded;
import com.ralnoro.iquery.strategies.combined.LookThroughDataSelectionWithEmbedded;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state is static and is only read once class initialization has finished, so the single
 * instance returned by getInstance adds nothing beyond a handle for calling newObject.
 */
public final class ReadFactoryV2 {
  /**
   * Read once, when this class initializes. A later change to the flag in ExtraLoggingContexts is
   * not seen here, because this copy keeps the value it had at class load.
   */
  private static final boolean _debugLogReadFlowDetails = ExtraLoggingContexts._debugLogReadFlowDetails;
  /**
   * Forwards to ExtraLoggingContexts. The caller tests _debugLogReadFlowDetails first, so the
   * message text is only built when read-flow logging is on.
   */
  private static void debugLogReadFlowDetails(String msg) {
    ExtraLoggingContexts.debugLogReadFlowDetails(msg);
  }
  
  /**
   * Private, so factorySingleton is the only instance that can exist.
   */
  private ReadFactoryV2() {}

  /**
   * Created during static initialization, before ELEMENT_TO_SWITCH_VALUE is filled. This is
   * harmless because the constructor reads no static state.
   */
  private static final ReadFactoryV2 factorySingleton = new ReadFactoryV2();

  /**
   * Switch values for model element kinds. Each value must be used by exactly one name in
   * ELEMENT_TO_SWITCH_VALUE, and together the values must run 0, 1, 2 and onward with no gap, as
   * verifyFactoryIntegrity checks. With 105 the highest value in use, a new kind takes 106 and
   * needs both a map entry and a case in pvtStaticNewObject.
   */
  private static final int CHANGE_HISTORY_ITEM = 0;
  private static final int COMPOUND_FILTER = 1;
  private static final int DATA_ITEM = 2;
  private static final int DATA_ITEM_REFERENCE = 3;
  private static final int DATA_SOURCE_CUBE = 4;
  private static final int DATA_SOURCE_TABLE = 5;
  private static final int DRILL_THROUGH_TO_DETAIL = 6;
  private static final int FILTER_ITEM = 7;
  private static final int GOVERNING = 8;
  private static final int JOIN = 9;
  private static final int LOOKUP_BY_DATA_ITEM = 10;
  private static final int LOOKUP_LIST = 11;
  private static final int LOOKUP_NOT_ALLOWED = 12;
  private static final int LOOKUP_VALUE = 13;
  private static final int MAP_FOLDER = 14;
  private static final int PROMPT = 15;
  private static final int DATA_SOURCE_COLUMN = 16;
  private static final int RUN_STORED_PROCESS = 17;
  private static final int OMA_CALCULATED_MEASURE = 18;
  private static final int OMA_COLUMN = 19;
  private static final int OMA_CUBE = 20;
  private static final int OMA_DATABASE_SCHEMA = 21;
  private static final int OMA_DIMENSION = 22;
  private static final int OMA_HIERARCHY = 23;
  private static final int OMA_OLAP_SCHEMA = 24;
  private static final int OMA_QUALIFIED_LEVEL = 25;
  private static final int OMA_MEASURE = 26;
  private static final int OMA_SAS_LIBRARY = 27;
  private static final int OMA_SAS_OLAP_SERVER = 28;
  private static final int OMA_SAS_WORKSPACE_SERVER = 29;
  private static final int OMA_TABLE = 30;
  private static final int JFS_STORED_PROCESS = 31;
  private static final int INMEMORY_TABLE = 32;
  private static final int INMEMORY_COLUMN = 33;

  /**
   * Expression kinds continue the same numbering. The blank-line groups are only for reading,
   * because the integrity check treats all constants as one sequence.
   */
  private static final int EXPR_COMPOUND_CONDITIONAL = 34;
  private static final int EXPR_CONSTANT = 35;
  private static final int EXPR_DATE_VALUE = 36;
  private static final int EXPR_TIME_VALUE = 37;
  private static final int EXPR_TIMESTAMP_VALUE = 38;
  private static final int EXPR_FRACTION_OF_TOTAL = 39;
  private static final int OLAP_TIME_MEASURE = 40;
  private static final int EXPR_FUNCTION_CALL = 41;
  private static final int EXPR_MULTIPLE_CONDITIONAL = 42;
  private static final int EXPR_RASE = 43;
  private static final int EXPR_STRING_EXPRESSION = 44;
  
  /**
   * OLAP filter expression kinds. The OLAP slicer filter, member tuple, member string and
   * resource-aware string expressions are numbered further down, at 101, 102, 99 and 103, so
   * numeric order does not follow these groups.
   */
  private static final int OLAPEXPR_DATA_BASED_FILTER_BETWEEN = 45;
  private static final int OLAPEXPR_DATA_BASED_FILTER = 46;
  private static final int OLAPEXPR_MEMBER_FILTER = 47;
  
  /**
   * Relational predicate kinds. Each is built as one of the SimpleConditionalExpression_* classes
   * from the relational expr package.
   */
  private static final int RELEXPR_BETWEEN = 48;
  private static final int RELEXPR_COMPARISON = 49;
  private static final int RELEXPR_CONTAINS = 50;
  private static final int RELEXPR_IN = 51;
  private static final int RELEXPR_LIKE = 52;
  private static final int RELEXPR_TEST_FOR_NULL = 53;

  /**
   * The relational rank filter here and the OLAP rank filter at 61 are both built from classes
   * with the simple name DataItemRankFilter. The import resolves to the relational one, so the
   * OLAP case names its class in full.
   */
  private static final int RELATIONAL_DATA_ITEM_RANK_FILTER = 54;

  private static final int OLAP_BUSINESS_QUERY_DATA_BASED_FILTER = 55;
  private static final int OLAP_BUSINESS_QUERY_RANK_FILTER = 56;
  private static final int OLAP_DATA_ITEM_DATA_BASED_FILTER = 57;
  private static final int OLAP_DATA_ITEM_MEMBER_FILTER = 58;
  private static final int OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER = 59;
  private static final int OLAP_DATA_ITEM_NAVIGATION_FILTER = 60;
  private static final int OLAP_DATA_ITEM_RANK_FILTER = 61;
  private static final int OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER = 62;
  private static final int OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER = 63;
  private static final int OLAP_DATA_ITEM_TIME_NPERIODS_FILTER = 64;
  private static final int OLAP_DATA_ITEM_TIME_RANGE_FILTER = 65;

  private static final int OLAP_COMPOUND_STEP = 66;

  private static final int CONDITIONAL_EXPR_ADAPTER = 67;

  private static final int DATA_ITEM_FORMATTING_EXPRESSION = 68;
  private static final int RELATIVE_DATE_VALUE_EXPRESSION = 69;
  private static final int RELATIVE_TIMESTAMP_VALUE_EXPRESSION = 70;
  private static final int TIME_FIRST_LAST_PERIODS_FILTER_EXP = 71;
  private static final int TIME_N_PARELLEL_PERIODS_FILTER_EXP = 72;
  private static final int TIME_N_PERIODS_FILTER_EXP = 73;
  private static final int TIME_RANGE_FILTER_EXP = 74;
  
  /**
   * Filter-set kinds, built from the FilterSet*Impl classes of this package.
   */
  private static final int REQUIRED_DATASOURCES = 75;
  private static final int FILTER_SET = 76;
  private static final int FILTERSET_RULES = 77;
  private static final int FILTERSETRULE_ITEMS = 78;

  /**
   * LOCALE, LINKED_HASHMAP and MAP_ENTRY get no model class of their own. Their cases in the
   * switch ask PersistenceProvider for a reading provider instead.
   */
  private static final int LOCALE = 79;
  private static final int SELECTED_ITEM = 80;
  private static final int STRING_ONLY_KEY_VALUES_MAPPING = 81;
  private static final int OLAP_DATA_ITEM_SORT_CRITERIA = 82;
  private static final int LINKED_HASHMAP = 83;
  private static final int MAP_ENTRY = 84;
  private static final int QUERY_PROPERTIES = 85;
  
  /**
   * Top-level containers: the information map and the four data selection variants, two of which
   * come from the strategies.combined package.
   */
  private static final int INFORMATION_MAP = 86;
  private static final int DATA_SELECTION = 87;
  private static final int LOOK_THROUGH_DATA_SELECTION = 88;
  private static final int DATA_SELECTION_WITH_EMBEDDED = 89;
  private static final int LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED = 90;
  
  private static final int OLAP_QUERY_SORT_CRITERIA = 91;
  private static final int EXPR_COMPARE_WITH_QUERY_RESULTS = 92;
  private static final int EXPR_IN_QUERY_RESULTS = 93;
  
  private static final int FILTER_CASCADE_RULE = 94;
  private static final int FILTER_CASCADE = 95;
  private static final int OLAP_PROMPTED_TIME_RANGE_FILTER = 96;
  private static final int OLAP_ALL_LEVEL = 97;
  private static final int ASSOCIATED_PROMPT = 98;
  private static final int OLAPEXPR_MEMBER_STRING_EXPRESSION = 99;
  private static final int OLAP_PROMPTED_TIME_RANGE_FILTER_EXP = 100;
  private static final int OLAPEXPR_SLICER_FILTER = 101;
  private static final int OLAPEXPR_MEMBERTUPLE = 102;
  private static final int OLAPEXPR_RASE = 103;
  
  /**
   * 105 and 104 are the highest values in use. With no gaps from 0, the map must therefore hold
   * exactly 106 names.
   */
  private static final int COLUMN_MANAGER = 104;
  private static final int OVERRIDDEN_QUERY_PROPERTIES = 105;

  /**
   * Returns the shared instance. newObject only delegates to a static method, so every caller gets
   * the same behavior from it.
   */
  static public ReadFactoryV2 getInstance() {return factorySingleton;}

  /**
   * Keys are element names exactly as stored, matched case-sensitively through String.equals.
   * Values are boxed switch constants. The map uses raw types, so the casts in pvtStaticNewObject
   * and verifyFactoryIntegrity rely on every value being an Integer. It is filled only in the
   * static block below and is not changed afterwards.
   */
  private static final HashMap ELEMENT_TO_SWITCH_VALUE = new HashMap(150);
  static {
    // Each put ties one element name to one switch constant. If the same name is put twice with
    // different values, the later put replaces the earlier one. One constant is then left without
    // a name, and the contiguity check in verifyFactoryIntegrity reports it.
    ELEMENT_TO_SWITCH_VALUE.put("Change", new Integer(CHANGE_HISTORY_ITEM));
    ELEMENT_TO_SWITCH_VALUE.put("CompoundFilter", new Integer(COMPOUND_FILTER));
    // The filter cascade names sit out of numeric order. Where a put appears has no effect, only
    // its value matters.
    ELEMENT_TO_SWITCH_VALUE.put("FilterCascadeRule", new Integer(FILTER_CASCADE_RULE));
    ELEMENT_TO_SWITCH_VALUE.put("FilterCascade", new Integer(FILTER_CASCADE));
    ELEMENT_TO_SWITCH_VALUE.put("DataItem", new Integer(DATA_ITEM));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemReference", new Integer(DATA_ITEM_REFERENCE));
    ELEMENT_TO_SWITCH_VALUE.put("DataSourceCube", new Integer(DATA_SOURCE_CUBE));
    ELEMENT_TO_SWITCH_VALUE.put("DataSourceTable", new Integer(DATA_SOURCE_TABLE));
    ELEMENT_TO_SWITCH_VALUE.put("DrillThroughToDetail", new Integer(DRILL_THROUGH_TO_DETAIL));
    ELEMENT_TO_SWITCH_VALUE.put("Filter", new Integer(FILTER_ITEM));
    ELEMENT_TO_SWITCH_VALUE.put("Governing", new Integer(GOVERNING));
    ELEMENT_TO_SWITCH_VALUE.put("Join", new Integer(JOIN));
    ELEMENT_TO_SWITCH_VALUE.put("LookupByDataItem", new Integer(LOOKUP_BY_DATA_ITEM));
    ELEMENT_TO_SWITCH_VALUE.put("LookupList", new Integer(LOOKUP_LIST));
    ELEMENT_TO_SWITCH_VALUE.put("LookupNotAllowed", new Integer(LOOKUP_NOT_ALLOWED));
    ELEMENT_TO_SWITCH_VALUE.put("LookupValue", new Integer(LOOKUP_VALUE));
    ELEMENT_TO_SWITCH_VALUE.put("MapFolder", new Integer(MAP_FOLDER));
    ELEMENT_TO_SWITCH_VALUE.put("Prompt", new Integer(PROMPT));
    // The element name differs from the constant name. DSColumn maps to DATA_SOURCE_COLUMN, which
    // builds a QualifiedColumnImpl.
    ELEMENT_TO_SWITCH_VALUE.put("DSColumn", new Integer(DATA_SOURCE_COLUMN));
    ELEMENT_TO_SWITCH_VALUE.put("RunStoredProcess", new Integer(RUN_STORED_PROCESS));
    // Repos* element names map to the OMA_* constants and classes. ReposLevel builds an
    // OMAQualifiedLevel, and ReposWorkspaceServer builds an OMASASWorkspaceServer.
    ELEMENT_TO_SWITCH_VALUE.put("ReposCalculatedMeasure", new Integer(OMA_CALCULATED_MEASURE));
    ELEMENT_TO_SWITCH_VALUE.put("ReposColumn", new Integer(OMA_COLUMN));
    ELEMENT_TO_SWITCH_VALUE.put("ReposCube", new Integer(OMA_CUBE));
    ELEMENT_TO_SWITCH_VALUE.put("ReposDatabaseSchema", new Integer(OMA_DATABASE_SCHEMA));
    ELEMENT_TO_SWITCH_VALUE.put("ReposDimension", new Integer(OMA_DIMENSION));
    ELEMENT_TO_SWITCH_VALUE.put("ReposHierarchy", new Integer(OMA_HIERARCHY));
    ELEMENT_TO_SWITCH_VALUE.put("ReposOlapSchema", new Integer(OMA_OLAP_SCHEMA));
    ELEMENT_TO_SWITCH_VALUE.put("ReposLevel", new Integer(OMA_QUALIFIED_LEVEL));
    ELEMENT_TO_SWITCH_VALUE.put("ReposMeasure", new Integer(OMA_MEASURE));
    ELEMENT_TO_SWITCH_VALUE.put("ReposSASLibrary", new Integer(OMA_SAS_LIBRARY));
    ELEMENT_TO_SWITCH_VALUE.put("ReposSASOlapServer", new Integer(OMA_SAS_OLAP_SERVER));
    ELEMENT_TO_SWITCH_VALUE.put("ReposWorkspaceServer", new Integer(OMA_SAS_WORKSPACE_SERVER));
    ELEMENT_TO_SWITCH_VALUE.put("ReposTable", new Integer(OMA_TABLE));
    ELEMENT_TO_SWITCH_VALUE.put("JFSStoredProcess", new Integer(JFS_STORED_PROCESS));
    ELEMENT_TO_SWITCH_VALUE.put("InMemoryTable", new Integer(INMEMORY_TABLE));
    ELEMENT_TO_SWITCH_VALUE.put("InMemoryColumn", new Integer(INMEMORY_COLUMN));
    ELEMENT_TO_SWITCH_VALUE.put("CompoundConditionalExpr", new Integer(EXPR_COMPOUND_CONDITIONAL));
    ELEMENT_TO_SWITCH_VALUE.put("Constant", new Integer(EXPR_CONSTANT));
    ELEMENT_TO_SWITCH_VALUE.put("DateValue", new Integer(EXPR_DATE_VALUE));
    ELEMENT_TO_SWITCH_VALUE.put("TimeValue", new Integer(EXPR_TIME_VALUE));
    ELEMENT_TO_SWITCH_VALUE.put("TimestampValue", new Integer(EXPR_TIMESTAMP_VALUE));
    ELEMENT_TO_SWITCH_VALUE.put("FractionOfTotal", new Integer(EXPR_FRACTION_OF_TOTAL));
    ELEMENT_TO_SWITCH_VALUE.put("TimeExpressionMeasure", new Integer(OLAP_TIME_MEASURE));
    ELEMENT_TO_SWITCH_VALUE.put("FunctionCall", new Integer(EXPR_FUNCTION_CALL));
    ELEMENT_TO_SWITCH_VALUE.put("MultipleConditionalExpr", new Integer(EXPR_MULTIPLE_CONDITIONAL));
    ELEMENT_TO_SWITCH_VALUE.put("ResourceAwareStringExpr", new Integer(EXPR_RASE));
    ELEMENT_TO_SWITCH_VALUE.put("StringExpr", new Integer(EXPR_STRING_EXPRESSION));

    // OLAPBetweenExpr builds DataBasedFilterExpression_Between, so the between form of the OLAP
    // data-based filter has its own element name.
    ELEMENT_TO_SWITCH_VALUE.put("OLAPBetweenExpr", new Integer(OLAPEXPR_DATA_BASED_FILTER_BETWEEN));
    ELEMENT_TO_SWITCH_VALUE.put("DataBasedFilterExpr", new Integer(OLAPEXPR_DATA_BASED_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("MemberFilterExpr", new Integer(OLAPEXPR_MEMBER_FILTER));
    // SlicerFilterExpr takes 101, far from its neighbors. This is fine as long as the whole set of
    // values keeps no gaps.
    ELEMENT_TO_SWITCH_VALUE.put("SlicerFilterExpr", new Integer(OLAPEXPR_SLICER_FILTER));

    // Relational predicate element names are short words such as Between, Compare and In. They are
    // matched exactly, so a stored element named "Comparison" would not be found.
    ELEMENT_TO_SWITCH_VALUE.put("Between", new Integer(RELEXPR_BETWEEN));
    ELEMENT_TO_SWITCH_VALUE.put("Compare", new Integer(RELEXPR_COMPARISON));
    ELEMENT_TO_SWITCH_VALUE.put("ContainsExpr", new Integer(RELEXPR_CONTAINS));
    ELEMENT_TO_SWITCH_VALUE.put("In", new Integer(RELEXPR_IN));
    ELEMENT_TO_SWITCH_VALUE.put("LikeExpr", new Integer(RELEXPR_LIKE));
    ELEMENT_TO_SWITCH_VALUE.put("NullTest", new Integer(RELEXPR_TEST_FOR_NULL));

    // The two rank filters are told apart only by element name: DataItemRelationalRankFilter here
    // and DataItemOLAPRankFilter below.
    ELEMENT_TO_SWITCH_VALUE.put("DataItemRelationalRankFilter", new Integer(RELATIONAL_DATA_ITEM_RANK_FILTER));

    ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryDataBasedFilter", new Integer(OLAP_BUSINESS_QUERY_DATA_BASED_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("BusinessQueryRankFilter", new Integer(OLAP_BUSINESS_QUERY_RANK_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemDataBasedFilter", new Integer(OLAP_DATA_ITEM_DATA_BASED_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemMemberFilter", new Integer(OLAP_DATA_ITEM_MEMBER_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemMemberPropertiesFilter", new Integer(OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemNavigationFilter", new Integer(OLAP_DATA_ITEM_NAVIGATION_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemOLAPRankFilter", new Integer(OLAP_DATA_ITEM_RANK_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeFirstLastPeriodsFilter", new Integer(OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeNParallelPeriodsFilter", new Integer(OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeNPeriodsFilter", new Integer(OLAP_DATA_ITEM_TIME_NPERIODS_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("DataItemTimeRangeFilter", new Integer(OLAP_DATA_ITEM_TIME_RANGE_FILTER));
    // PromptedTimeRangeFilter and its expression form PromptedTimeRangeFilterExpr are separate
    // kinds, with values 96 and 100.
    ELEMENT_TO_SWITCH_VALUE.put("PromptedTimeRangeFilter", new Integer(OLAP_PROMPTED_TIME_RANGE_FILTER));
    ELEMENT_TO_SWITCH_VALUE.put("PromptedTimeRangeFilterExpr", new Integer(OLAP_PROMPTED_TIME_RANGE_FILTER_EXP));

    ELEMENT_TO_SWITCH_VALUE.put("CompoundStep", new Integer(OLAP_COMPOUND_STEP));

    ELEMENT_TO_SWITCH_VALUE.put("ConditionalExprAdapter", new Integer(CONDITIONAL_EXPR_ADAPTER));

    ELEMENT_TO_SWITCH_VALUE.put("DataItemFormattingExpr", new Integer(DATA_ITEM_FORMATTING_EXPRESSION));
    ELEMENT_TO_SWITCH_VALUE.put("RelativeDateValueExpr", new Integer(RELATIVE_DATE_VALUE_EXPRESSION));
    ELEMENT_TO_SWITCH_VALUE.put("RelativeTimestampValueExpr", new Integer(RELATIVE_TIMESTAMP_VALUE_EXPRESSION));
    ELEMENT_TO_SWITCH_VALUE.put("TimeFirstLastPeriodsFilterExpr", new Integer(TIME_FIRST_LAST_PERIODS_FILTER_EXP));
    ELEMENT_TO_SWITCH_VALUE.put("TimeNParallelPeriodsFilterExpr", new Integer(TIME_N_PARELLEL_PERIODS_FILTER_EXP));
    ELEMENT_TO_SWITCH_VALUE.put("TimeNPeriodsFilterExpr", new Integer(TIME_N_PERIODS_FILTER_EXP));
    ELEMENT_TO_SWITCH_VALUE.put("TimeRangeFilterExpr", new Integer(TIME_RANGE_FILTER_EXP));

    // Filter-set element names, one for each level: the set, its rules and the items of a rule.
    ELEMENT_TO_SWITCH_VALUE.put("RequiredDataSources", new Integer(REQUIRED_DATASOURCES));
    ELEMENT_TO_SWITCH_VALUE.put("FilterSet", new Integer(FILTER_SET));
    ELEMENT_TO_SWITCH_VALUE.put("FilterSetRules", new Integer(FILTERSET_RULES));
    ELEMENT_TO_SWITCH_VALUE.put("FilterSetRuleItems", new Integer(FILTERSETRULE_ITEMS));

    ELEMENT_TO_SWITCH_VALUE.put("Locale", new Integer(LOCALE));
    ELEMENT_TO_SWITCH_VALUE.put("SelectedItem", new Integer(SELECTED_ITEM));
    ELEMENT_TO_SWITCH_VALUE.put("StringOnlyKeyValuesMapping", new Integer(STRING_ONLY_KEY_VALUES_MAPPING));
    ELEMENT_TO_SWITCH_VALUE.put("OlapDataItemSortCriteria", new Integer(OLAP_DATA_ITEM_SORT_CRITERIA));
    // LinkedHashMap and MapEntry are element names for stored maps and their entries. The switch
    // gives them PersistenceProvider readers rather than collection objects.
    ELEMENT_TO_SWITCH_VALUE.put("LinkedHashMap", new Integer(LINKED_HASHMAP));
    ELEMENT_TO_SWITCH_VALUE.put("MapEntry", new Integer(MAP_ENTRY));
    ELEMENT_TO_SWITCH_VALUE.put("QueryProperties", new Integer(QUERY_PROPERTIES));
    ELEMENT_TO_SWITCH_VALUE.put("OverriddenQueryProperties", new Integer(OVERRIDDEN_QUERY_PROPERTIES));
    // InformationMap and the data selection names build the top-level containers. The WithEmbedded
    // variants come from the strategies.combined package.
    ELEMENT_TO_SWITCH_VALUE.put("InformationMap", new Integer(INFORMATION_MAP));
    ELEMENT_TO_SWITCH_VALUE.put("DataSelection", new Integer(DATA_SELECTION));
    ELEMENT_TO_SWITCH_VALUE.put("DataSelectionWithEmbedded", new Integer(DATA_SELECTION_WITH_EMBEDDED));
    ELEMENT_TO_SWITCH_VALUE.put("LookThroughDataSelection", new Integer(LOOK_THROUGH_DATA_SELECTION));
    ELEMENT_TO_SWITCH_VALUE.put("LookThroughDataSelectionWithEmbedded", new Integer(LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED));

    // The element name SortCriteria maps to OLAP_QUERY_SORT_CRITERIA. It is kept apart from
    // OlapDataItemSortCriteria, which builds a different class.
    ELEMENT_TO_SWITCH_VALUE.put("SortCriteria", new Integer(OLAP_QUERY_SORT_CRITERIA));
    ELEMENT_TO_SWITCH_VALUE.put("CompareWithQueryResults", new Integer(EXPR_COMPARE_WITH_QUERY_RESULTS));
    ELEMENT_TO_SWITCH_VALUE.put("InQueryResults", new Integer(EXPR_IN_QUERY_RESULTS));
    
    ELEMENT_TO_SWITCH_VALUE.put("AllLevel", new Integer(OLAP_ALL_LEVEL));
    ELEMENT_TO_SWITCH_VALUE.put("MemberStringExpr", new Integer(OLAPEXPR_MEMBER_STRING_EXPRESSION));
    ELEMENT_TO_SWITCH_VALUE.put("MemberTuple", new Integer(OLAPEXPR_MEMBERTUPLE));
    ELEMENT_TO_SWITCH_VALUE.put("OlapResourceAwareStringExpr", new Integer(OLAPEXPR_RASE));
    ELEMENT_TO_SWITCH_VALUE.put("AssociatedPrompt", new Integer(ASSOCIATED_PROMPT));
    ELEMENT_TO_SWITCH_VALUE.put("ColumnMgr", new Integer(COLUMN_MANAGER));

    // Runs after every put. A throw here happens during static initialization, so the JVM wraps it
    // in ExceptionInInitializerError, and any later use of this class then fails with
    // NoClassDefFoundError.
    verifyFactoryIntegrity();
  }

  /**
   * Returns one of three things. For a known element name it gives a new empty model object,
   * except that the two lookup kinds give a shared VALUE object. For a name not in the map it
   * gives null, so the caller has to handle null for unknown elements.
   */
  public AbstractBase newObject(String name) {
    return pvtStaticNewObject(name);  // all of the processing is delegated to a static method
  }

  // ----------------------------------------------------------------------------------------------
  // the entire factory is in this one method
  // ----------------------------------------------------------------------------------------------
  private static AbstractBase pvtStaticNewObject(String name) {
    // Tested first so the StringBuffer message is only assembled when read-flow logging is on.
    if (_debugLogReadFlowDetails) {
      debugLogReadFlowDetails(new StringBuffer().append("   ReadFactoryV2 is creating new item for element name: ").append(name).toString());
    }
    // A name missing from the map gives a null indexObj. So does a null name, since HashMap.get
    // accepts a null key and no null key was put.
    Integer indexObj = (Integer)ELEMENT_TO_SWITCH_VALUE.get(name);
    // Stays null for an unknown name, and that null is returned as it is. No exception is raised
    // in that case.
    AbstractBase out = null;
    if (indexObj != null) {
      // Unboxed once so the switch can compare it with the int constants used as case labels.
      int switchValue = indexObj.intValue();
	  // Each case produces exactly one result. verifyFactoryIntegrity compares map values with
	  // XMLV2 names but not with these case labels. The default branch is therefore the only place
	  // that catches a constant put in the map without a matching case here.
	  switch(switchValue) {
		// Most cases call a no-argument constructor. The object returned therefore carries no data
		// from the element, and only its class is decided here.
		case CHANGE_HISTORY_ITEM : out = new ChangeHistoryItem();         break;
		case COMPOUND_FILTER     : out = new CompoundFilterImpl();       break;
        case DATA_ITEM           : out = new DataItemImpl();             break;
        case DATA_ITEM_REFERENCE : out = new DataItemReferenceImpl();    break;
        case DATA_SOURCE_CUBE    : out = new DataSourceCubeImpl();       break;
        case DATA_SOURCE_TABLE   : out = new DataSourceTableImpl();      break;
        case DRILL_THROUGH_TO_DETAIL  : out = new DrillThroughToDetailImpl(); break;
        case FILTER_ITEM         : out = new FilterItemImpl();           break;
        case GOVERNING           : out = new GoverningImpl();            break;
        case JOIN                : out = new JoinImpl();                 break;
        // Not a new object: every LookupByDataItem element yields the same LookupByDataItem.VALUE
        // reference. Two elements of this kind therefore give results that are identical by ==.
        case LOOKUP_BY_DATA_ITEM : out = LookupByDataItem.VALUE;         break;
        case LOOKUP_LIST         : out = new LookupList();               break;
        // Same shared-value pattern as LOOKUP_BY_DATA_ITEM, returning LookupNotAllowed.VALUE every
        // time.
        case LOOKUP_NOT_ALLOWED  : out = LookupNotAllowed.VALUE;         break;
        case LOOKUP_VALUE        : out = new LookupValue();              break;
        case MAP_FOLDER          : out = new MapFolderImpl();            break;
        case PROMPT              : out = new PromptImpl();               break;
        // Reached through the element name DSColumn. The class built is QualifiedColumnImpl, not a
        // class named after the constant.
        case DATA_SOURCE_COLUMN  : out = new QualifiedColumnImpl();      break;
        case RUN_STORED_PROCESS  : out = new RunStoredProcessImpl();     break;
        // Repository-backed physical objects from the physical.oma package, one for each Repos*
        // element name.
        case OMA_CALCULATED_MEASURE  : out = new OMACalculatedMeasure();         break;
        case OMA_COLUMN              : out = new OMAColumn();                     break;
        case OMA_CUBE                : out = new OMACube();                       break;
        case OMA_DATABASE_SCHEMA     : out = new OMADatabaseSchema();             break;
        case OMA_DIMENSION           : out = new OMADimension();                  break;
        case OMA_HIERARCHY           : out = new OMAHierarchy();                  break;
        case OMA_OLAP_SCHEMA         : out = new OMAOlapSchema();                 break;
        case OMA_QUALIFIED_LEVEL     : out = new OMAQualifiedLevel();             break;
        case OMA_MEASURE             : out = new OMAMeasure();                    break;
        case OMA_SAS_LIBRARY         : out = new OMASASLibrary();         break;
        case OMA_SAS_OLAP_SERVER     : out = new OMASASOlapServer();      break;
        case OMA_SAS_WORKSPACE_SERVER : out = new OMASASWorkspaceServer(); break;
        case OMA_TABLE               : out = new OMATable();                      break;
        // Stored process, in-memory table and in-memory column objects come from the physical.jfs
        // and physical.inmemory packages.
        case JFS_STORED_PROCESS	      : out = new JFSStoredProcess();	       break;
        case INMEMORY_TABLE          : out = new InMemoryTable();         break;
        case INMEMORY_COLUMN         : out = new InMemoryColumn();        break;
    
        //------------- Expressions -------------
        case EXPR_COMPOUND_CONDITIONAL : out = new CompoundConditionalExpression();    break;
        // Expression nodes from the expr package. Like the model objects above, they are built
        // empty.
        case EXPR_CONSTANT             : out = new ConstantExpression();               break;
        case EXPR_DATE_VALUE           : out = new DateValueExpression();              break;
        case EXPR_TIME_VALUE           : out = new TimeValueExpression();              break;
        case EXPR_TIMESTAMP_VALUE      : out = new TimestampValueExpression();         break;
        case EXPR_FRACTION_OF_TOTAL    : out = new FractionOfTotalExpression();        break;
        // Although grouped with the expressions, TimeExpressionMeasure comes from the expr.olap
        // package.
        case OLAP_TIME_MEASURE         : out = new  TimeExpressionMeasure();         break;
        case EXPR_FUNCTION_CALL        : out = new FunctionCall(); break; // on the reading pass, 'descriptor' will not be known at this time (2-stage init)
        case EXPR_MULTIPLE_CONDITIONAL : out = new MultipleConditionalExpression();    break;
        case EXPR_RASE                 : out = new ResourceAwareStringExpression();    break;
        case EXPR_STRING_EXPRESSION    : out = new StringExpression();                 break;
        
        // ---------- OLAP predicate and filter expressions ----------
        case OLAPEXPR_DATA_BASED_FILTER_BETWEEN : out = new DataBasedFilterExpression_Between(); break;
        // OLAP data-based and member filter expressions. The between form has its own class on the
        // line above.
        case OLAPEXPR_DATA_BASED_FILTER         : out = new DataBasedFilterExpression();         break;
        case OLAPEXPR_MEMBER_FILTER             : out = new MemberFilterExpression();            break;

        // ---------- relational predicate expressions ----------
        case RELEXPR_BETWEEN         : out = new SimpleConditionalExpression_Between();     break;
        // Relational comparison, contains, in, like and null-test predicates. Each has its own
        // class, so the predicate kind is fixed by the element name alone.
        case RELEXPR_COMPARISON      : out = new SimpleConditionalExpression_Comparison();  break;
        case RELEXPR_CONTAINS        : out = new SimpleConditionalExpression_Contains();    break;
        case RELEXPR_IN              : out = new SimpleConditionalExpression_In();          break;
        case RELEXPR_LIKE            : out = new SimpleConditionalExpression_Like();        break;
        case RELEXPR_TEST_FOR_NULL   : out = new SimpleConditionalExpression_TestForNull(); break;
        // Built from the relational DataItemRankFilter that the import names. Its OLAP namesake is
        // built further down.
        case RELATIONAL_DATA_ITEM_RANK_FILTER : out = new DataItemRankFilter(); break;
    
        // OLAP filters applied at the business-query level rather than to a single data item.
        case OLAP_BUSINESS_QUERY_DATA_BASED_FILTER : out = new BusinessQueryDataBasedFilter(); break;
        case OLAP_BUSINESS_QUERY_RANK_FILTER       : out = new BusinessQueryRankFilter(); break;
    
        // OLAP filters applied to one data item. They come from the step.olap package.
        case OLAP_DATA_ITEM_DATA_BASED_FILTER           : out = new DataItemDataBasedFilter(); break;
        case OLAP_DATA_ITEM_MEMBER_FILTER               : out = new DataItemMemberFilter(); break;
        case OLAP_DATA_ITEM_MEMBER_PROPERTIES_FILTER    : out = new DataItemMemberPropertiesFilter(); break;
        case OLAP_DATA_ITEM_NAVIGATION_FILTER           : out = new DataItemNavigationFilter(); break;
        // Fully qualified because the imported DataItemRankFilter is the relational class that
        // RELATIONAL_DATA_ITEM_RANK_FILTER uses.
        case OLAP_DATA_ITEM_RANK_FILTER                 : out = new com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter(); break;
        case OLAP_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER : out = new DataItemTimeFirstLastPeriodsFilter(); break;
        case OLAP_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER  : out = new DataItemTimeNParallelPeriodsFilter(); break;
        case OLAP_DATA_ITEM_TIME_NPERIODS_FILTER        : out = new DataItemTimeNPeriodsFilter(); break;
        case OLAP_DATA_ITEM_TIME_RANGE_FILTER           : out = new DataItemTimeRangeFilter(); break;
        case OLAP_PROMPTED_TIME_RANGE_FILTER            : out = new PromptedTimeRangeFilter(); break;
        // CompoundStep comes from the step package, although its constant is named as an OLAP
        // kind.
        case OLAP_COMPOUND_STEP         : out = new CompoundStep(); break;
        case CONDITIONAL_EXPR_ADAPTER   : out = new ConditionalExpressionAdapter(); break;

        // Formatting and relative date and timestamp expressions from the relational expr package.
        case DATA_ITEM_FORMATTING_EXPRESSION : out = new DataItemFormattingExpression(); break;
        case RELATIVE_DATE_VALUE_EXPRESSION  : out = new RelativeDateValueExpression(); break;
        case RELATIVE_TIMESTAMP_VALUE_EXPRESSION       : out = new RelativeTimestampValueExpression(); break;
        // Time filter expressions from the expr.olap package, paired with the DataItemTime* filter
        // steps above.
        case TIME_FIRST_LAST_PERIODS_FILTER_EXP        : out = new TimeFilterFirstLastPeriodsExpression(); break;
        case TIME_N_PARELLEL_PERIODS_FILTER_EXP        : out = new TimeFilterNParallelPeriodsExpression(); break;
        case TIME_N_PERIODS_FILTER_EXP                 : out = new TimeFilterNPeriodsExpression();         break;
        // Value 100 sits between 73 and 74. The order of cases has no effect on which one runs.
        case OLAP_PROMPTED_TIME_RANGE_FILTER_EXP       : out = new PromptedTimeRangeFilterExpression();    break;
        case TIME_RANGE_FILTER_EXP                     : out = new TimeRangeFilterExpression();            break;
        
        // The four filter-set kinds each build their own *Impl class from this package.
        case REQUIRED_DATASOURCES : out = new RequiredDataSourcesImpl();       break;
        case FILTER_SET           : out = new FilterSetImpl();       break;
        case FILTERSET_RULES      : out = new FilterSetRulesImpl();       break;
        case FILTERSETRULE_ITEMS  : out = new FilterSetRuleItemsImpl();       break;
		// Gets a provider from PersistenceProvider rather than calling a constructor. Its return
		// type must be an AbstractBase for this assignment to compile.
		case LOCALE               : out = PersistenceProvider.newProviderForReadingLocale();                 break;
        case SELECTED_ITEM        : out = new SelectedItem(); break;
        // StringOnlyKeyValuesMapping and OlapDataItemSortCriteria are built from classes in this
        // package without an Impl suffix.
        case STRING_ONLY_KEY_VALUES_MAPPING : out = new StringOnlyKeyValuesMapping(); break;
        case OLAP_DATA_ITEM_SORT_CRITERIA : out = new OlapDataItemSortCriteria(); break;
        // LinkedHashMap and MapEntry elements likewise get reading providers rather than
        // collection objects.
        case LINKED_HASHMAP       : out = PersistenceProvider.newProviderForReadingLinkedHashMap(); break;
        case MAP_ENTRY            : out = PersistenceProvider.newProviderForReadingMapEntry(); break;
        // QueryProperties and OverriddenQueryProperties are separate element kinds with separate
        // classes, values 85 and 105.
        case QUERY_PROPERTIES     : out = new QueryProperties(); break;
        case OVERRIDDEN_QUERY_PROPERTIES     : out = new OverriddenQueryProperties(); break;
        // Information map and the four data selection classes. The WithEmbedded pair come from the
        // strategies.combined package.
        case INFORMATION_MAP      : out = new InformationMapImpl(); break;
        case DATA_SELECTION       : out = new DataSelectionImpl(); break;
        case LOOK_THROUGH_DATA_SELECTION : out = new LookThroughDataSelectionImpl(); break;
        case DATA_SELECTION_WITH_EMBEDDED : out = new DataSelectionWithEmbedded(); break;
        case LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED : out = new LookThroughDataSelectionWithEmbedded(); break;
        // Each SortCriteria element gets a provider for a single OLAP query sort criterion.
        case OLAP_QUERY_SORT_CRITERIA : out = PersistenceProvider.newProviderForReadingOneOlapQuerySortCriteria(); break;
        // Expressions that test a value against the results of another query, from the relational
        // expr package.
        case EXPR_COMPARE_WITH_QUERY_RESULTS : out = new CompareWithQueryResultsExpression(); break;
        case EXPR_IN_QUERY_RESULTS : out = new InQueryResultsExpression(); break;
        // The filter cascade rule is an Impl class of this package, while FilterCascade itself
        // comes from the business package.
        case FILTER_CASCADE_RULE : out = new FilterCascadeRuleImpl(); break;
        case FILTER_CASCADE : out = new FilterCascade(); break;
        // AllLevel comes from the physical.olap package, and ColumnManagerImpl from this package.
        case OLAP_ALL_LEVEL : out = new AllLevel(); break;
        case COLUMN_MANAGER : out = new ColumnManagerImpl(); break;
        // The associated prompt, like the locale and the map kinds, is created through a
        // PersistenceProvider reader.
        case ASSOCIATED_PROMPT : out = PersistenceProvider.newProviderForReadingAssociatedPrompt(); break;
        // OLAP member string, slicer filter, member tuple and OLAP resource-aware string
        // expressions are the values 99 to 103 apart from 100.
        case OLAPEXPR_MEMBER_STRING_EXPRESSION : out = new OLAPMemberStringExpression(); break;
        case OLAPEXPR_SLICER_FILTER : out = new SlicerFilterExpression(); break;
        case OLAPEXPR_MEMBERTUPLE : out = new MemberTuple(); break;
        case OLAPEXPR_RASE : out = new OLAPResourceAwareStringExpression(); break;
        // Reports both the name and its switch value. For example, a new constant 106 put in the
        // map without a case here would raise this error and show switchValue=106.
        default: throw new IQueryServicesRuntimeException(new StringBuffer().
          append("Code bug in ReadFactoryV2.  No logic for creating a model item for the element named \"").
          append(name).
          append("\" (switchValue=").
          append(switchValue).
          append(")").toString());
      }
    }

    // Either the object built by the switch or null for an unknown name.
    return out;
  }
  
  // ----------------------------------------------------------------------------------------------
  // validates that the element-name-to-integer switch values are:
  //   - unique
  //   - non-negative
  //   - contiguous 
  // also, ensures that there is an explicit element-name to integer mapping for every element
  // name listed by XMLV2
  // ----------------------------------------------------------------------------------------------
  private static void verifyFactoryIntegrity() {
    // get the minimum value and the maximum value
    int minValue = Integer.MAX_VALUE;
    // Starting at 0 is enough because negative values are rejected before min and max are updated.
    int maxValue = 0;
    // Keyed by the switch value itself, so a second name with the same value is caught when put
    // returns the earlier entry. Sized at twice the entry count to leave spare room.
    Map tempMap = new HashMap(ELEMENT_TO_SWITCH_VALUE.size() * 2);
    for (Iterator iter = ELEMENT_TO_SWITCH_VALUE.values().iterator(); iter.hasNext();) {
      // Walks the map's values, not its names, because uniqueness and range are properties of the
      // integers.
      Object valueObject = iter.next();

      // Guards the cast. A value of any other type skips the sign and range updates but still goes
      // through the duplicate check below.
      if (valueObject instanceof Integer) {
        int value = ((Integer)valueObject).intValue();
        // A negative value is rejected at once, before it can lower minValue.
        if (value < 0) {
          throw new IQueryServicesRuntimeException(new StringBuffer().
            append("Code bug in ReadFactoryV2:  All switch values must be non-negative.  Found: ").
            append(value).toString());
        }
        // Tracks the smallest and largest values seen so the gap test below can compare the span
        // of values with the entry count.
        minValue = Math.min(value, minValue);
        maxValue = Math.max(value, maxValue);
      }

      // put returns the value already stored for an equal key, so a non-null result means two
      // names share this integer.
      Object obj = tempMap.put(valueObject, valueObject);
      if (obj != null) {
        throw new IQueryServicesRuntimeException(new StringBuffer().
          append("IQ code bug in the ReadFactoryV2 class:  More than one element name is mapped to the same integer value.  The integer value is: ").
          append(valueObject).toString());
      }
    }
    // With the current constants min is 0 and max is 105, so range is 106, which must equal the
    // number of names.
    int range = maxValue - minValue + 1;
    // Duplicates were already rejected, so min 0 together with range equal to the map size means
    // the values are exactly 0 to size minus 1. For example, adding a name with value 107 but none
    // for 106 gives size 107 and range 108, so the check fails.
    boolean valuesAreContiguous = ((minValue == 0) && (range == ELEMENT_TO_SWITCH_VALUE.size()));

    if (valuesAreContiguous) {
      // make sure there is no "orphan" in the XMLV2 constant values and the ReadFactoryV2's switch values
      List objectElementNames = XMLV2.getIQObjectElementNames();
      int nameCount = objectElementNames.size();
      // Indexed access over the list. A single name without a mapping stops the loop and fails
      // class initialization.
      for (int i = 0; i < nameCount; i++) {
        String objElementName = (String)objectElementNames.get(i);
        // An exact key match is required, so a difference in spelling or letter case between XMLV2
        // and the puts above counts as missing.
        boolean found = ELEMENT_TO_SWITCH_VALUE.containsKey(objElementName);
        if (!found) {
          throw new IQueryServicesRuntimeException(new StringBuffer().append(
            "No element name-to-index mapping found for element \"").append(objElementName).append("\" in ").
            append("the ReadFactoryV2 class.").toString());
        }
      }
    } else {
      // Reached when the smallest value is not 0 or there is a gap. Duplicates and negative values
      // were already reported by their own messages in the loop.
      throw new IQueryServicesRuntimeException("IQ code bug in the ReadFactoryV2 class:  All switch values are not contiguous starting with 0.");
    }
  }

}
