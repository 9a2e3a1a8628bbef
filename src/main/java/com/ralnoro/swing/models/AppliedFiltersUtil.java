/*
 * Turns the filters, step filters and slicer selections of a business query or data selection into
 * localized description strings, as plain text or HTML fragments. The public getAppliedFilters
 * overloads narrow to one entry that sorts the model into relational, OLAP or ROLAP and hands it
 * to getAppliedRelationalFilters or getAppliedOLAPFilters; other public methods describe a single
 * filter item, axis step or data item step. Relational text comes from a selection-tree adapter as
 * maps keyed "Text", "Cond" and "Nest" that getFormattedExpressionString joins, while OLAP text is
 * built per expression or step by getTextForExpression and getTextForStep, which resolve member
 * names to labels through cube metadata. All wording comes from a format map keyed by the
 * constants below, normally built by getFormatMap. Metadata that a method opens through
 * getMetadata is released in that method's finally block, while metadata handed in by a caller is
 * left for the caller to release.
 */
package com.ralnoro.swing.models;

import com.ralnoro.dataselectors.filterandrank.FilterAndRankModel;
import com.ralnoro.dataselectors.filterandrank.RankOrderEnum;
import com.ralnoro.dataselectors.filterandrank.RankTypeEnum;
import com.ralnoro.dataselectors.filters.BaseAdvancedFilterObjectFactory;
import com.ralnoro.dataselectors.filters.BaseFilterObjectFactory;
import com.ralnoro.dataselectors.filters.BusinessQueryToAdvancedFilterModelAdapter;
import com.ralnoro.dataselectors.filters.DefaultFilterItem;
import com.ralnoro.dataselectors.filters.FilterLogicTestNodeInterface;
import com.ralnoro.dataselectors.filters.FilterValueFormatter;
import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterValueFormatter;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeFilterUtil;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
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
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MemberLevelComparator;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.swing.visuals.dataselectors.Util;
import com.ralnoro.text.Message;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.Strings;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for generating the text for filters
 * that are applied to a business query or a data selection
 */

public class AppliedFiltersUtil {

    // Resource Bundle Key
    public static final String RB_KEY = "AppliedFiltersUtil."; 

    // Internal variables
    private static StringExpressionUtil expressionUtil = StringExpressionUtil.getInstance();
    
    /**
     * Values accepted by getFormatMap to choose which condition-format set it merges in; the
     * SYMBOL and TEXT sets load bundle keys ending in SymbolFormat.txt and TextFormat.txt
     * respectively.
     */
    public static final String CONDITION_FORMAT_SYMBOL = "CONDITION_FORMAT_SYMBOL";
    public static final String CONDITION_FORMAT_TEXT = "CONDITION_FORMAT_TEXT";
    
    /**
     * The NO_LABEL variants load keys with a _NoLabel suffix, and unlike the labelled sets they
     * take their rank and date formats from this class's own bundle rather than from the
     * filter-and-rank and relational-filter bundles.
     */
    public static final String CONDITION_FORMAT_SYMBOL_NO_LABEL = "CONDITION_FORMAT_SYMBOL_NO_LABEL";
    public static final String CONDITION_FORMAT_TEXT_NO_LABEL = "CONDITION_FORMAT_TEXT_NO_LABEL";
    
    /**
     * Condition keys serve as keys of the format map, not as bundle keys; getFormatForOperator,
     * getTextForExpression, processRolapBusinessQueryFilters and setConditionMessageFormats look
     * formats up by these names, so a format map built by hand must use the same strings.
     */
    public static final String IS_EQUALS = "IS_EQUALS";
    public static final String IS_NOT_EQUALS = "IS_NOT_EQUALS";
    public static final String IS_IN_LIST = "IS_IN_LIST";
    public static final String IS_NOT_IN_LIST = "IS_NOT_IN_LIST";
    public static final String IS_LESS_THAN = "IS_LESS_THAN";
    public static final String IS_LESS_THAN_OR_EQUAL = "IS_LESS_THAN_OR_EQUAL";
    public static final String IS_GREATER_THAN = "IS_GREATER_THAN";
    public static final String IS_GREATER_THAN_OR_EQUAL = "IS_GREATER_THAN_OR_EQUAL";
    public static final String IS_BEFORE = "IS_BEFORE";
    public static final String IS_BEFORE_OR_EQUAL = "IS_BEFORE_OR_EQUAL";
    public static final String IS_AFTER = "IS_AFTER";
    public static final String IS_AFTER_OR_EQUAL = "IS_AFTER_OR_EQUAL";
    public static final String IS_BETWEEN = "IS_BETWEEN";
    public static final String IS_NOT_BETWEEN = "IS_NOT_BETWEEN";
    public static final String IS_NULL = "IS_NULL";
    public static final String IS_NOT_NULL = "IS_NOT_NULL";
    public static final String IS_MISSING_VALUE = "IS_MISSING_VALUE";
    public static final String IS_NOT_MISSING_VALUE = "IS_NOT_MISSING_VALUE";
    public static final String CONTAINS = "CONTAINS";
    public static final String DOES_NOT_CONTAIN = "DOES_NOT_CONTAIN";
    public static final String LIKE = "LIKE";
    public static final String NOT_LIKE = "NOT_LIKE";
    public static final String IS_IN_LIST_OR_EQUAL_TO = "IS_IN_LIST_OR_EQUAL_TO";
    public static final String IS_NOT_IN_LIST_OR_EQUAL_TO = "IS_NOT_IN_LIST_OR_EQUAL_TO";
    /**
     * The OLAP equality formats are applied with a single argument, the joined member labels, by
     * member filter expressions and steps and by the secured slicer lines in
     * getSecuredSlicerMembersFilters.
     */
    public static final String OLAP_EQUAL_TO = "OLAP_EQUAL_TO";
    public static final String OLAP_IS_NOT_EQUAL_TO = "OLAP_IS_NOT_EQUAL_TO";
    /**
     * Rank format keys; in the labelled sets they are read from the filter-and-rank bundle under
     * the "FilterAndRankModel." prefix, in the no-label sets from this class's bundle.
     */
    public static final String RANK_WITH_TIES = "RANK_WITH_TIES";
    public static final String RANK_WITHOUT_TIES = "RANK_WITHOUT_TIES";
    public static final String RANK_SUM_WITH_TIES = "RANK_SUM_WITH_TIES";
    public static final String RANK_SUM_WITHOUT_TIES = "RANK_SUM_WITHOUT_TIES";
    
    /**
     * Both are two-argument formats applied as (label, filter text): ROW_COLUMN_FILTER for row and
     * column axis steps in getBusinessQueryStepFilterDescription, STEP_FILTER for data item step
     * filters and any label joined by addLabelTextToFilterText.
     */
    public static final String ROW_COLUMN_FILTER = "ROW_COLUMN_FILTER";
    public static final String STEP_FILTER = "STEP_FILTER";
    
    /**
     * Keys of the optional span map; each value is an attribute string written inside an opening
     * span tag around label, filter text or logical operator, and an absent or empty value means
     * the text is emitted without a span.
     */
    public static final String FILTER_TEXT_SPAN = "Filter_Text_Span";
    public static final String LOGICAL_OPERATOR_SPAN = "Logical_Operator_Span";
    public static final String FILTER_LABEL_SPAN = "Filter_Label_Span";

    /* OLAP time filter types */
    public static final String TIME_LAST_PERIODS_RELATIVE_FILTER = "Time_Last_Periods_Relative_Filter";
    /**
     * Time filter format keys loaded by getFormatMap for every format type. The FIRST and LAST
     * periods formats take (n, level name, member); the RELATIVE forms take (n, level name, first
     * or last level wording, member), where the member is the level's own first or last member.
     */
    public static final String TIME_FIRST_PERIODS_RELATIVE_FILTER = "Time_First_Periods_Relative_Filter";
    public static final String TIME_LAST_PERIODS_FILTER = "Time_Last_Periods_Filter";
    public static final String TIME_FIRST_PERIODS_FILTER = "Time_First_Periods_Filter";
    public static final String TIME_PARALLEL_PERIODS_ABSOLUTE_TO_ABSOLUTE_FILTER = "Time_Parallel_Periods_Asolute_To_Absolute_Filter";
    public static final String TIME_PARALLEL_PERIODS_RELATIVE_TO_RELATIVE_FILTER = "Time_Parallel_Periods_Relative_To_Relative_Filter";
    public static final String TIME_PARALLEL_PERIODS_RELATIVE_TO_ABSOLUTE_FILTER = "Time_Parallel_Periods_Relative_To_Absolute_Filter";    
    public static final String TIME_PARALLEL_PERIODS_ABSOLUTE_TO_RELATIVE_FILTER = "Time_Parallel_Periods_Asolute_To_Relative_Filter";
    /**
     * In the range keys, ABSOLUTE means the start or end member is given by name and RELATIVE
     * means it was null and is replaced by the level's first member (start) or last member (end),
     * as chosen in getOLAPTimeRangeFilterText.
     */
    public static final String TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER = "Time_Range_Absolute_To_Absolute_Filter";
    public static final String TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER = "Time_Range_Relative_To_Relative_Filter";
    public static final String TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER = "Time_Range_Relative_To_Absolute_Filter";
    public static final String TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER = "Time_Range_Absolute_To_Relative_Filter";
    
    /**
     * Format prompt and prompt array names
     */
    public static final String PROMPT_FORMAT = "PromptFormat";
    

    /**
     * Builds a fresh map on each call by reading every string from the bundles for the given
     * locale, so callers that format many filters can reuse one map from getFormatMap instead of
     * rebuilding it. Keys are the condition constants plus ROW_COLUMN_FILTER, STEP_FILTER, the
     * rank keys and PROMPT_FORMAT.
     */
    private static Map getConditionSymbolFormats(Locale locale) {
        Map conditionSymbolMap = new HashMap();
        conditionSymbolMap.put(IS_EQUALS,
            RB.getStringResource(RB_KEY, "IS_EQUALS.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NOT_EQUALS,
            RB.getStringResource(RB_KEY, "IS_NOT_EQUALS.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_IN_LIST.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NOT_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_LESS_THAN,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_LESS_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN_OR_EQUAL.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_GREATER_THAN,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_GREATER_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN_OR_EQUAL.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_BETWEEN.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NOT_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_NOT_BETWEEN.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NULL,
            RB.getStringResource(RB_KEY, "IS_NULL.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NOT_NULL,
            RB.getStringResource(RB_KEY, "IS_NOT_NULL.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_MISSING_VALUE.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NOT_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_NOT_MISSING_VALUE.SymbolFormat.txt", locale));
        conditionSymbolMap.put(CONTAINS,
            RB.getStringResource(RB_KEY, "CONTAINS.SymbolFormat.txt", locale));
        conditionSymbolMap.put(DOES_NOT_CONTAIN,
            RB.getStringResource(RB_KEY, "DOES_NOT_CONTAIN.SymbolFormat.txt", locale));
        conditionSymbolMap.put(LIKE,
            RB.getStringResource(RB_KEY, "LIKE.SymbolFormat.txt", locale));
        conditionSymbolMap.put(NOT_LIKE,
            RB.getStringResource(RB_KEY, "NOT_LIKE.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_IN_LIST_OR_EQUAL_TO.SymbolFormat.txt", locale));
        conditionSymbolMap.put(IS_NOT_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST_OR_EQUAL_TO.SymbolFormat.txt", locale));
        conditionSymbolMap.put(OLAP_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_EQUAL_TO.SymbolFormat.txt", locale));
        conditionSymbolMap.put(OLAP_IS_NOT_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_IS_NOT_EQUAL_TO.SymbolFormat.txt", locale));
        // ROW_COLUMN_FILTER and STEP_FILTER read the same bundle keys in the symbol and text sets,
        // so only the no-label sets change these two layouts.
        conditionSymbolMap.put(ROW_COLUMN_FILTER,
            RB.getStringResource(RB_KEY, "ROW_COLUMN_FILTER.fmt.txt", locale));
        conditionSymbolMap.put(STEP_FILTER,
            RB.getStringResource(RB_KEY, "STEP_FILTER.fmt.txt", locale));
        conditionSymbolMap.put(RANK_WITH_TIES,
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankWithTiesFormat.txt.fmt", locale));
        conditionSymbolMap.put(RANK_WITHOUT_TIES, 
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankWithoutTiesFormat.txt.fmt", locale));
        conditionSymbolMap.put(RANK_SUM_WITH_TIES, 
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankSumWithTiesFormat.txt.fmt", locale));
        conditionSymbolMap.put(RANK_SUM_WITHOUT_TIES, 
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankSumWithoutTiesFormat.txt.fmt", locale));
        // Now pick up the date keys from the relational bundle
        conditionSymbolMap.put(IS_BEFORE,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_BEFORE.fmt.txt", locale));
            conditionSymbolMap.put(IS_BEFORE_OR_EQUAL,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_BEFORE_OR_EQUAL.fmt.txt", locale));
            conditionSymbolMap.put(IS_AFTER,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_AFTER.fmt.txt", locale));
            conditionSymbolMap.put(IS_AFTER_OR_EQUAL,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_AFTER_OR_EQUAL.fmt.txt", locale));
        // All four condition sets read the same prompt bundle key; the value is applied to Prompt
        // objects in getReadableTextForMembers and set on the FilterValueFormatter in the
        // relational single-filter paths.
        conditionSymbolMap.put(PROMPT_FORMAT,
                        RB.getStringResource(RB_KEY, "PROMPT_VALUES.fmt.txt", locale));
        return conditionSymbolMap;
    }

    /**
     * Same key set as getConditionSymbolFormats, filled from the _NoLabel bundle keys of this
     * class, and merged by getFormatMap for CONDITION_FORMAT_SYMBOL_NO_LABEL.
     */
    private static Map getConditionSymbolFormatsNoLabel(Locale locale) {
        Map conditionSymbolMap = new HashMap();
        conditionSymbolMap.put(IS_EQUALS,
            RB.getStringResource(RB_KEY, "IS_EQUALS.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NOT_EQUALS,
            RB.getStringResource(RB_KEY, "IS_NOT_EQUALS.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_IN_LIST.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NOT_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_LESS_THAN,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_LESS_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN_OR_EQUAL.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_GREATER_THAN,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_GREATER_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN_OR_EQUAL.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_BETWEEN.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NOT_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_NOT_BETWEEN.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NULL,
            RB.getStringResource(RB_KEY, "IS_NULL.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NOT_NULL,
            RB.getStringResource(RB_KEY, "IS_NOT_NULL.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_MISSING_VALUE.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NOT_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_NOT_MISSING_VALUE.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(CONTAINS,
            RB.getStringResource(RB_KEY, "CONTAINS.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(DOES_NOT_CONTAIN,
            RB.getStringResource(RB_KEY, "DOES_NOT_CONTAIN.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(LIKE,
            RB.getStringResource(RB_KEY, "LIKE.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(NOT_LIKE,
            RB.getStringResource(RB_KEY, "NOT_LIKE.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_IN_LIST_OR_EQUAL_TO.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(IS_NOT_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST_OR_EQUAL_TO.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(OLAP_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_EQUAL_TO.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(OLAP_IS_NOT_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_IS_NOT_EQUAL_TO.SymbolFormat_NoLabel.txt", locale));
        conditionSymbolMap.put(ROW_COLUMN_FILTER,
            RB.getStringResource(RB_KEY, "ROW_COLUMN_FILTER.fmt_NoLabel.txt", locale));
        conditionSymbolMap.put(STEP_FILTER,
            RB.getStringResource(RB_KEY, "STEP_FILTER.fmt_NoLabel.txt", locale));
        // Unlike the labelled sets, the rank formats here come from this class's bundle rather
        // than the filter-and-rank bundle.
        conditionSymbolMap.put(RANK_WITH_TIES,
                RB.getStringResource(RB_KEY, "rankWithTiesFormat_NoLabel.txt.fmt", locale));
        conditionSymbolMap.put(RANK_WITHOUT_TIES, 
                RB.getStringResource(RB_KEY, "rankWithoutTiesFormat_NoLabel.txt.fmt", locale));
        conditionSymbolMap.put(RANK_SUM_WITH_TIES, 
                RB.getStringResource(RB_KEY, "rankSumWithTiesFormat_NoLabel.txt.fmt", locale));
        conditionSymbolMap.put(RANK_SUM_WITHOUT_TIES, 
                RB.getStringResource(RB_KEY, "rankSumWithoutTiesFormat_NoLabel.txt.fmt", locale));
        // Now pick up the date keys
        conditionSymbolMap.put(IS_BEFORE,
            RB.getStringResource(RB_KEY,
                "IS_BEFORE_NoLabel.fmt.txt", locale));
        conditionSymbolMap.put(IS_BEFORE_OR_EQUAL,
            RB.getStringResource(RB_KEY,
                "IS_BEFORE_OR_EQUAL_NoLabel.fmt.txt", locale));
        conditionSymbolMap.put(IS_AFTER,
            RB.getStringResource(RB_KEY,
                "IS_AFTER_NoLabel.fmt.txt", locale));
        conditionSymbolMap.put(IS_AFTER_OR_EQUAL,
            RB.getStringResource(RB_KEY,
                "IS_AFTER_OR_EQUAL_NoLabel.fmt.txt", locale));                
        conditionSymbolMap.put(PROMPT_FORMAT,
                RB.getStringResource(RB_KEY, "PROMPT_VALUES.fmt.txt", locale));
        return conditionSymbolMap;
    }

    /**
     * Word-form counterpart of getConditionSymbolFormats with the same keys; the rank, date,
     * row/column, step and prompt entries read the same bundle keys as the symbol set, so only the
     * comparison wording differs between the two.
     */
    private static Map getConditionTextFormats(Locale locale) {
        Map conditionTextMap = new HashMap();
        conditionTextMap.put(IS_EQUALS,
            RB.getStringResource(RB_KEY, "IS_EQUALS.TextFormat.txt", locale));
        conditionTextMap.put(IS_NOT_EQUALS,
            RB.getStringResource(RB_KEY, "IS_NOT_EQUALS.TextFormat.txt", locale));
        conditionTextMap.put(IS_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_IN_LIST.TextFormat.txt", locale));
        conditionTextMap.put(IS_NOT_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST.TextFormat.txt", locale));
        conditionTextMap.put(IS_LESS_THAN,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN.TextFormat.txt", locale));
        conditionTextMap.put(IS_LESS_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN_OR_EQUAL.TextFormat.txt", locale));
        conditionTextMap.put(IS_GREATER_THAN,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN.TextFormat.txt", locale));
        conditionTextMap.put(IS_GREATER_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN_OR_EQUAL.TextFormat.txt", locale));
        conditionTextMap.put(IS_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_BETWEEN.TextFormat.txt", locale));
        conditionTextMap.put(IS_NOT_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_NOT_BETWEEN.TextFormat.txt", locale));
        conditionTextMap.put(IS_NULL,
            RB.getStringResource(RB_KEY, "IS_NULL.TextFormat.txt", locale));
        conditionTextMap.put(IS_NOT_NULL,
            RB.getStringResource(RB_KEY, "IS_NOT_NULL.TextFormat.txt", locale));
        conditionTextMap.put(IS_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_MISSING_VALUE.TextFormat.txt", locale));
        conditionTextMap.put(IS_NOT_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_NOT_MISSING_VALUE.TextFormat.txt", locale));
        conditionTextMap.put(CONTAINS,
            RB.getStringResource(RB_KEY, "CONTAINS.TextFormat.txt", locale));
        conditionTextMap.put(DOES_NOT_CONTAIN,
            RB.getStringResource(RB_KEY, "DOES_NOT_CONTAIN.TextFormat.txt", locale));
        conditionTextMap.put(LIKE,
            RB.getStringResource(RB_KEY, "LIKE.TextFormat.txt", locale));
        conditionTextMap.put(NOT_LIKE,
            RB.getStringResource(RB_KEY, "NOT_LIKE.TextFormat.txt", locale));
        conditionTextMap.put(IS_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_IN_LIST_OR_EQUAL_TO.TextFormat.txt", locale));
        conditionTextMap.put(IS_NOT_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST_OR_EQUAL_TO.TextFormat.txt", locale));
        conditionTextMap.put(OLAP_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_EQUAL_TO.TextFormat.txt", locale));
        conditionTextMap.put(OLAP_IS_NOT_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_IS_NOT_EQUAL_TO.TextFormat.txt", locale));
        conditionTextMap.put(ROW_COLUMN_FILTER,
            RB.getStringResource(RB_KEY, "ROW_COLUMN_FILTER.fmt.txt", locale));
        conditionTextMap.put(STEP_FILTER,
            RB.getStringResource(RB_KEY, "STEP_FILTER.fmt.txt", locale));
        conditionTextMap.put(RANK_WITH_TIES,
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankWithTiesFormat.txt.fmt", locale));
        conditionTextMap.put(RANK_WITHOUT_TIES, 
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankWithoutTiesFormat.txt.fmt", locale));
        conditionTextMap.put(RANK_SUM_WITH_TIES, 
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankSumWithTiesFormat.txt.fmt", locale));
        conditionTextMap.put(RANK_SUM_WITHOUT_TIES, 
                com.ralnoro.dataselectors.filterandrank.RB.getStringResource("FilterAndRankModel.", "rankSumWithoutTiesFormat.txt.fmt", locale));
        // Now pick up the date keys from the relational bundle
        conditionTextMap.put(IS_BEFORE,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_BEFORE.fmt.txt", locale));
            conditionTextMap.put(IS_BEFORE_OR_EQUAL,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_BEFORE_OR_EQUAL.fmt.txt", locale));
            conditionTextMap.put(IS_AFTER,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_AFTER.fmt.txt", locale));
            conditionTextMap.put(IS_AFTER_OR_EQUAL,
                com.ralnoro.dataselectors.filters.RB.getStringResource(
                    "DefaultFilterCondition.", "IS_AFTER_OR_EQUAL.fmt.txt", locale));  
        conditionTextMap.put(PROMPT_FORMAT,
                        RB.getStringResource(RB_KEY, "PROMPT_VALUES.fmt.txt", locale));                
        return conditionTextMap;
    }
    /**
     * Word-form formats without a label, merged by getFormatMap for
     * CONDITION_FORMAT_TEXT_NO_LABEL; its key set matches the other three condition sets.
     */
    private static Map getConditionTextFormatsNoLabel(Locale locale) {
        Map conditionTextMap = new HashMap();
        conditionTextMap.put(IS_EQUALS,
            RB.getStringResource(RB_KEY, "IS_EQUALS.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NOT_EQUALS,
            RB.getStringResource(RB_KEY, "IS_NOT_EQUALS.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_IN_LIST.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NOT_IN_LIST,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_LESS_THAN,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_LESS_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_LESS_THAN_OR_EQUAL.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_GREATER_THAN,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN.TextFormat.txt", locale));
        conditionTextMap.put(IS_GREATER_THAN_OR_EQUAL,
            RB.getStringResource(RB_KEY, "IS_GREATER_THAN_OR_EQUAL.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_BETWEEN.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NOT_BETWEEN,
            RB.getStringResource(RB_KEY, "IS_NOT_BETWEEN.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NULL,
            RB.getStringResource(RB_KEY, "IS_NULL.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NOT_NULL,
            RB.getStringResource(RB_KEY, "IS_NOT_NULL.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_MISSING_VALUE.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NOT_MISSING_VALUE,
            RB.getStringResource(RB_KEY, "IS_NOT_MISSING_VALUE.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(CONTAINS,
            RB.getStringResource(RB_KEY, "CONTAINS.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(DOES_NOT_CONTAIN,
            RB.getStringResource(RB_KEY, "DOES_NOT_CONTAIN.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(LIKE,
            RB.getStringResource(RB_KEY, "LIKE.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(NOT_LIKE,
            RB.getStringResource(RB_KEY, "NOT_LIKE.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_IN_LIST_OR_EQUAL_TO.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(IS_NOT_IN_LIST_OR_EQUAL_TO,
            RB.getStringResource(RB_KEY, "IS_NOT_IN_LIST_OR_EQUAL_TO.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(OLAP_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_EQUAL_TO.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(OLAP_IS_NOT_EQUAL_TO,
            RB.getStringResource(RB_KEY, "OLAP_IS_NOT_EQUAL_TO.TextFormat_NoLabel.txt", locale));
        conditionTextMap.put(ROW_COLUMN_FILTER,
            RB.getStringResource(RB_KEY, "ROW_COLUMN_FILTER.fmt_NoLabel.txt", locale));
        conditionTextMap.put(STEP_FILTER,
            RB.getStringResource(RB_KEY, "STEP_FILTER.fmt_NoLabel.txt", locale));
        conditionTextMap.put(RANK_WITH_TIES,
                RB.getStringResource(RB_KEY, "rankWithTiesFormat_NoLabel.txt.fmt", locale));
        conditionTextMap.put(RANK_WITHOUT_TIES, 
                RB.getStringResource(RB_KEY, "rankWithoutTiesFormat_NoLabel.txt.fmt", locale));
        conditionTextMap.put(RANK_SUM_WITH_TIES, 
                RB.getStringResource(RB_KEY, "rankSumWithTiesFormat_NoLabel.txt.fmt", locale));
        conditionTextMap.put(RANK_SUM_WITHOUT_TIES, 
                RB.getStringResource(RB_KEY, "rankSumWithoutTiesFormat_NoLabel.txt.fmt", locale));
        // Now pick up the date keys
        conditionTextMap.put(IS_BEFORE,
            RB.getStringResource(RB_KEY,
                "IS_BEFORE_NoLabel.fmt.txt", locale));
        conditionTextMap.put(IS_BEFORE_OR_EQUAL,
            RB.getStringResource(RB_KEY,
                "IS_BEFORE_OR_EQUAL_NoLabel.fmt.txt", locale));
        conditionTextMap.put(IS_AFTER,
            RB.getStringResource(RB_KEY,
                "IS_AFTER_NoLabel.fmt.txt", locale));
        conditionTextMap.put(IS_AFTER_OR_EQUAL,
            RB.getStringResource(RB_KEY,
                "IS_AFTER_OR_EQUAL_NoLabel.fmt.txt", locale));
        conditionTextMap.put(PROMPT_FORMAT,
                RB.getStringResource(RB_KEY, "PROMPT_VALUES.fmt.txt", locale));
        return conditionTextMap;
    }

    /**
     * Gets the map of strings used for formatting the different filter 
     * conditions and the time filters.
     * 
     * @param conditionFormatType The type of resource bundle strings used
     *                            for formatting the filter condition text:
     *                            CONDITION_FORMAT_SYMBOL, CONDITION_FORMAT_TEXT,
     *                            CONDITION_FORMAT_SYMBOL_NO_LABEL or
     *                            CONDITION_FORMAT_TEXT_NO_LABEL
     */                
    public static Map getFormatMap(Locale locale, String conditionFormatType)
    {
        // The eight time-filter formats are loaded whatever the format type, and at most one
        // condition set is merged afterwards. A null or unrecognised type therefore gives a map of
        // only the time formats, and any later lookup of a condition key in it returns null.
        Map formatMap = new HashMap(); 
           
        formatMap.put(TIME_FIRST_PERIODS_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_FIRST_PERIODS_FILTER.fmt.txt", locale));
        formatMap.put(TIME_FIRST_PERIODS_RELATIVE_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_FIRST_PERIODS_RELATIVE_FILTER.fmt.txt", locale));
        formatMap.put(TIME_LAST_PERIODS_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_LAST_PERIODS_FILTER.fmt.txt", locale));
        formatMap.put(TIME_LAST_PERIODS_RELATIVE_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_LAST_PERIODS_RELATIVE_FILTER.fmt.txt", locale));
        formatMap.put(TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER.fmt.txt", locale));
        formatMap.put(TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER.fmt.txt", locale));
        formatMap.put(TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER.fmt.txt", locale));
        formatMap.put(TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER,
            RB.getStringResource(RB_KEY,
                "TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER.fmt.txt", locale));
        // Resource bundle of strings for using formatting the filter condition text
        if (CONDITION_FORMAT_TEXT.equals(conditionFormatType))
        {
            formatMap.putAll(getConditionTextFormats(locale));
        }
        else if (CONDITION_FORMAT_SYMBOL.equals(conditionFormatType))
        {
            formatMap.putAll(getConditionSymbolFormats(locale)); 
        }
        // Resource bundle of strings for using formatting the filter condition text
        if (CONDITION_FORMAT_TEXT_NO_LABEL.equals(conditionFormatType))
        {
            // The two if chains test distinct constants, so for any single type at most one of the
            // four putAll calls runs; for example CONDITION_FORMAT_TEXT_NO_LABEL fails both tests
            // of the first chain and matches the first test of this one.
            formatMap.putAll(getConditionTextFormatsNoLabel(locale));
        }
        else if (CONDITION_FORMAT_SYMBOL_NO_LABEL.equals(conditionFormatType))
        {
            formatMap.putAll(getConditionSymbolFormatsNoLabel(locale)); 
        }

        return formatMap;
    }



    /**
     * Simplest entry: default locale, wrapped text, symbol formats and no spans, reaching the full
     * overload through the chain below.
     */
    public static List getAppliedFilters(Object model) {
        return getAppliedFilters(model, Locale.getDefault(), true);
    }

    public static List getAppliedFilters(Object model, Locale locale, boolean wrapText) {
        // Builds the symbol format map for the locale and passes no span map, no relational value
        // formatter and ":" as the label separator.
        return getAppliedFilters(model, locale, wrapText, null, getFormatMap(locale, CONDITION_FORMAT_SYMBOL), null, ":");
    }

    public static List getAppliedFilters(Object model, Locale locale, boolean wrapText, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator) {
        // Output type 0 selects HTML in getFormattedExpressionString, where spaces become
        // non-breaking entities and angle brackets are escaped.
        return getAppliedFilters(model, locale, wrapText, spanInfo, conditionFormatMap, relationalFilterValueFormatter, labelSeparator, 0);
    }
    public static List getAppliedFilters(Object model, Locale locale, boolean wrapText, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator, int relationalOutputType) {
    	// Without a role provider the OLAP path cannot tell slicer or hidden items apart, so
    	// getSlicerContent returns nothing and no data item step is skipped on their account.
    	return getAppliedFilters(model, null, locale, wrapText, spanInfo, conditionFormatMap, relationalFilterValueFormatter, labelSeparator, relationalOutputType);
    }
    
    public static List getAppliedFilters(Object model, DataItemRoleProvider dataItemRoleProvider, Locale locale, boolean wrapText, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator, int relationalOutputType)
    {
    	// Metadata is then built from the query itself rather than from an unfiltered ancestor
    	// model.
    	return getAppliedFilters(model, dataItemRoleProvider, locale, wrapText, spanInfo, conditionFormatMap, relationalFilterValueFormatter, labelSeparator, relationalOutputType, false);
    }
    
    /**
     * Gets the descriptions of the filters applied to a business query provider
     * or a data selection, relational, OLAP or ROLAP.
     * @param model           - the business query provider or data selection
     * @param dataItemRoleProvider - the object implementing the DataItemRoleProvider interface that provides the 
     *                          information about which data items belong to each role 
     *                          (see BusinessQueryDataItemRoleProvider and DataSelectionDataItemRoleProvider)
     * @param locale          - the locale to use in returning resource bundle string
     * @param wrapText        - if true the filter text is not broken into indented lines
     * @param spanInfo        - Map that contains style information for Filter_Text_Span,
     *                          Filter_Label_Span and Logical_Operator_Span span types
     * @param conditionFormatMap - Map that contains keys for the different filter conditions
     *                             and their associated resource bundle strings used for
     *                             formatting the filter condition text
     * @param relationalFilterValueFormatter - The formatter used in formatting relational filter values
     * @param labelSeparator - if not null, the string that separates 
     *                         the label from the rest of the filter text
     * @param relationalOutputType - integer indicating if the output is HTML (0) or Text (1)
     * @param useUnfilteredMetadata - boolean specifying if we should use an unfiltered cube metdata for OLAP or ROLAP
     * @return   A list of filter descriptions, never null
     */ 
    public static List getAppliedFilters(Object model, DataItemRoleProvider dataItemRoleProvider, Locale locale, boolean wrapText, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator, int relationalOutputType, boolean useUnfilteredMetadata) {
        // filters stays null when the model is neither a provider nor a data selection, when its
        // query or business model is null, or when a pure OLAP provider is not an
        // OLAPDataSetInterface; the null is swapped for an empty list at the end.
        List filters = null;
        if (model instanceof BusinessQueryProviderInterface) {
            BusinessQuery bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
            if (bq != null && bq.getBusinessModel() != null) {
                boolean olap = bq.getBusinessModel().getStructure().isOLAP();
                boolean rolap = false;
                // A failure while testing for ROLAP is ignored and leaves rolap false, so such a
                // query is then described as relational unless its structure reports OLAP.
                try {
                    rolap = isROLAP(bq);
                }
                catch (Exception e) {
                }
                if (olap == false && rolap == false) {
                    filters = getAppliedRelationalFilters(bq, locale, wrapText, spanInfo, conditionFormatMap, relationalFilterValueFormatter, relationalOutputType);
                }
                else { // OLAP or ROLAP
                    // ROLAP providers are described from their business query, with no data set to
                    // supply a cube name or metadata; their filters are then worded by
                    // processRolapBusinessQueryFilters.
                    if (rolap) {
                        filters = getAppliedOLAPFilters(bq, dataItemRoleProvider, locale, wrapText, spanInfo, conditionFormatMap, labelSeparator, rolap, relationalOutputType, useUnfilteredMetadata);
                    }
                    else if (model instanceof OLAPDataSetInterface) {
                        filters = getAppliedOLAPFilters(model, dataItemRoleProvider, locale, wrapText, spanInfo, conditionFormatMap, labelSeparator, rolap, relationalOutputType, useUnfilteredMetadata);
                    }
                }
            }
        }
        else if (model instanceof DataSelection) {
            DataSelection ds = (DataSelection)model;
            // A data selection is tested through its own structure rather than through its
            // business model, and both OLAP and ROLAP selections take the OLAP path with the
            // selection itself as model.
            boolean olap = ds.getStructure().isOLAP();
            boolean rolap = false;
            try {
                rolap = isROLAP(ds);
            }
            catch (Exception e) {
            }
            if (olap == false && rolap == false) {
                filters = getAppliedRelationalFilters(ds, locale, wrapText, spanInfo, conditionFormatMap, relationalFilterValueFormatter, relationalOutputType);
            }
            else { // OLAP or ROLAP
                filters = getAppliedOLAPFilters(ds, dataItemRoleProvider, locale, wrapText, spanInfo, conditionFormatMap, labelSeparator, rolap, relationalOutputType, useUnfilteredMetadata);
            }
        }
        // Guarantees the documented non-null result.
        if (filters == null) {
            filters = new ArrayList();
        }
        return filters;
    }

    /**
     * Method to get a text description of the filter item.
     *  
     * @param bq  - The BusinessQuery or Data Selection object.
     * @param formatMap - The Format Map for the filters.
     * @param locale - The Locale for localizing filter strings
     * @param filterItem - The FilterItem to describe the filter for.
     * @return The description of the FilterItem
     */
    public static String getFilterItemDescription(
        BusinessQuery bq,
        Map formatMap,
        Locale locale,
        FilterItem filterItem
    ) {
        return getFilterItemDescription(bq, formatMap, locale, filterItem, false);
    }
    
    /**
     * Describes one filter item without touching the query's own filters. Relational data
     * selections run the relational pipeline on a copy holding only that item, ROLAP queries go
     * through processRolapBusinessQueryFilters, and pure OLAP data selections are described
     * expression by expression with a data item label. The result is "" for null inputs, for
     * relational or OLAP queries that are not data selections, and after a logged failure.
     */
    public static String getFilterItemDescription(
            BusinessQuery bq,
            Map formatMap,
            Locale locale,
            FilterItem filterItem,
            boolean useUnfilteredMetadata
        ) {
        String description = "";
        MetadataInterface metadata = null;    				
        if(bq != null && bq.getBusinessModel() != null && filterItem != null){
            boolean olap = bq.getBusinessModel().getStructure().isOLAP();
            boolean rolap = false;
	        try {
	                rolap = isROLAP(bq);
	                // The copy gets a one-element filter list, so the relational adapter sees this
	                // item alone and the caller's selection keeps its own filters.
	                if (olap == false && rolap == false) {
	                    if(bq instanceof DataSelection){
	                        DataSelection ds = (DataSelection)bq;
	                        DataSelection copy = ds.copy();
	                        List filters = new ArrayList(1);	        	      
	        	        	filters.add(filterItem);
	        	        	copy.setFilters(filters);
	        	        	// A new formatter is bound to the copy so that prompt values resolve
	        	        	// against it; the map's prompt format, when present, overrides the
	        	        	// formatter's own.
	        	        	FilterValueFormatter formatter = FilterValueFormatter.getInstance(locale);
			                Object promptFormat = formatMap.get(AppliedFiltersUtil.PROMPT_FORMAT);
			                if (promptFormat != null) {
			                	formatter.setPromptFormatString(promptFormat.toString());
			                }
			                formatter.setBusinessQuery(copy);
	        	        	// Output type 1 asks for text; the Text/Cond/Nest maps for the whole
	        	        	// list, indices 0 to size-1, are then joined with wrapping on and no
	        	        	// spans, giving a single line.
	        	        	List list = getRelationalFilterMap(copy, formatMap, formatter, 1, locale);
	        	        	if(list != null && list.size() > 0){
	        	        		description = getFormattedExpressionString(list, 1, 0, list.size() - 1, null, true); 
	        	        	}
	                    }
	                }
	                else {
	                	if(rolap){
		                	List filters = new ArrayList(1);	        	      
		        	        filters.add(filterItem);
		        	        // Text output with no span map; only the first entry returned for the
		        	        // one filter becomes the description.
		        	        List output = processRolapBusinessQueryFilters(bq, filters, locale, formatMap, null, 1);
		        	        if(output != null && output.size() > 0 && output.get(0) != null){
		        	        	description = output.get(0).toString();
		        	        }
	                	}
	                	else if(bq instanceof DataSelection){
	                		// The cube name comes from the first DataSourceCube of the selection;
	                		// with none it stays "" and is passed on as such to the metadata
	                		// lookups.
	                		String cubeName = "";
	                		List dataSources = ((DataSelection)bq).getObjects(true, DataSourceCube.class); 
		                    if (dataSources.size() > 0) {
		                        cubeName = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
		                    }
		                    // Metadata opened here is passed down so member lookups reuse it, and
		                    // is released in finally even on the early return below.
		                    metadata = getMetadata(bq, useUnfilteredMetadata);
		                    String expressionText = getTextForExpression(bq, cubeName, filterItem.getExpression(), metadata, locale, formatMap, 1, useUnfilteredMetadata);
		        	        //get the filter dataItem
		                    List dataItems = filterItem.getDataItems(1);
		                    // The label is taken from the first non-measure data item the filter
		                    // refers to; when every item is a measure the label passed on is null.
		                    Iterator dataItemIter = dataItems.iterator();
		                    DataItem dataItem = null;
		                    while (dataItemIter.hasNext()) {
		                        DataItem di = (DataItem)dataItemIter.next();
		                        if (di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
		                            dataItem = di;
		                            break;
		                        }
		                    }
		                    String dataItemLabel = (dataItem != null) ? dataItem.getLabel() : null;  
		                    // An empty separator is passed, so the label is followed by nothing
		                    // but what the STEP_FILTER format itself adds.
		                    description = addLabelTextToFilterText(expressionText, dataItemLabel, "", formatMap, null);
		                    return description;
	                	}
	                }
	        }
	        catch (MetadataException ex) {
	        	// Failures are logged and swallowed; the caller receives whatever description was
	        	// set before the failure, normally "".
	        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
	        
	        }
	        catch (IQueryServicesException ex) {
	        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
	        
	        }
	        finally
	        {
	            // Only metadata opened in this method is released here.
	            if (metadata != null)
	            {
	                BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
	            }
	        }
        }
        return description;
    }
    
    /**
     * Returns metadata the caller owns and must release. With useUnfilteredModel it is built from
     * the nearest business model in the parent chain that has no effective filters; if every model
     * in the chain is filtered, null is what reaches getMetadataInterface.
     */
    private static MetadataInterface getMetadata(BusinessQuery bq, boolean useUnfilteredModel)throws IQueryServicesException
    {
        if (bq != null)
        {
            if (useUnfilteredModel)
            {
                BusinessModel unfilteredModel = getUnfilteredBusinessModel(bq.getBusinessModel());
                return BusinessQueryOLAPUtil.getMetadataInterface(unfilteredModel);
            }
            else
            {
                return BusinessQueryOLAPUtil.getMetadataInterface(bq);
            }
        }
        return null;
    }
    /**
     * The starting model counts as the first candidate; a filtered query whose parent has no
     * filters yields the parent, and a chain with no unfiltered model yields null.
     */
    private static BusinessModel getUnfilteredBusinessModel(BusinessModel model)
    {
        BusinessModel unfilteredModel = model;
        while (unfilteredModel != null)
        {
            if (isNotFiltered(unfilteredModel))
            {
                return unfilteredModel;
            }
            unfilteredModel = unfilteredModel.getParentBusinessModel();
        }
        return null;
    }
    /**
     * Only BusinessQuery instances can count as filtered here; any other business model, or a
     * query whose effective filter list is null or empty, counts as unfiltered.
     */
    private static boolean isNotFiltered(BusinessModel businessModel)
    {
        boolean isUnfiltered = true;
        if (businessModel instanceof BusinessQuery)
        {
            BusinessQuery query = (BusinessQuery)businessModel;
            List filters = query.getEffectiveFilters();
            if (filters != null && !filters.isEmpty())
            {
                isUnfiltered = false;
            }
        }
        return isUnfiltered;
    }
    
    /**
     * Method to get the description for a filter step on an axis.
     * Returns a blank string unless the query is a data selection.
     * 
     * @param bq - The BusinessQuery or data Selection to get the filter for.
     * @param formatMap - The format map for OLAP filters.
     * @param locale - The locale for string localization.
     * @param role - The Role of the axis to get the filter for.
     * @param step - The step to describe.
     * @return The string describing the filter for the axis.
     */
    public static String getAxisFilterDescription(
        BusinessQuery bq,
        Map formatMap,
        Locale locale,
        Role role,
        StepInterface step
    ) {
    	return getAxisFilterDescription(bq, formatMap, locale, role, step, false);
    }
    /**
     * Only data selections are described; the step goes through
     * getBusinessQueryStepFilterDescription with an empty separator and no spans, so the text is
     * prefixed by the localized rows or columns label for those roles and is "" for step types
     * other than data-based and rank filters.
     */
    public static String getAxisFilterDescription(
            BusinessQuery bq,
            Map formatMap,
            Locale locale,
            Role role,
            StepInterface step, 
            boolean useUnfilteredMetadata
        ) {
            String description = "";
            MetadataInterface metadata = null;
            if(bq instanceof DataSelection){
                    try{
                        String cubeName = "";
                        List dataSources = ((DataSelection)bq).getObjects(true, DataSourceCube.class); 
                        if (dataSources.size() > 0) {
                            cubeName = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
                        }
                        // This metadata is shared with every member lookup of the step and
                        // released in finally; failures are logged and leave "".
                        metadata = getMetadata(bq, useUnfilteredMetadata);
                        description = getBusinessQueryStepFilterDescription(bq, cubeName, metadata, formatMap, locale, role, step, "", null, useUnfilteredMetadata);
                    }
                    catch (MetadataException ex) {
                    	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
                    
                    }
                    catch (IQueryServicesException ex) {
                    	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
                   
                    }finally
                    {
                        if (metadata != null)
                        {
                            BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
                        }
                    }
            }
            return description;
        }
    
    /**
     * Method to get the description for the filter for the 
     * step of a DataItem. Will return "" unless the query is a data selection.
     * 
     * @param bq - The BusinessQuery or data Selection to get the filter for.
     * @param formatMap - The format map for OLAP filters.
     * @param locale - The locale for string localization.
     * @param dataItem - The DataItem whose label prefixes the description.
     * @param step - The step to describe.
     * @return The string describing the step filter.
     */
    public static String getDataItemStepFilterDescription(
        BusinessQuery bq,
        Map formatMap,
        Locale locale,
        DataItem dataItem,
        StepInterface step
    ) {
        return getDataItemStepFilterDescription(bq, formatMap, locale, dataItem, step, false);
    }
    /**
     * Describes one data item step for a data selection, labelled with the data item's label. When
     * getTextForStep gives null, for example for a parallel-period step, addLabelTextToFilterText
     * returns null and so does this method; other query types give "".
     */
    public static String getDataItemStepFilterDescription(
            BusinessQuery bq,
            Map formatMap,
            Locale locale,
            DataItem dataItem,
            StepInterface step, 
            boolean useUnfilteredMetadata
        ) {
            String description = "";
            MetadataInterface metadata = null;
            if(bq instanceof DataSelection){
                    try{
                        String cubeName = "";
                        List dataSources = ((DataSelection)bq).getObjects(true, DataSourceCube.class); 
                        if (dataSources.size() > 0) {
                            cubeName = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
                        }
                        metadata = getMetadata(bq, useUnfilteredMetadata);
                        String stepText = getTextForStep(bq, cubeName, step, metadata, locale, formatMap, useUnfilteredMetadata);
                        String dataItemLabel = (dataItem != null) ? dataItem.getLabel() : null;  
                        description = addLabelTextToFilterText(stepText, dataItemLabel, "", formatMap, null);
                    }
                    catch (MetadataException ex) {
                        LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
                    
                    }
                    catch (IQueryServicesException ex) {
                        LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
                   
                    }finally
                    {
                        if (metadata != null)
                        {
                            BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
                        }
                    }
            }           
            return description;            
        }
       
    /**
     * Chooses the wording by expression class and returns null for parallel-period filters and any
     * class not listed. conditionFormatMap must hold the OLAP equality and between keys used
     * below, since their lookups are dereferenced directly.
     */
    private static String getTextForExpression(Object model,
                                               String cubeName,
                                               ExpressionInterface expression,
                                               MetadataInterface metadata,
                                               Locale locale,
                                               Map conditionFormatMap,
                                               int outputType,
                                               boolean useUnfilteredMetadata) {
        String text = null;
        if (expression instanceof MemberFilterExpression) {
            // Member names are joined with ", " after each is resolved to its ancestor-dotted
            // label path; the negation flag picks the not-equal or equal one-argument format.
            List members = ((MemberFilterExpression)expression).getMemberNames();
            text = getReadableTextForMembers(model, cubeName, members, metadata, locale,", ", conditionFormatMap, useUnfilteredMetadata);
            if(((MemberFilterExpression)expression).isNegated()){
	            String format = conditionFormatMap.get(AppliedFiltersUtil.OLAP_IS_NOT_EQUAL_TO).toString();
	            text = Message.format(format, text);
            }
            else{
	            String format = conditionFormatMap.get(AppliedFiltersUtil.OLAP_EQUAL_TO).toString();
	            text = Message.format(format, text);
            }
        }  
        else if (expression instanceof DataBasedFilterExpression) {
            // The left side is a member path joined with "." and the right side its readable text.
            // When the operator is one of the six comparisons with a format in the map, that
            // two-argument format is used; otherwise the three-argument default gets the
            // operator's own string between the two sides.
            String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
            String leftText = getReadableTextForMembers(model, cubeName, ((DataBasedFilterExpression)expression).getLeftExpression(), metadata, locale, ".", conditionFormatMap, useUnfilteredMetadata);
            String rightText = getReadableText(((DataBasedFilterExpression)expression).getRightExpression(), locale);
            ComparisonOperator operator = ((DataBasedFilterExpression)expression).getComparisonOperator();
            String operatorText = ((DataBasedFilterExpression)expression).getComparisonOperator().toString();
            String format = getFormatForOperator(operator, conditionFormatMap);
            if (format != null){
                text = Message.format(format, leftText, rightText);
            }
            else{
                text = Message.format(defaultFormat, leftText, operatorText, rightText);
            }
        }
        else if (expression instanceof DataBasedFilterExpression_Between) {
            // Between formats take (what is compared, lower bound, upper bound), and the negation
            // flag chooses IS_NOT_BETWEEN over IS_BETWEEN.
            String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
            String whatToFilterText = getReadableTextForMembers(model, cubeName, ((DataBasedFilterExpression_Between)expression).getWhatToCompare(), metadata, locale, ".", conditionFormatMap, useUnfilteredMetadata);
            ((DataBasedFilterExpression_Between)expression).getLowerBound();
            String lowerBoundExpressionText = getReadableText(((DataBasedFilterExpression_Between)expression).getLowerBound(), locale);
            String upperBoundExpressionText = getReadableText(((DataBasedFilterExpression_Between)expression).getUpperBound(), locale);
            String format = ((DataBasedFilterExpression_Between)expression).isNegated() ? conditionFormatMap.get(AppliedFiltersUtil.IS_NOT_BETWEEN).toString() : conditionFormatMap.get(AppliedFiltersUtil.IS_BETWEEN).toString();
            if (format != null){
                text = Message.format(format, whatToFilterText, lowerBoundExpressionText, upperBoundExpressionText);
            }
            else{
                text = Message.format(defaultFormat, whatToFilterText, lowerBoundExpressionText, upperBoundExpressionText);
            }
        }
        else if (expression instanceof TimeFilterNPeriodsExpression) {
            // N-period filters are worded from the period count, the search direction and the
            // anchor date member.
            TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) expression;
            int n = timeFilter.getnPeriods();
            String searchDirection = timeFilter.getSearchDirection();
            String dateMember = timeFilter.getDateMember();
            text = getOLAPTimeFilterNPeriodsText(model, cubeName, metadata, locale, conditionFormatMap, n, searchDirection, dateMember, useUnfilteredMetadata);

        }
        else if (expression instanceof TimeFilterFirstLastPeriodsExpression) {
            // First/last-period filters name a level instead of a member; the anchor is that
            // level's first or last member.
            TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) expression;
            int n = timeFilter.getnPeriods();
            String searchDirection = timeFilter.getSearchDirection();
            String levelName = timeFilter.getLevelName();
            text = getOLAPTimeFilterFirstLastPeriodsText(model, cubeName, metadata, locale, conditionFormatMap, n, searchDirection, levelName, useUnfilteredMetadata);    
        }        
        else if (expression instanceof TimeFilterNParallelPeriodsExpression) {
            // parallel period filters get no description
        }
        else if (expression  instanceof TimeRangeFilterExpression) {
            // A null start or end member marks that end of the range as relative.
            TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) expression;
            String startDateMember = timeFilter.getStartDateMember();
            String endDateMember = timeFilter.getEndDateMember();
            String levelName = timeFilter.getLevel();
            text = getOLAPTimeRangeFilterText(model, cubeName, metadata, locale, conditionFormatMap, startDateMember, endDateMember, levelName, useUnfilteredMetadata);
        }
        return text;
    }
    public static String getTextForStep(Object model,
                                               String cubeName,
                                               StepInterface step,
                                               MetadataInterface metadata,
                                               Locale locale,
                                               Map conditionFormatMap)
    {
    	return getTextForStep(model, cubeName, step, metadata, locale, conditionFormatMap, false);
    }
    /**
     * Recursively words one step and returns null for parallel-period steps and unknown step
     * types, which callers read as no description. Metadata may be null, as from the relational
     * callers; lookups further down then open their own, and the member-properties branch opens
     * one here and flags it in iqCreatedMetadata so only that instance is released.
     */
    public static String getTextForStep(Object model,
            String cubeName,
            StepInterface step,
            MetadataInterface metadata,
            Locale locale,
            Map conditionFormatMap, 
            boolean useUnfilteredMetadata)
    {
        String text = null;
        boolean iqCreatedMetadata = false;
        try
        {
	        if (step instanceof CompoundStep)
	        {
	            // Child texts are wrapped in parentheses when there is more than one child, and
	            // each is followed by its condition when one exists at that index. For children A
	            // and B with conditions [AND] the text becomes "(A) AND (B)"; a child with null
	            // text is dropped together with its condition.
	            List steps = ((CompoundStep)step).getSteps();
	            List stepConditions = ((CompoundStep)step).getStepsConditions();
	            int conditionSize = stepConditions.size();
	            int kSize = steps.size();
	            for (int k = 0; k < kSize; k++)
	            {
	                StepInterface cStep = (StepInterface)steps.get(k);
	                String newText = getTextForStep(model, cubeName, cStep, metadata, locale, conditionFormatMap, useUnfilteredMetadata);
	                if (newText != null) { 
	                    if (kSize > 1) {
	                        newText = new StringBuffer().append("(").append(newText).append(")").toString();
	                    }
	                    if (text == null) {
	                        text = newText;
	                    } else {
	                        text = new StringBuffer().append(text).append(newText).toString();
	                    }
	                    if (conditionSize > k){
	                        text = new StringBuffer().append(text).append(" ").append(stepConditions.get(k)).append(" ").toString();
	                    }
	                }
	            }
	
	        }
	        else if (step instanceof DataItemMemberFilter)
	        {
	            List members = ((DataItemMemberFilter)step).getMemberNames();
	            text = getReadableTextForMembers(model, cubeName, members, metadata, locale,", ", conditionFormatMap, useUnfilteredMetadata);
	            if(((DataItemMemberFilter)step).isNegated()){
		            String format = conditionFormatMap.get(AppliedFiltersUtil.OLAP_IS_NOT_EQUAL_TO).toString();
		            text = Message.format(format, text);
	            }
	            else{
		            String format = conditionFormatMap.get(AppliedFiltersUtil.OLAP_EQUAL_TO).toString();
		            text = Message.format(format, text);
	            }
	        }
	        else if (step instanceof DataItemRankFilter)
	        {
	            // Relational rank steps: order 0 maps to top ("T") and anything else to bottom
	            // ("B"); the type is always count ("C"), ties map to "1" or "0", and there are no
	            // qualifiers.
	            DataItemRankFilter filter = (DataItemRankFilter)step;
	            text = Util.getLocalizedRankStatus(
	                (filter.getRankOrder() == 0 ? "T" : "B"),
	                filter.getValue(),
	                "C",
	                (filter.isIncludeTies() ? "1" : "0"),
	                null,
	                locale
	            );
	        }
	        else if (step instanceof com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter)
	        {
	            // OLAP rank steps map their numeric rank type in the second getRankStepText
	            // overload.
	            com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter filter = (com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter)step;
	            text = getRankStepText(model, filter, locale);
	        }
	        else if (step instanceof DataItemMemberPropertiesFilter)
	        {
	            // The property label is found by asking metadata for properties with this name in
	            // the cube and taking the first result's label; it stays "" when no metadata can
	            // be had.
	            String propertyName = ((DataItemMemberPropertiesFilter)step).getmemberPropertyNameExpression();
	            Filter filter = new Filter();
	            filter.setPropertyName(propertyName);
	            filter.setCubeName(cubeName);
	            try {
	            	// Metadata is opened here only when none was passed and the model is a query,
	            	// and iqCreatedMetadata marks it for release in finally.
	            	if(metadata == null && model instanceof BusinessQuery){
	            		metadata = getMetadata((BusinessQuery)model, useUnfilteredMetadata);
	            		iqCreatedMetadata = true;
	            	}
	                String propertyLabel = "";
	            	if(metadata != null){
		                PropertyInterface[] properties = metadata.getProperties(filter);
		                propertyLabel = properties[0].getLabel();
	            	}
	                // Property filters use the same operator rule as data-based filters, with the
	                // property label as the left side.
	                String rightText = getReadableText(((DataItemMemberPropertiesFilter)step).getRightExpression(), locale);
	                ComparisonOperator operator = ((DataItemMemberPropertiesFilter)step).getOperator();
	                String operatorText = ((DataItemMemberPropertiesFilter)step).getOperator().toString();
	                String format = getFormatForOperator(operator, conditionFormatMap);
	                if (format != null){
	                    text = Message.format(format, propertyLabel, rightText);
	                }
	                else{
	                    String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
	                    text = Message.format(defaultFormat, propertyLabel, operatorText, rightText);
	                }
	            }
	            catch (OLAPException ex) {
	            	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
	            }
	            catch (MetadataException ex) {
	            	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
	            }
	        }
	        else if (step instanceof DataItemDataBasedFilter)
	        {
	            String leftText = getReadableTextForMembers(model, cubeName, ((DataItemDataBasedFilter)step).getLeftExpression(), metadata, locale, ".", conditionFormatMap, useUnfilteredMetadata);
	            // The right side is formatted with the SAS format of the left-side data item when
	            // its text parses as a number.
	            String rightText = getFormattedDataValueFromExpression((DataItemDataBasedFilter)step, locale);
	            ComparisonOperator operator = ((DataItemDataBasedFilter)step).getOperator();
	            String operatorText = ((DataItemDataBasedFilter)step).getOperator().toString();
	            String format = getFormatForOperator(operator, conditionFormatMap);
	            if (format != null){
	                text = Message.format(format, leftText, rightText);
	            }
	            else{
	                String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
	                text = Message.format(defaultFormat, leftText, operatorText, rightText);
	            }
	        }
	        else if (step instanceof DataItemTimeNPeriodsFilter) {
	            // Time steps reuse the same wording helpers as the time filter expressions.
	            DataItemTimeNPeriodsFilter timeFilter = (DataItemTimeNPeriodsFilter) step;
	            int n = timeFilter.getnPeriods();
	            String searchDirection = timeFilter.getSearchDirection();
	            String dateMember = timeFilter.getDateMember();
	            text = getOLAPTimeFilterNPeriodsText(model, cubeName, metadata, locale, conditionFormatMap, n, searchDirection, dateMember, useUnfilteredMetadata);
	        }
	        else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
	            DataItemTimeFirstLastPeriodsFilter timeFilter = (DataItemTimeFirstLastPeriodsFilter) step;
	            int n = timeFilter.getnPeriods();
	            String searchDirection = timeFilter.getSearchDirection();
	            String levelName = timeFilter.getLevelName();
	            text = getOLAPTimeFilterFirstLastPeriodsText(model, cubeName, metadata, locale, conditionFormatMap, n, searchDirection, levelName, useUnfilteredMetadata);
	        }
	        else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
	            // parallel period filters get no description
	        }
	        else if (step instanceof DataItemTimeRangeFilter) {
	            DataItemTimeRangeFilter timeFilter = (DataItemTimeRangeFilter) step;
	            String startDateMember = timeFilter.getStartDateMember();
	            String endDateMember = timeFilter.getEndDateMember();
	            String levelName = timeFilter.getLevel();
	            text = getOLAPTimeRangeFilterText(model, cubeName, metadata, locale, conditionFormatMap, startDateMember, endDateMember, levelName, useUnfilteredMetadata);
	        }
        }
        catch (IQueryServicesException ex) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
       
        }finally
        {
             // Metadata supplied by the caller stays open; only the instance opened in this method
             // is released.
             if (iqCreatedMetadata && metadata != null)
             {
                  BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
             }
        }

        return text;
    }
    
    /**
	  * Creates a new SASFormat object instance.
      * @param formatName - the SAS format string for which we want a SASFormat object
      * @param locale - the java locale we want to use, the default locale if null
      * @return SASFormat - SASFormat object from the format name in the given
      * locale, or null in case of exception
      **/
    private static SASFormat newSASFormat(String formatName, Locale locale)
    {
        // Returns null for a null or blank name and when the format cannot be created, so callers
        // fall back to unformatted text; a null locale means the default locale.
        SASFormat theSASFormat = null ;
        if (locale == null){
            locale = Locale.getDefault();
        }
        if (formatName != null)
        {
            formatName = formatName.trim();
            if (formatName.length() > 0)
            {
                try
                {
                    theSASFormat = SASFormat.getInstance(formatName, locale);
                }
                catch(RuntimeException e )
                {
                    //swallow when we cant get the format
                    // and just use null
                }
            }
        }
        return theSASFormat;
    }
   
    /**
     * Gets the formatted value of the right side expression of a data based filter,
     * using the SAS format of the left side data item when there is one
     */
    private static String getFormattedDataValueFromExpression(Object filter, Locale locale) {
        // Formats the right side of a data-based filter of any of three shapes. The left-side data
        // item is the only element of a one-element left list or the second of a two-element list.
        // With a SAS format and a single StringExpression on the right, its text is parsed as a
        // number and formatted, so "1500" becomes 1500.0 before formatting; text that does not
        // parse falls through to plain readable text. No right list gives "".
        String fstr = "";
        if (filter == null){
                return fstr;
        }
        List leftExps = null;
        if (filter instanceof DataItemDataBasedFilter) {
            leftExps = ((DataItemDataBasedFilter)filter).getLeftExpression();
        } else if (filter instanceof BusinessQueryDataBasedFilter) {
            leftExps = ((BusinessQueryDataBasedFilter)filter).getLeftExpression();
        } else if (filter instanceof DataBasedFilterExpression) {
            leftExps = ((DataBasedFilterExpression)filter).getLeftExpression();
        }
        List rightExps = null;
        if (filter instanceof DataItemDataBasedFilter) {
            rightExps = ((DataItemDataBasedFilter)filter).getRightExpression();
        } else if (filter instanceof BusinessQueryDataBasedFilter) {
            rightExps = ((BusinessQueryDataBasedFilter)filter).getRightExpression();
        } else if (filter instanceof DataBasedFilterExpression) {
            rightExps = ((DataBasedFilterExpression)filter).getRightExpression();
        }

        DataItem di = null;
        if (leftExps != null) {
            if ((leftExps.size() == 1) && (leftExps.get(0) instanceof DataItem)) {
                di = (DataItem)leftExps.get(0);
            } else if ((leftExps.size() == 2) && (leftExps.get(1) instanceof DataItem)) {
                di = (DataItem)leftExps.get(1);
            } 
        }

        if (di != null) {
            SASFormat df = newSASFormat(di.getFormat(), locale );
            if (df != null
                    && rightExps != null
                    && (rightExps.size() == 1)
                    && (rightExps.get(0) instanceof StringExpression)) {
                try {
                    String valueAsString = ((StringExpression)rightExps.get(0)).getText();
                    Double doubleValue = new Double(valueAsString);
                    return df.format(doubleValue).trim();
                } catch (Exception e) {
                    // fall through
                }
            }
        }

        if (rightExps != null) {
            return getReadableText(rightExps, locale);
        }
        return fstr;
    }
    
    /**
     * Words "first/last n periods" anchored at a date member. The level names must come back as a
     * two-element list [singular, plural], otherwise both are "". BACKWARD selects the
     * last-periods format and any other direction the first-periods one; the direction must not be
     * null. n = 3 gives ("3", plural name, member) while n = 1 or 0 takes the singular. With no
     * format in the map the result is "".
     */
    private static String getOLAPTimeFilterNPeriodsText(Object model, String cubeName, MetadataInterface metadata, Locale locale, Map conditionFormatMap, int n, String searchDirection, String dateMember, boolean useUnfilteredMetadata) {
        String text = "";
        List memberList = new ArrayList(1);
        memberList.add(dateMember);
        String memberText = getReadableTextForMembers(model, cubeName, memberList, metadata, locale, ",", conditionFormatMap, useUnfilteredMetadata);
        List levelTextNames = OLAPTimeFilterUtil.getReadableTextForTimeLevel(model, metadata, cubeName, null, dateMember, locale);
        String singularLevelName = "";
        String pluralLevelName = "";
        if (levelTextNames != null && levelTextNames.size() == 2) {
            singularLevelName = (String)levelTextNames.get(0);
            pluralLevelName = (String)levelTextNames.get(1);
        }
        Object format = null;
        if (searchDirection.equals("BACKWARD")) {
            format = conditionFormatMap.get(TIME_LAST_PERIODS_FILTER);
        }
        else {
            format = conditionFormatMap.get(TIME_FIRST_PERIODS_FILTER);    	
        }
        String levelStringText = (n > 1) ? pluralLevelName : singularLevelName;
        if (format != null) {    	
            text = Message.format(format.toString(),Integer.toString(n),levelStringText, memberText);
        }
        return text;
    }
    
    /**
     * Words "first/last n periods of the level", where the anchor is the level's first or last
     * member found by queryMetadataForRelativeMemberText in the same direction. The level wording
     * comes from RelativeTimeFilterValueFormatter with index 0 for the first-member form and 1 for
     * the last-member form. Metadata and OLAP failures are logged and leave "".
     */
    private static String getOLAPTimeFilterFirstLastPeriodsText(Object model, String cubeName, MetadataInterface metadata, Locale locale, Map conditionFormatMap, int n, String searchDirection, String levelName, boolean useUnfilteredMetadata) {
        String text = "";
        BusinessQuery bq = null;
        if (model instanceof BusinessQuery) {
            bq = (BusinessQuery)model;
        }
        else if (model instanceof BusinessQueryProviderInterface){
            bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
        }       
        try
        {
	        List levelTextNames = OLAPTimeFilterUtil.getReadableTextForTimeLevel(model, metadata, cubeName, levelName, null, locale);
	        String currentMemberText = queryMetadataForRelativeMemberText(bq, metadata, cubeName, levelName, searchDirection, useUnfilteredMetadata);
	        String singularLevelName = "";
	        String pluralLevelName = "";
	        if (levelTextNames != null && levelTextNames.size() == 2) {
	            singularLevelName = (String)levelTextNames.get(0);
	            pluralLevelName = (String)levelTextNames.get(1);
	        }    
	        LevelInterface level = OLAPTimeFilterUtil.getLevel(model, metadata, cubeName, levelName, null);
	        // Fallback level type used when the level cannot be found or its type cannot be read.
	        int type = 32768;  // use this default
	        if (level != null) {
	            try
	            {
	                type = level.getType();
	            }
	            catch (OLAPException ex) {
	            	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
                
	            }
	        }
	        String firstLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type, 0, locale);
	        String lastLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type, 1, locale);    
	        Object format = null;
	        String levelString1 = (n > 1) ? pluralLevelName : singularLevelName;
	        // BACKWARD pairs with the last-level wording and any other direction with the
	        // first-level wording, each given (n, level name, level wording, anchor member).
	        if (searchDirection.equals("BACKWARD")) {
	            format = conditionFormatMap.get(TIME_LAST_PERIODS_RELATIVE_FILTER);
	            if (format != null) {
	                text = Message.format(format.toString(),Integer.toString(n), levelString1, lastLevelText, currentMemberText);
	            }
	        }
	        else {
	            format = conditionFormatMap.get(TIME_FIRST_PERIODS_RELATIVE_FILTER);
	            if (format != null) {
	                text = Message.format(format.toString(),Integer.toString(n), levelString1, firstLevelText, currentMemberText);
	            }
	        }
        }
        catch (MetadataException ex) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
 
        }
        catch (OLAPException ex) {
           	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), null).error(ex.getMessage(), ex);
 
           }
        return text;
    }
    
    /**
     * Words a range between two time members, either of which may be null to mean the level's
     * first member (start) or last member (end). The level comes from levelName when given, else
     * from whichever member is non-null. The four absolute/relative combinations each pick their
     * own format and argument list, and every form names the level in the plural.
     */
    private static String getOLAPTimeRangeFilterText(Object model, String cubeName, MetadataInterface metadata, Locale locale, Map conditionFormatMap, String startDateMember, String endDateMember, String levelName, boolean useUnfilteredMetadata) {
        boolean isStartMemberRelative = (startDateMember == null);
        boolean isEndMemberRelative = (endDateMember == null);
        String text = "";
        BusinessQuery bq = null;
        if (model instanceof BusinessQuery) {
            bq = (BusinessQuery)model;
        }
        else if (model instanceof BusinessQueryProviderInterface){
            bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
        }
        try
        {
	        String singularLevelText = "";
	        String pluralLevelText = "";
	        List levelTextNames = null;
	        LevelInterface level = null;
	        if (levelName != null) {
	            levelTextNames = OLAPTimeFilterUtil.getReadableTextForTimeLevel(model, metadata, cubeName, levelName, null, locale);
	            level = OLAPTimeFilterUtil.getLevel(model, metadata, cubeName, levelName, null);
	        }
	        else {
	            // The start member is preferred over the end member when both are given.
	            String memberName = (startDateMember != null) ?  startDateMember : endDateMember;
	            levelTextNames = OLAPTimeFilterUtil.getReadableTextForTimeLevel(model, metadata, cubeName, null, memberName, locale);
	            level = OLAPTimeFilterUtil.getLevel(model, metadata, cubeName, null, memberName);
	        }
	        if (levelTextNames != null && levelTextNames.size() == 2) {
	            singularLevelText = levelTextNames.get(0).toString();
	            pluralLevelText = levelTextNames.get(1).toString();
	        }
	        int type = 32768; // set some default
	        if (level != null) {
	            try
	            {
	                type = level.getType();
	            }
	            catch (OLAPException ex) {
	            	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
                
	            }
	        }
	        String firstLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type, 0, locale);
	        String lastLevelText = RelativeTimeFilterValueFormatter.getReadableTextForTimeLevel(type, 1, locale);    
	        String startDateMemberText = "";
	        // A relative start is resolved as the level's first member ("FORWARD") and a relative
	        // end below as its last member ("BACKWARD").
	        if (isStartMemberRelative) {
	            startDateMemberText = queryMetadataForRelativeMemberText(bq, metadata, cubeName, levelName, "FORWARD", useUnfilteredMetadata);
	        }
	        else {
	            List startMemberList = new ArrayList(1);
	            startMemberList.add(startDateMember);
	            startDateMemberText = getReadableTextForMembers(model, cubeName, startMemberList, metadata, locale,",", conditionFormatMap, useUnfilteredMetadata);
	        }
	        String endDateMemberText = "";
	        if (isEndMemberRelative) {
	            endDateMemberText = queryMetadataForRelativeMemberText(bq, metadata, cubeName, levelName, "BACKWARD", useUnfilteredMetadata);
	        }
	        else {
	            List endMemberList = new ArrayList(1);
	            endMemberList.add(endDateMember);
	            endDateMemberText = getReadableTextForMembers(model, cubeName, endMemberList, metadata, locale,",", conditionFormatMap, useUnfilteredMetadata);
	        }  
	        // Both ends named gives (plural level, start label, end label); both relative gives
	        // five arguments, with the first- and last-level wordings placed before each anchor.
	        if (isStartMemberRelative == false && isEndMemberRelative == false) {
	            Object format = conditionFormatMap.get(TIME_RANGE_ABSOLUTE_TO_ABSOLUTE_FILTER);
	            if (format != null) {
	                text = Message.format(format.toString(),pluralLevelText, startDateMemberText, endDateMemberText);
	            }
	        }
	        else if (isStartMemberRelative == true && isEndMemberRelative == true) {
	            Object format = conditionFormatMap.get(TIME_RANGE_RELATIVE_TO_RELATIVE_FILTER);
	            if (format != null) {
	                text = Message.format(format.toString(),pluralLevelText, firstLevelText, startDateMemberText, lastLevelText, endDateMemberText);
	            }
	        }
	        else if (isStartMemberRelative == true && isEndMemberRelative == false) {
	            Object format = conditionFormatMap.get(TIME_RANGE_RELATIVE_TO_ABSOLUTE_FILTER);
	            if (format != null) {
	                text = Message.format(format.toString(),pluralLevelText, firstLevelText, startDateMemberText,  endDateMemberText);
	            }
	        }
	        else if (isStartMemberRelative == false && isEndMemberRelative == true) {
	            Object format = conditionFormatMap.get(TIME_RANGE_ABSOLUTE_TO_RELATIVE_FILTER);
	            if (format != null) {
	                text = Message.format(format.toString(),pluralLevelText, startDateMemberText, lastLevelText, endDateMemberText);
	            }
	        }
        }
        catch (MetadataException ex) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
        }
        catch (OLAPException ex) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
        }
        return text;
    }
    
    /**
     * Collects the first non-empty step description for the role, so the list holds zero or one
     * entry; steps after it are not described.
     */
    private static List getBusinessQueryFiltersForRole(Object model, String cubeName, Role role, MetadataInterface metadata, Locale locale, boolean wrapText, Map spanInfo, Map conditionFormatMap, String labelSeparator, boolean useUnfilteredMetadata) {
        BusinessQuery bq = null;
        List filters = new ArrayList();
        if (model instanceof BusinessQuery) {
            bq = (BusinessQuery)model;
        }
        else if (model instanceof BusinessQueryProviderInterface){
            bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
        }        
        if (bq != null) {
            List steps = bq.getSteps(role);
            int size = steps.size();
            for (int i = 0; i < size; i++){
                StepInterface step = (StepInterface)steps.get(i);
                String messageText = getBusinessQueryStepFilterDescription(bq, cubeName, metadata, conditionFormatMap, locale, role, step, labelSeparator, spanInfo, useUnfilteredMetadata);
                if (messageText != null && messageText.length() > 0){
                    filters.add(messageText);
                    break;
                }
            }
        }

        return filters;
    }

    private static String getBusinessQueryStepFilterDescription(Object model, String cubeName, MetadataInterface metadata, Map conditionFormatMap, Locale locale, Role role, StepInterface step, String labelSeparator, Map spanInfo, boolean useUnfilteredMetadata) {
        // Default three-argument format (left, operator, right) used when the map has no format
        // for the operator.
        String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
        String messageText = null;
        String filterDescriptionText = "";
        // Only data-based and rank steps are worded; any other step leaves messageText null and
        // the method returns "".
        if (step instanceof BusinessQueryDataBasedFilter){
            String leftText = getReadableTextForMembers(model, cubeName, ((BusinessQueryDataBasedFilter)step).getLeftExpression(), metadata, locale, ".", conditionFormatMap, useUnfilteredMetadata);
            String rightText = getFormattedDataValueFromExpression((BusinessQueryDataBasedFilter)step, locale);
            ComparisonOperator operator = ((BusinessQueryDataBasedFilter)step).getOperator();
            String operatorText = ((BusinessQueryDataBasedFilter)step).getOperator().toString();
            String format = getFormatForOperator(operator, conditionFormatMap);
            if (format != null){
                messageText = Message.format(format, leftText, rightText);
            }
            else{
                messageText = Message.format(defaultFormat, leftText, operatorText, rightText);
            }
        }
        else if (step instanceof BusinessQueryRankFilter)
        {
            messageText = getRankStepText(model, cubeName, (BusinessQueryRankFilter)step, metadata, locale, conditionFormatMap, useUnfilteredMetadata);
        }
        if (messageText != null && messageText.length() > 0){
            String label = "";
            // The label is the localized rows or columns text for those two roles and "" for any
            // other; the separator is appended even to an empty label.
            if (role == Role.ROW) {
                label = RB.getStringResource(RB_KEY, "rows.txt", locale);
            }
            else if (role == Role.COLUMN){
                label = RB.getStringResource(RB_KEY, "columns.txt", locale);
            }
            if (labelSeparator != null) {
                label = new StringBuffer().append(label).append(labelSeparator).toString();
            }
            // Label and text are styled separately before being placed into ROW_COLUMN_FILTER, so
            // each gets its own span; without that format they are joined with one space.
            label = addStyleInfo(label, spanInfo, AppliedFiltersUtil.FILTER_LABEL_SPAN); 
            String filterText = addStyleInfo(messageText, spanInfo, AppliedFiltersUtil.FILTER_TEXT_SPAN);
            Object format = conditionFormatMap.get(AppliedFiltersUtil.ROW_COLUMN_FILTER);       
            if (format != null) {
                filterDescriptionText = Message.format(format.toString(),label, filterText);
            }
            else{
                filterDescriptionText = new StringBuffer().append(label).append(" ").append(filterText).toString();
            }
        }
        return filterDescriptionText;
    }

    /**
     * Maps the six comparison operators to their format keys and returns null for any other
     * operator, a null operator or map, or a key absent from the map; callers then fall back to
     * the default format with the operator's own string.
     */
    private static String getFormatForOperator(ComparisonOperator operator, Map conditionFormatMap) {
        String format = null;
        if (operator != null && conditionFormatMap != null){
            if (operator == ComparisonOperator.COMPARE_EQ)
            {
                if (conditionFormatMap.containsKey(AppliedFiltersUtil.IS_EQUALS)){
                    format = conditionFormatMap.get(AppliedFiltersUtil.IS_EQUALS).toString();
                }
            }
            else if (operator == ComparisonOperator.COMPARE_NEQ)
            {
                if (conditionFormatMap.containsKey(AppliedFiltersUtil.IS_NOT_EQUALS)){
                    format = conditionFormatMap.get(AppliedFiltersUtil.IS_NOT_EQUALS).toString();
                }
            }
            else if (operator == ComparisonOperator.COMPARE_GT)
            {
                if (conditionFormatMap.containsKey(AppliedFiltersUtil.IS_GREATER_THAN)){
                    format = conditionFormatMap.get(AppliedFiltersUtil.IS_GREATER_THAN).toString();
                }
            }
            else if (operator == ComparisonOperator.COMPARE_GE)
            {
                if (conditionFormatMap.containsKey(AppliedFiltersUtil.IS_GREATER_THAN_OR_EQUAL)){
                    format = conditionFormatMap.get(AppliedFiltersUtil.IS_GREATER_THAN_OR_EQUAL).toString();
                }
            }
            else if (operator == ComparisonOperator.COMPARE_LT)
            {
                if (conditionFormatMap.containsKey(AppliedFiltersUtil.IS_LESS_THAN)){
                    format = conditionFormatMap.get(AppliedFiltersUtil.IS_LESS_THAN).toString();
                }
            }
            else if (operator == ComparisonOperator.COMPARE_LE)
            {
                if (conditionFormatMap.containsKey(AppliedFiltersUtil.IS_LESS_THAN_OR_EQUAL)){
                    format = conditionFormatMap.get(AppliedFiltersUtil.IS_LESS_THAN_OR_EQUAL).toString();
                }
            }
        }
        return format;
    }

    /**
     * Converts the rank enums to the single-letter codes Util.getLocalizedRankStatus takes: TOP
     * and BOTTOM to "T" and "B", COUNT, PERCENT and SUM to "C", "P" and "S"; an unmatched value is
     * passed as null. Rank qualifiers are resolved to member labels joined with ".".
     */
    private static String getRankStepText(Object model, String cubeName, BusinessQueryRankFilter filter, MetadataInterface metadata, Locale locale, Map conditionFormatMap, boolean useUnfilteredMetadata)
    {
        String rankOrderString = null;
        String rankTypeString = null;
        RankOrderEnum roe = FilterAndRankModel.getRankOrder(filter.getRankOrder());
        if (roe == RankOrderEnum.TOP)
        {
            rankOrderString = "T";
        }
        else if (roe == RankOrderEnum.BOTTOM)
        {
            rankOrderString = "B";
        }
        RankTypeEnum rte = FilterAndRankModel.getRankType(filter.getRankType());
        if (rte == RankTypeEnum.COUNT)
        {
            rankTypeString = "C";
        }
        else if (rte == RankTypeEnum.PERCENT)
        {
            rankTypeString = "P";
        }
        else if (rte == RankTypeEnum.SUM)
        {
            rankTypeString = "S";
        }
        String text = Util.getLocalizedRankStatus(
            rankOrderString,
            filter.getValue(),
            rankTypeString,
            (filter.isIncludeTies() ? "1" : "0"),
            getReadableTextForMembers(model, cubeName, filter.getRankQualifiers(), metadata, locale, ".", conditionFormatMap, useUnfilteredMetadata),
            locale);
        return text;
    }

    /**
     * Numeric rank types 0, 1 and 2 map to "C", "P" and "S" and any other to null; order 0 is top
     * and anything else bottom. Qualifiers are resolved with no cube name, metadata or format map,
     * so member lookups open metadata from the query when the model yields one.
     */
    private static String getRankStepText(Object model, com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter filter, Locale locale)
    {
        String rankTypeString = null;
        // rank types: 0 count, 1 percent, 2 sum
        switch (filter.getRankType())
        {
            case 0:
            {
                rankTypeString = "C";
            }
            break;
            case 1:
            {
                rankTypeString = "P";
            }
            break;
            case 2:
            {
                rankTypeString = "S";
            }
            break;
        }
        String text = Util.getLocalizedRankStatus(
            (filter.getRankOrder() == 0 ? "T" : "B"),
            filter.getValue(),
            rankTypeString,
            (filter.isIncludeTies() ? "1" : "0"),
            getReadableTextForMembers(model, null, filter.getRankQualifiers(), null, locale, ".", null, false),
            locale);
        return text;
    }

    /**
     * Turns a list of member references into one string: ROLAP string expressions give the
     * bracketed member name, other string expressions and plain strings are resolved through
     * metadata to a dotted label path, data items give their label and prompts their formatted
     * description. Each non-empty text at a position after 0 is preceded by the separator. A
     * failure on one element is logged and that element adds nothing while the loop goes on.
     */
    private static String getReadableTextForMembers(Object model, String cubeName, List list, MetadataInterface metadata, Locale locale, String separator, Map conditionFormatMap, boolean useUnfilteredMetadata) {
        String text = "";
        BusinessQuery bq = null;
        if (model instanceof BusinessQuery) {
            bq = (BusinessQuery)model;
        }
        else if (model instanceof BusinessQueryProviderInterface){
            bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
        } 
        // A failed ROLAP test is ignored and treated as not ROLAP.
        boolean isRolap = false;
        try {
             isRolap = isROLAP(bq);
        }catch (MetadataException ex) {
        }
        if (list != null)
        {
            int kSize = list.size();
            for (int k = 0; k < kSize; k++)
            {
                 try
                 {
                      String memberText = null;
                      Object obj = list.get(k);
                      if (obj instanceof StringExpression)
                      {
                    	  if(isRolap){
                              String expressionText = ((StringExpression)obj).getText();
                              if (expressionText != null){
                            	  //match string starting from the last "[" to end to get the name of the rolap member
	                              int startIndex = expressionText.lastIndexOf("["); 
	                              // The member name is the text between the last "[" and the last
	                              // "]"; for "[Geo].[&TCanada]" that is "&TCanada", and the
	                              // two-character &T or &S prefix is then removed to leave
	                              // "Canada".
	                              int endIndex = expressionText.lastIndexOf("]"); 
	                              if(startIndex != -1 && endIndex != -1){
	                            	  //get just the member name from the expression
		                              memberText = expressionText.substring(startIndex+1, endIndex).trim();
		                              //strip off the ROLAP &T or &S prefix so that the member text is generated correctly
		                              if(memberText.length() >= 2 && (memberText.startsWith("&T") || memberText.startsWith("&S")) ){
		                            	  memberText = memberText.substring(2);
		                              }
	                              } 
                              }
                    	  }
                    	  else{
	                          // Non-ROLAP string expressions are first turned into readable text,
	                          // which is then used as the unique member name for the metadata
	                          // lookup.
	                          String readableText = AppliedFiltersUtil.expressionUtil.getReadableText((StringExpression)obj);
	                          memberText = queryMetadataForMemberText(bq, metadata, cubeName, readableText, useUnfilteredMetadata);
                    	  }
                      }
                      else if (obj instanceof DataItem)
                      {
                           memberText = ((DataItem)obj).getLabel();
                      }
                      else if (obj instanceof String)
                      {
                           // An empty unique name is skipped without a metadata lookup.
                           String uniqueMemberName = (String)obj;
                           if (uniqueMemberName.length() > 0)
                           {
                               memberText = queryMetadataForMemberText(bq, metadata, cubeName, uniqueMemberName, useUnfilteredMetadata);
                           }
                       }
                       else if (obj instanceof Prompt)
                       {
                           // Prompts are described by FilterValueFormatter with the map's prompt
                           // format when the map has one, else with a null format string.
                           String formatString = null;
                           if(conditionFormatMap != null && conditionFormatMap.get(AppliedFiltersUtil.PROMPT_FORMAT)!= null){
                               formatString = conditionFormatMap.get(AppliedFiltersUtil.PROMPT_FORMAT).toString();
                           }
                            memberText = FilterValueFormatter.getPromptDescription((Prompt)obj, bq, formatString, locale);
                       }
                       if (memberText != null && memberText.length() > 0)
                       {
                            if (k != 0) {
                                 text = new StringBuffer().append(text).append(separator).toString();
                            }
                            text = new StringBuffer().append(text).append(memberText).toString();
                       }
                  }
                  catch (MetadataException ex) {
                  	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
                   
                  }
                  catch (OLAPException ex) {
                  	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
                   
                  }
            }
        }
        return text;
    }

	/**
	 * Resolves a unique member name to the labels of the member and its ancestors, sorted with
	 * MemberLevelComparator and joined with "."; three returned members labelled A, B and C in
	 * that order give "A.B.C". Members of type 2 are left out unless the lookup returns only one
	 * member. Metadata is opened here only when none is passed and a query is given, and is then
	 * released in finally; with no metadata the result is "".
	 */
	private static String queryMetadataForMemberText(BusinessQuery bq,
	                                                 MetadataInterface metadata,
	                                                 String cubeName,
	                                                 String uniqueMemberName,
	                                                 boolean useUnfilteredMetadata) throws MetadataException,
	                                                                                       OLAPException {
	    String memberText = "";
	    Filter filter = new Filter();
	    filter.setTreeOperator(Filter.ANCESTORS_TREE_OPERATOR
	                           |
	                           Filter.SELF_TREE_OPERATOR);
	    filter.setUniqueMemberName(uniqueMemberName);
	    filter.setCubeName(cubeName);
	    boolean iqCreatedMetadata = false;
	    try{
		    if(metadata == null && bq != null){
		        metadata = getMetadata(bq, useUnfilteredMetadata);
	    		iqCreatedMetadata = true;
		    }
		    if(metadata != null){
		        MemberInterface[] members = metadata.getMembers(filter, 0, -1);
		        Arrays.sort(members, MemberLevelComparator.defaultInstance);
		        for (int i = 0; i < members.length; i++) {
		            if (members[i].getType() != 2
		                ||
		                members.length == 1)   // get default member if only one member in the tree
		            {
		                String label = members[i].getLabel().trim();
                        if(memberText != null) {
                            if(memberText.length() > 0) {
                                memberText = new StringBuffer().append(memberText).append(".").toString();
                            }
                            memberText = new StringBuffer().append(memberText).append(label).toString();
                        }
                        else{
                            memberText = label;
                        }
		            }
		        }
			}
	    }catch (IQueryServicesException ie) {
	    	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ie.getMessage(), ie);
    	}
	    finally
        {
            if (iqCreatedMetadata && metadata != null)
            {
                 BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
            }
        }
	    return memberText;
    }

    /**
     * Finds the first or last member of a level and returns its dotted label path. BACKWARD uses
     * index memberCount - 1, so a level of 12 members gives index 11; any other direction uses
     * index 0. When the count or the member fetch fails, an MDX query for the first or last member
     * name is tried instead, with false passed for BACKWARD and true otherwise. With no level, no
     * direction or no member name the result is "".
     */
    private static String queryMetadataForRelativeMemberText(BusinessQuery bq,
                                                             MetadataInterface metadata,
                                                             String cubeName,
                                                             String uniqueLevelName,
                                                             String direction,
                                                             boolean useUnfilteredMetadata) throws MetadataException,
                                                                                                   OLAPException {
        String memberText = "";
        String memberUniqueName = null;
        MemberInterface member = null;
        Filter filter = new Filter();
        filter.setUniqueLevelName(uniqueLevelName);
        filter.setCubeName(cubeName);
        boolean iqCreatedMetadata = false;
        try {
            if (metadata == null) {
                metadata = getMetadata(bq, useUnfilteredMetadata);
	    		iqCreatedMetadata = true;
            }
            if (metadata != null)
            {
	            LevelInterface level = metadata.getLevel(filter);
	            if (level != null && direction != null) {
	                MemberInterface[] members = null;
	                int index = 0;
	                if (direction.equals("BACKWARD"))
	                {
	                    try
	                    {
	                        // If counting fails, index becomes -1 so the member fetch below is
	                        // skipped and the MDX lookup supplies the name.
	                        int memberCount = level.getMemberCount();
	                        index = memberCount - 1;
	                    }
	                    catch (OLAPException e)
	                    {
	                        // fall back to looking up the member via mdx
	                        index = -1;
	                        memberUniqueName = IQUeryUtil.getFirstLastMemberUniqueNameViaMDX(false, cubeName, uniqueLevelName, metadata.getConnection());
	                    }
	                }
	                if (index >= 0) {
	                    try
	                    {
	                        members = metadata.getMembers(filter, index, 1);
	                    }
	                    catch (OLAPException e)
	                    {
	                        // fall back to looking up the member via mdx
	                        memberUniqueName = (direction.equals("BACKWARD"))
	                            ? IQUeryUtil.getFirstLastMemberUniqueNameViaMDX(false, cubeName, uniqueLevelName, metadata.getConnection())
	                            : IQUeryUtil.getFirstLastMemberUniqueNameViaMDX(true, cubeName, uniqueLevelName, metadata.getConnection());
	                    }
	                }
	                if (members != null && members.length > 0) {
	                    memberUniqueName = members[0].getUniqueName();
	                }
	            }
            }
        }
        catch (IQueryServicesException ie) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ie.getMessage(), ie);
        }
        finally
        {
            if (iqCreatedMetadata && metadata != null)
            {
                 BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
                 metadata = null;
            }
        }
        // The label lookup runs after the finally block has released any metadata created here,
        // so it is then passed null and gets metadata of its own.
        if (memberUniqueName != null) {
            memberText = queryMetadataForMemberText(bq, metadata, cubeName, memberUniqueName, useUnfilteredMetadata);
        }
        return memberText;
    }

    /**
     * Joins the readable text of each expression with ", "; function calls go through
     * BaseFilterObjectFactory.formatFunctionCall and others through the shared expression util.
     * The list must be non-null; null texts are skipped, and an element that fails is logged and
     * skipped.
     */
    private static String getReadableText(List list, Locale locale) {
        String text = "";
        int kSize = list.size();
        for (int k = 0; k < kSize; k++)
        {
            try
            {
                ExpressionInterface stringExpression = (ExpressionInterface)list.get(k);
                String readableText;
                if (stringExpression instanceof FunctionCall) {
                    readableText = BaseFilterObjectFactory.formatFunctionCall((FunctionCall)stringExpression);
                } else {
                    readableText = AppliedFiltersUtil.expressionUtil.getReadableText(stringExpression);
                }
                if (readableText != null) {
                    if (k != 0) {
                        text = new StringBuffer().append(text).append(", ").toString();
                    }
                    text = new StringBuffer().append(text).append(readableText).toString();
                }
            }
            catch (MetadataException ex) {
            	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
            }
        }
        return text;
    }
    
    /**
     * Collects OLAP or ROLAP descriptions in a fixed order: query filters, then data item step
     * filters, then at most one column and one row step, then slicer content. Cube name and
     * metadata come from an OLAP data set model; for a data selection only the cube name is found
     * and metadata stays null, so each lookup below opens and releases its own. outputType is used
     * only by the ROLAP filter path.
     */
    private static List getAppliedOLAPFilters(Object model, DataItemRoleProvider dataItemRoleProvider, Locale locale, boolean wrapText, Map spanInfo, Map conditionFormatMap, String labelSeparator, boolean isRolap, int outputType, boolean useUnfilteredMetadata)  {
	    List filters = new ArrayList();
	    BusinessQuery bq = null;
	    String cubeName = "";
	    MetadataInterface metadata = null;
	    if (model instanceof BusinessQueryProviderInterface) {
	        bq = ((BusinessQueryProviderInterface)model).getBusinessQuery();
	        if (model instanceof OLAPDataSetInterface) {
	            try {
	                cubeName = ((OLAPDataSetInterface)model).getCubeName();
                    metadata = ((OLAPDataSetInterface)model).getDatabaseMetadata();
	            }
	            catch (OLAPException e) {
	            	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(e.getMessage(), e);
	            }
	        }
	    }
	    else if (model instanceof DataSelection) {
	        bq = (DataSelection)model;
	        try {
		        List dataSources = ((DataSelection)bq).getObjects(true, DataSourceCube.class); 
		        if (dataSources.size() > 0) {
		            cubeName = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
		        }
	        }
	        catch (MetadataException ex) {
	        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);

	        }
	    }
	    if (bq != null) {
	    	if(isRolap){
	        	// ROLAP filters are all worded by processRolapBusinessQueryFilters, which styles
	        	// its own text.
	        	filters.addAll(processRolapBusinessQueryFilters(bq, bq.getFilters(), locale, conditionFormatMap, spanInfo, outputType));
	        }
	        else{
	        	List items = bq.getFilters();
	        	for(Iterator iter = items.iterator(); iter.hasNext(); ){
	        		FilterItem filter = (FilterItem)iter.next();
	        		// BY-group filters are left out of the description.
	        		if(!ByGroupCreator.isByGroupFilter(bq, filter)){
		        		String expressionText = getTextForExpression(bq, cubeName, filter.getExpression(), metadata, locale, conditionFormatMap, 1, useUnfilteredMetadata);
		        		//get the filter dataItem
	                    List dataItems = filter.getDataItems(1);
			            Iterator dataItemIter = dataItems.iterator();
			            DataItem dataItem = null;
			            while (dataItemIter.hasNext()) {
			                DataItem di = (DataItem)dataItemIter.next();
			                if (di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
			                    dataItem = di;
			                    break;
			                }
			            }
			            String dataItemLabel = (dataItem != null) ? dataItem.getLabel() : null;  	
		                // Each filter is labelled with its first non-measure data item and joined
		                // by STEP_FILTER without spans or separator; a null expression text gives
		                // null and adds nothing.
		                String description = addLabelTextToFilterText(expressionText, dataItemLabel, "", conditionFormatMap, null);
		                if(description != null){
		                	filters.add(description);
		                }
	        		}
	             }
	        }
	        //describe the step filters of the result items
	        List items = bq.getResultItems();
	        // Slicer items followed by hidden items, used only to decide which navigation-ended
	        // items to skip; with no provider nothing is skipped.
	        List slicerAndHiddenItems = null;
	        if (dataItemRoleProvider != null) {
		        slicerAndHiddenItems = dataItemRoleProvider.getSlicerDataItems();
		        slicerAndHiddenItems.addAll(dataItemRoleProvider.getHiddenDataItems());
	        }
	        int size = items.size();
	        for (int i = 0; i < size; i++){
	            BusinessItem bi = (BusinessItem)items.get(i);
	            if (bi instanceof DataItem) {
	                DataItem di = (DataItem)bi;
	                String text = null;
	                List diSteps = di.getSteps();
	                List stepTypesList = new ArrayList(4);
	                boolean ignoreDataItemFilter = false;
                    // a slicer or hidden item whose last step is a navigation
	                // is described with the slicer content instead
	                if(diSteps.size() > 1) {
	                    // An item with more than one step that is in the slicer or hidden set and
	                    // ends in a navigation step is left to getSlicerContent, which lists its
	                    // members instead.
	                    if(slicerAndHiddenItems != null && slicerAndHiddenItems.contains(di) == true){
	                        if(diSteps.get(diSteps.size()-1) instanceof DataItemNavigationFilter){
	                            ignoreDataItemFilter = true;
	                        }
	                    }
	                }
	                if (ignoreDataItemFilter == false) {
		                // Steps are walked from last to first and only the first step of each
		                // class met is worded; navigation steps are never worded. For steps
		                // [member, rank, member] the trailing member step and the rank step are
		                // described, while the leading member step is skipped because its class
		                // was already seen.
		                for (int j = diSteps.size()-1; j >= 0; j--){
		                	StepInterface step = (StepInterface)diSteps.get(j);
		                	Class stepClass = step.getClass();
		                	if(!stepTypesList.contains(stepClass) && !(step instanceof DataItemNavigationFilter)){
		                		stepTypesList.add(stepClass);
			                    text = getTextForStep(model, cubeName, step, metadata, locale, conditionFormatMap, useUnfilteredMetadata);
			  		            String dataItemLabel = (di != null) ? di.getLabel() : null;  	
				                // Labelled with the data item label, the caller's separator and
				                // spans; a null step text adds nothing.
				                String completeText = addLabelTextToFilterText(text, dataItemLabel, labelSeparator, conditionFormatMap, spanInfo);
				                if(completeText != null){
				                    filters.add(completeText);
				                }
		                	}
		                }
		            }
	            }
	        }    
            // Column steps come before row steps in the output.
            List columnList = getBusinessQueryFiltersForRole(model, cubeName, Role.COLUMN, metadata, locale, wrapText, spanInfo, conditionFormatMap, labelSeparator, useUnfilteredMetadata);
	        filters.addAll(columnList);
	        List rowList = getBusinessQueryFiltersForRole(model, cubeName, Role.ROW, metadata, locale, wrapText, spanInfo, conditionFormatMap, labelSeparator, useUnfilteredMetadata);
	        filters.addAll(rowList);
            //if model is OLAPDataSet
		    OLAPDataSetInterface dsi = (model instanceof OLAPDataSetInterface) ? ((OLAPDataSetInterface)model) : null;
	        // The slicer lines use the data set's metadata when the model is one, otherwise
	        // metadata opened from the query.
	        List slicerList = getSlicerContent(dataItemRoleProvider, bq, dsi, spanInfo, conditionFormatMap, labelSeparator, locale, useUnfilteredMetadata);
	        filters.addAll(slicerList);
	    }

	    return filters;
	}

	/** Finds the secured slicer hierarchies and their members
	 * @return map with key of hierarchy label value of member label
	 */ 
	private static Map getSecuredSlicerInfo(BusinessQuery bq, OLAPDataSetInterface dsi,  MetadataInterface metadata, String cubeName) {
	    
	    // Builds a map of slicer hierarchies that no query item accounts for. Without a data set
	    // it starts from every hierarchy of the cube with null members and removes those used by
	    // result items; with a data set it starts from the slicer axis hierarchies with their
	    // member labels and removes those used by background and hidden items. Hierarchies used by
	    // the data items of effective filters are removed too, and resolveTopMembers then keys the
	    // rest by hierarchy label. On an OLAP or metadata failure the map built so far is
	    // returned.
	    Map map = new HashMap();
	    try {
	        List ri = new ArrayList();
	        if (dsi == null) {
	            Filter f = new Filter();
	            f.setCubeName(cubeName);
	            HierarchyInterface[] hiers = metadata.getHierarchies(f);
	            for (int k = 0; k < hiers.length; k++) {
	                // null out the member name as there is no info to use at this point
	                map.put(hiers[k].getUniqueName(), null);
	            }
	            ri = bq.getResultItems();
	        } else {  // olap dsi
	             // The axis at index -1 is read as the slicer axis; only its first tuple is used,
	             // giving one member label per hierarchy.
	             AxisInterface slicerAxis = (dsi.getResultSetMetadata()).getAxis(-1);
                 String[] hierNames = slicerAxis.getHierarchyNames();
                 TupleInterface[] tuples = slicerAxis.getTuples(0, -1);
                 for (int k = 0; k < hierNames.length; k++) {
                	 //get the member of the first tuple
                	 //it should only be one tuple for a slicer axis
                     map.put(hierNames[k], tuples[0].getElement(k).getLabel().trim() );
                 }  
                 ri = bq.getResultItems(Role.BACKGROUND);
                 List l = bq.getResultItems(Role.HIDDEN);
                 Iterator iter = l.iterator();
                 while (iter.hasNext()) {
                     ri.add(iter.next());
                 }
	        }
	        
	        List filterList = bq.getEffectiveFilters();
	        Iterator iter = filterList.iterator();
	        while (iter.hasNext()) {
	            FilterItem fi = (FilterItem)iter.next();
	            List diList = fi.getDataItems(0);
	            Iterator iter2 = diList.iterator();
	            while (iter2.hasNext()) {
	                ri.add(iter2.next());
	            } 
	        }

	        // remove the used hierarchies so that the remaining are secured slicers
            int size = ri.size();
            for (int i = 0; i < size; i++){
                // Each item is matched by hierarchy unique name, the same key the map was built
                // with.
                String riName = BusinessQueryOLAPUtil.getHierarchyName(bq.getBusinessModel(), (DataItem)ri.get(i));
                if (map.containsKey(riName)) {
                    map.remove(riName);
                }
            }
	        
	        // resolved top passed members or find default
	        if (metadata == null) {
	            // When no metadata was supplied, the data set's own metadata and cube name are
	            // used.
	            metadata = dsi.getDatabaseMetadata();
	            cubeName = dsi.getCubeName();
	        }
	        map = resolveTopMembers(metadata, cubeName, map);
	    }
	    catch (OLAPException oe) {
	        // ignored, the map found so far is returned
	    }
        catch (MetadataException me) {
            // ignored, the map found so far is returned
        }
	    return map;
	}

	/**
	 * Keeps only hierarchies whose getTopMember call throws, keyed by hierarchy label and valued
	 * with the member label recorded earlier or, if none, the default member's label. Hierarchies
	 * that are not found, whose top member is returned, or whose default member also fails are
	 * left out.
	 */
	private static Map resolveTopMembers(MetadataInterface metadata, String cubeName, Map hierMap) throws OLAPException {

		Map returnMap = new HashMap();
		Iterator iter = hierMap.keySet().iterator();
		while (iter.hasNext()) {

		    String hierName = (String)iter.next();      
		    Filter f = new Filter();
		    f.setCubeName(cubeName);
		    f.setUniqueHierarchyName(hierName);
			HierarchyInterface hier = metadata.getHierarchy(f);
			if (hier != null) {
				try {
					hier.getTopMember();
				}
				catch (Exception e) {
					// getTopMember has thrown an error so key this map off the hierarchy label
					Object memName = hierMap.get(hierName);
					if (memName == null) {
					    // grab the default member instead
					    try {
					        memName = hier.getDefaultMember().getLabel().trim();
					    }
					    catch (Exception ex) {
					        // default member cannot be found, so just move on to the next slicer
					        continue;
					    }
					}					
					returnMap.put(hier.getLabel(), memName);
				}
			}		
		}
		return returnMap;
	}

	
	
	public static List getSlicerContent(DataItemRoleProvider provider, BusinessQuery bq, OLAPDataSetInterface dsi, Map spanInfo, Map conditionFormatMap, String labelSeparator, Locale locale) {
		return getSlicerContent(provider, bq, dsi, spanInfo, conditionFormatMap, labelSeparator, locale, false);
	}
	/**
	 * Lists slicer and hidden data items as labelled member lists, returning an empty list for a
	 * null or non-OLAP query, a null provider, or no such items. Hidden measures are dropped,
	 * while slicer measures appear under the localized measures label with the measure's label as
	 * text. Other items are listed only when they have no steps or end in a navigation step, and a
	 * bare hierarchy with no steps is skipped; each remaining item lists its members' dotted label
	 * paths joined with ", ".
	 */
	public static List getSlicerContent(DataItemRoleProvider provider, BusinessQuery bq, OLAPDataSetInterface dsi, Map spanInfo, Map conditionFormatMap, String labelSeparator, Locale locale, boolean useUnfilteredMetadata) {
	    List filters = new ArrayList();
	    
	    // only OLAP queries with a role provider have slicers
        if (bq == null || bq.getInputStructure().isOLAP() == false || provider == null) {
            return filters;
        }

	    // get data items from slicer and hidden of the data set 
	    List ri =  new ArrayList();
	    ri = provider.getSlicerDataItems();
	    List hiddenResultItems = provider.getHiddenDataItems();
	    // Hidden items are appended after the slicer items, and hidden measures are later told
	    // apart by membership in hiddenResultItems.
	    ri.addAll(hiddenResultItems);
	    if ( ri.size() == 0) {
	        return filters;
	    }

	    boolean iqCreatedMetadata = false;
	    MetadataInterface metadata = null;
	    String cubeName =  null;
	    CommonLoggerInterface logger = LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory());
	    try
	    {
		    // Metadata from a data set belongs to it and is not released here; metadata opened
		    // from the query is flagged and released in finally.
		    if (dsi != null)
		    {
		    	try {
		            metadata = dsi.getDatabaseMetadata();
		            cubeName = dsi.getCubeName();
		    	}
		    	catch (OLAPException e) {
		    		logger.error(e.getMessage(), e);
		    	}
		    	
		    }
		    else
		    {
                metadata = getMetadata(bq, useUnfilteredMetadata);
	    		iqCreatedMetadata = true;
		        if (bq instanceof DataSelection) {
	
			        List dataSources = ((DataSelection)bq).getObjects(true, DataSourceCube.class); 
			        if (dataSources.size() > 0) {
			            cubeName = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
			        }
		        }
		    }
		    String measuresText = RB.getStringResource(RB_KEY, "measures.txt", locale);
		    RB.getStringResource(RB_KEY, "allMembers.txt", locale);
		    IQDataServices dataService = IQDataServicesFactory.newService();
		    int size = ri.size();
		    for (int i = 0; i < size; i++){
		        String text ="";
		        String labelText ="";
		        DataItem di = (DataItem)ri.get(i);
		        // don't add any hidden measures
		        if ((di.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)
		                ||
		                ((di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && hiddenResultItems.contains(di) == false)
  		           ) {
		            List diSteps = di.getSteps();
		            // only process items without steps or whose last step is a navigation
		            if (diSteps.size() > 0 && !(diSteps.get(diSteps.size()-1) instanceof DataItemNavigationFilter)) {
		                continue;
		            }
		            if (di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
		                labelText = measuresText;
	                    text = di.getLabel();
		            }
		            else {
		                labelText = di.getLabel();
		                // get members
		    		    List steps = di.getSteps();
		    		    ExpressionInterface expression = di.getExpression();
		            	if ((expression instanceof Hierarchy) && (steps.size() == 0)) {
		            		continue; // just move onto the next item
		            	}           
		                List tupleElements  = dataService.getMembers(di,-999); // get all members
		                int kSize = tupleElements.size();
		                for (int k = 0; k < kSize; k++) {
		                    TupleElementInterface element = (TupleElementInterface)tupleElements.get(k);
		                    String memberText = null;
		                    String memberUniqueName = element.getName();
		                    if (memberUniqueName != null) {
		                        // Each member's unique name is resolved through the same metadata,
		                        // and ", " goes before every non-empty label after the first
		                        // element.
		                        memberText = queryMetadataForMemberText(bq, metadata, cubeName, memberUniqueName, useUnfilteredMetadata);
	    			    } 
	                    if (memberText != null && memberText.length() > 0)
	                    {
	                         if (k != 0) {
	                              text = new StringBuffer().append(text).append(", ").toString();
	                         }
	                         text = new StringBuffer().append(text).append(memberText).toString();
	                    }
		            }   
		            }
			
		            String completeText = addLabelTextToFilterText(text, labelText, labelSeparator, conditionFormatMap, spanInfo);
					if(completeText != null){
					    filters.add(completeText);
					}
		        }
		    }
	    }
	    catch(DataServicesException ds){
	    	// A failure ends the whole loop; the lines built before it are still returned.
	    	logger.error(ds.getMessage(), ds);
	    }
	    catch (OLAPException ex) {
	    	logger.error(ex.getMessage(), ex);
	    }
	    catch (MetadataException ex) {
	    	logger.error(ex.getMessage(), ex);
	    }
	    catch (IQueryServicesException ex) {
	    	logger.error(ex.getMessage(), ex);
	    }finally{
	           if (iqCreatedMetadata && metadata != null)
	           {
	                BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
	           }
	       }
	    return filters;
	}
    
	public static List getSecuredSlicerMembersFilters(BusinessQuery bq, OLAPDataSetInterface dsi, Map spanInfo, Map conditionFormatMap, String labelSeparator){
		return getSecuredSlicerMembersFilters(bq, dsi, spanInfo, conditionFormatMap, labelSeparator, false);
	}
    /**
     * Describes secured slicer hierarchies as labelled lines using the OLAP_EQUAL_TO format. A
     * non-OLAP query gives an empty list. Metadata from the data set is not released here, while
     * metadata opened from the query is released in finally.
     */
    public static List getSecuredSlicerMembersFilters(BusinessQuery bq, OLAPDataSetInterface dsi, Map spanInfo, Map conditionFormatMap, String labelSeparator, boolean useUnfilteredMetadata){
		// need to check if BOQ or relational
	    if ((bq != null) && (bq.getInputStructure().isOLAP() == false)) {
	        return new ArrayList();
	    }
        List filters = new ArrayList();
		MetadataInterface metadata = null;
	    String cubeName =  null;
	    boolean iqCreatedMetadata = false;
	    try{
		    if (dsi != null)
		    {
		        try {
		            metadata = dsi.getDatabaseMetadata();
		            cubeName = dsi.getCubeName();
		        }
		        catch (OLAPException e) {
                    LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(e.getMessage(), e);
		        }
		    }
		    else if (bq != null) { 
                metadata = getMetadata(bq, useUnfilteredMetadata);
	    		iqCreatedMetadata = true;
                if (bq instanceof DataSelection) {
                    List dataSources = ((DataSelection)bq).getObjects(true, DataSourceCube.class); 
                    if (dataSources.size() > 0) {
                        cubeName = ((DataSourceCube)dataSources.get(0)).getCube().getCubeName();
                    }
                }
		    }
		    Map securedMap = getSecuredSlicerInfo(bq, dsi, metadata, cubeName);
	    	if(securedMap != null && securedMap.size() > 0){
	    		Iterator iterator = securedMap.keySet().iterator();
	    		while(iterator.hasNext()){
	    			String dimensionLabel = (String)iterator.next();
	    			String memberName = (String)securedMap.get(dimensionLabel);
			        // The format map must hold OLAP_EQUAL_TO, as its lookup is dereferenced
			        // directly; the member label is its only argument and the hierarchy label
			        // becomes the line label.
			        String format = conditionFormatMap.get(AppliedFiltersUtil.OLAP_EQUAL_TO).toString();
		            String memberText = Message.format(format, memberName);
		            String completeText = addLabelTextToFilterText(memberText, dimensionLabel, labelSeparator, conditionFormatMap, spanInfo);
					if(completeText != null){
					    filters.add(completeText);
					}  
	    	    }			
	    	}

	    }catch (MetadataException ex) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
	    }catch (IQueryServicesException ex) {
        	LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(ex.getMessage(), ex);
 	    }finally{
	           if (iqCreatedMetadata && metadata != null)
	           {
	                BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
	           }
	    }
        return filters;
	}
    
    /**
     * Joins a label and filter text into one line and returns null when the filter text is null,
     * so callers can skip it. The separator is added only to a non-empty label. With a STEP_FILTER
     * format both styled parts fill it; without one the non-empty parts are joined by a space, so
     * label "Region", separator ":" and text "is West" give "Region: is West", and an empty label
     * with empty text gives null.
     */
    private static String addLabelTextToFilterText(String filterText, String label, String labelSeparator, Map conditionFormatMap, Map spanInfo){
        String completeText = null;
        if (filterText != null) {
	        if (label != null && label.length() > 0 && labelSeparator != null) {
	            label = new StringBuffer().append(label).append(labelSeparator).toString();
	        }
	        Object format = conditionFormatMap.get(AppliedFiltersUtil.STEP_FILTER);
	        String labelText = addStyleInfo(label, spanInfo, AppliedFiltersUtil.FILTER_LABEL_SPAN); 
	        String filterDescriptionText = addStyleInfo(filterText, spanInfo, AppliedFiltersUtil.FILTER_TEXT_SPAN);
	        if (format != null) {
	        	completeText = Message.format(format.toString(),labelText, filterDescriptionText);
	   		}
	   		else{
	   		   	if (labelText != null && labelText.length() > 0) {
	   		   		completeText = labelText;
	   		   	}
	   		   	if (filterDescriptionText != null && filterDescriptionText.length() > 0) {
	   		   		if (completeText != null && completeText.length() > 0) {
	   		   			completeText = new StringBuffer().append(completeText).append(" ").toString(); 
	   		   		}
	   		   		completeText = new StringBuffer().append(completeText != null ? completeText : "").append(filterDescriptionText).toString();
	   		   	}
	   		}
        }
        return completeText;
    }
    
    /**
     * Wraps text in a span whose attributes come from spanInfoMap under the given type. Null text
     * or a null map returns the text unchanged and unquoted. The type is compared by reference, so
     * FILTER_TEXT_SPAN must be passed as the constant itself for its XML quoting to apply.
     */
    private static String addStyleInfo(String text, Map spanInfoMap, String type){
    	String newText = text;
    	
    	if(text != null && spanInfoMap != null){
    		boolean addSpan = false;  		
    		StringBuffer sb = new StringBuffer();
    		Object s = spanInfoMap.get(type);
    		if (s instanceof String && ((String)s).length() > 0){
    			addSpan = true;
    			sb.append("<span ").append(s).append(">");
    		}
            // only the filter text is quoted for XML
    		sb.append(type != FILTER_TEXT_SPAN ? text : Strings.quoteForXML(text));
    		if(addSpan){
    		    sb.append("</span>");
    		}
    		newText = sb.toString();
    	}
    	return newText;
    }
    
    
    
	/**
	 * Builds a flat list that alternates filter text and logical operator, for callers that render
	 * them separately.
	 */
	public static List getAppliedFiltersAndOperatorsList(BusinessQuery bq, Locale locale, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator){
		return getAppliedFiltersAndOperatorsList(bq, null, locale, spanInfo, conditionFormatMap, relationalFilterValueFormatter, labelSeparator);
	}
    
	public static List getAppliedFiltersAndOperatorsList(BusinessQuery bq, DataItemRoleProvider dataItemRoleProvider, Locale locale, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator){
		return getAppliedFiltersAndOperatorsList(bq, dataItemRoleProvider, locale, spanInfo, conditionFormatMap, relationalFilterValueFormatter, labelSeparator, false);
	}
	
	/**
	 * OLAP and ROLAP queries get their filter lines, as unwrapped text, each non-empty one after
	 * the first preceded by the styled localized AND. Relational queries get the relational tree's
	 * own operators, then step filters joined with AND. A null query or business model gives an
	 * empty list.
	 */
	public static List getAppliedFiltersAndOperatorsList(BusinessQuery bq, DataItemRoleProvider dataItemRoleProvider, Locale locale, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, String labelSeparator, boolean useUnfilteredMetadata){
		List filters = new ArrayList();
        if(bq != null && bq.getBusinessModel() != null){
            boolean isRolap = false;
	        try {
	             isRolap = isROLAP(bq);
	        }
	        catch (MetadataException ex) {
	        }
            if(isRolap || bq.getBusinessModel().getStructure().isOLAP()){
            	
                List olapFilters = getAppliedOLAPFilters(bq, dataItemRoleProvider, locale, false, spanInfo, conditionFormatMap, labelSeparator, isRolap, 1, useUnfilteredMetadata);
            	// The AND label is styled once and the same string is added between every pair of
            	// lines.
            	String andString = com.ralnoro.dataselectors.filters.RB.getStringResource("Util.", "Boolean.AND.Label.txt", locale);
            	andString = addStyleInfo(andString, spanInfo, LOGICAL_OPERATOR_SPAN);
    		    int size = olapFilters.size();
    		    for (int i = 0; i < size; i++){
    		    	Object obj = olapFilters.get(i);
    		    	if(obj instanceof String && ((String)obj).length() > 0){
		    		   	if(filters.size() > 0) {
		       			  filters.add(andString);
		       		   	}
		       		   	//the filters entries should always be strings for olap
			  	   		filters.add(obj);
    		    	}
    			}
            }
            else{
	        	filters = getAppliedRelationalFilterAndOperatorList(bq, locale, spanInfo, conditionFormatMap, relationalFilterValueFormatter, 1);
            }
        }
        return filters;
	}
	
	/**
	 * Adds each tree entry's styled text and, when non-empty, its styled operator, then step
	 * filters each preceded by AND when anything came before; the result reads [text, operator,
	 * text, ...].
	 */
	private static List getAppliedRelationalFilterAndOperatorList(BusinessQuery bq, Locale locale, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, int outputType){
	  List filters = new ArrayList();
	  if(bq != null){
	      List list = getRelationalFilterMap(bq, conditionFormatMap, relationalFilterValueFormatter, outputType, locale);
	      if(list != null){
	    	  int size = list.size();
	    	  for(int i = 0; i < size; i++)  {
	    		  Map currentFilter = (Map)list.get(i);
	    		  String expText = (String)currentFilter.get("Text");
	    		  expText = addStyleInfo(expText, spanInfo, FILTER_TEXT_SPAN);
	    		  filters.add(expText);
	    		  String logicalOperator = (String)currentFilter.get("Cond");
	    		  logicalOperator = addStyleInfo(logicalOperator, spanInfo, LOGICAL_OPERATOR_SPAN);
	    		  // An entry with an empty operator adds only its text.
	    		  if(logicalOperator != null && logicalOperator.length() > 0){
	    			  filters.add(logicalOperator);
	    		  }
	      	  }
	      }
	      List stepFilters = getRelationalStepFilters(bq, locale, spanInfo, conditionFormatMap);
	      if(stepFilters != null){
	      	String andString = com.ralnoro.dataselectors.filters.RB.getStringResource("Util.", "Boolean.AND.Label.txt", locale);
	      	andString = addStyleInfo(andString, spanInfo, LOGICAL_OPERATOR_SPAN);
	    	  int stepsSize = stepFilters.size();
		      for(int i = 0; i < stepsSize; i++){
		    	  String currStepFilter = (String)stepFilters.get(i);
		    	  if(currStepFilter != null && currStepFilter.length() > 0){
				   	if(filters.size() > 0) {
				   		filters.add(andString);
				   	}
		       		filters.add(currStepFilter);
		    	  }
		      }
	      }
	  }

	  return filters; //array [filterText, logicop, filtertext]
	}
    
	/**
	 * Runs the relational filter tree through the adapter and returns one map per node with
	 * "Text", "Cond" and "Nest" entries, as the other methods read them. A query whose only filter
	 * is a BY-group filter gives an empty list.
	 */
	private static List getRelationalFilterMap(BusinessQuery bq, Map conditionFormatMap, Format relationalFilterValueFormatter, int outputType, Locale locale){
    	List list = new ArrayList();
    	if(bq != null){
		      List currFilters = bq.getFilters();
		      if (currFilters.size() == 1 && ByGroupCreator.isByGroupFilter(bq, (FilterItem)currFilters.get(0))){
			      return list;
		      }
    		  BusinessModel bm = bq.getBusinessModel();
              // Values are formatted in the business model's data locale, falling back to the
              // given locale when there is no business model.
              Locale dataLocale = (bm != null ? bm.getDataLocale() : locale);
	          BusinessQueryToAdvancedFilterModelAdapter adapter = new BusinessQueryToAdvancedFilterModelAdapter(bq, null, dataLocale);
	          // A caller's value formatter is set on every understood DefaultFilterItem of the
	          // tree before any text is generated.
	          if (relationalFilterValueFormatter != null) {
		          //set the value formatter on all the default filter items
		          Iterator filtersItems = adapter.getSelectionTree().getUnderstoodTestNodeList().iterator();
	    	      while(filtersItems.hasNext()){
	    	    	  FilterLogicTestNodeInterface filterNode = (FilterLogicTestNodeInterface)filtersItems.next();
	    	    	  Object filterItem = filterNode.getFilterItem();
	    	    	  if(filterItem instanceof DefaultFilterItem){
	    	    		  DefaultFilterItem item = (DefaultFilterItem)filterItem;
	    	    		  item.setUserValueFormatter(relationalFilterValueFormatter);
	    	    	  }
	    	      }
	          }
	          //update the messageFormats for the BaseAdvancedFilterObjectFactory
	          Object obj = adapter.getFilterObjectFactory();
	          // The map's condition formats are pushed onto the adapter's factory so the tree uses
	          // the caller's wording.
	          if(obj instanceof BaseAdvancedFilterObjectFactory){
	        	  BaseAdvancedFilterObjectFactory filterObjectFactory = (BaseAdvancedFilterObjectFactory)obj;
	        	  setConditionMessageFormats(filterObjectFactory, conditionFormatMap);
	          }
	          list = com.ralnoro.dataselectors.filters.Util.getExpressionInfo(adapter.getSelectionTree(), outputType, locale, false);
    	}
    	return list;
    }

	
    /**
     * Gives one combined string for the whole relational tree, entries 0 to size-1, followed by
     * one entry per data item with a described step.
     */
    private static List getAppliedRelationalFilters(BusinessQuery bq, Locale locale,  boolean wrapText, Map spanInfo, Map conditionFormatMap, Format relationalFilterValueFormatter, int outputType){
	  List filters = new ArrayList();
	  List list = getRelationalFilterMap(bq, conditionFormatMap, relationalFilterValueFormatter, outputType, locale);
      if(list != null && list.size() > 0){
		  String formattedText = getFormattedExpressionString(list, outputType, 0, list.size() - 1, spanInfo, wrapText);
		  filters.add(formattedText);
	  }
	  List stepFilters = getRelationalStepFilters(bq, locale, spanInfo, conditionFormatMap);
	  filters.addAll(stepFilters);
	  return filters;
	}
    
    /**
     * For each result data item, walks its steps from last to first and keeps the first that gives
     * text, so each item adds at most one entry. Steps are worded with no cube name or metadata.
     * With a STEP_FILTER format an entry is a String; without one it is a two-element String array
     * of label and text, so callers must handle both.
     */
    public static List getRelationalStepFilters(BusinessQuery bq, Locale locale, Map spanInfo, Map conditionFormatMap){
      List filters = new ArrayList();
      if(bq != null){
          List items = bq.getResultItems();
          int size = items.size();
          for (int i = 0; i < size; i++){
            BusinessItem bi = (BusinessItem)items.get(i);
            if (bi instanceof DataItem) {
                DataItem di = (DataItem)bi;
                List diSteps = di.getSteps();
                for (int j = diSteps.size()-1; j >= 0; j--){
                	StepInterface step = (StepInterface)diSteps.get(j);
                    String text = getTextForStep(bq, null, step, null, locale, conditionFormatMap);
                    if (text != null) {
                    	// The label with its trailing space is styled as filter text, not as a
                    	// label, so it is XML-quoted like the text when spans are in use.
                    	String label = addStyleInfo(new StringBuffer().append(di.getLabel()).append(" ").toString(), spanInfo, FILTER_TEXT_SPAN); 
	                    // use same format as OLAP step filters
                    	String filterText = addStyleInfo(text, spanInfo, FILTER_TEXT_SPAN);
	                    Object format = conditionFormatMap.get(AppliedFiltersUtil.STEP_FILTER);
	                    if(format != null){
	                    	text = Message.format(format.toString(), label, filterText);
	                		filters.add(text);
	                    }
	                    else{
	                        filters.add(new String[] {new StringBuffer().append(label).append(" ").toString(), text});
	                	}
	                    break;
                    }
                }
            }
          }
      }
      return filters;
    }
    
	private static boolean isROLAP(BusinessQuery model) throws MetadataException {
	    
		// A query counts as ROLAP when its input is relational and at least one result item has
		// the ROW or BACKGROUND role; a null query or non-relational input is never ROLAP.
		if (model != null && model.getInputStructure().isRelational()) {
			List dataItems = model.getResultItems();
			Iterator dataItemsIter = dataItems.iterator();
			while (dataItemsIter.hasNext()) {
			    DataItem dataItem = (DataItem)dataItemsIter.next();
				if (_isRolapRole(model.getResultItemRole(dataItem))) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	private static boolean _isRolapRole(Role role) {
		if (role != null) {
			if (role.equals(Role.ROW) || role.equals(Role.BACKGROUND))
				return true;
		}
		return false;
	}


	/**
	 * Words each ROLAP filter by expression type: data-based filters with a data-item-prefixed
	 * member path, IN lists with IS_IN_LIST_OR_EQUAL_TO, and between, comparison and compound
	 * conditions through the relational pipeline on a one-filter copy of a data selection. Other
	 * expression types add nothing, as do those conditions when the query is not a data selection.
	 */
	private static List processRolapBusinessQueryFilters(BusinessQuery bq, 
	                                                     List bqFilters,
	                                                     Locale locale,
	                                                     Map conditionFormatMap,
	                                                     Map spanInfo,
	                                                     int outputType) {
	    List filters = new ArrayList();

	    if(bq != null && bqFilters != null){
	    	Iterator iter = bqFilters.iterator();
	    	while(iter.hasNext()){
	    		FilterItem filter = (FilterItem)iter.next();
	    		ExpressionInterface exp = filter.getExpression();
	    		//process DataBasedFilterExpression
	    		if(exp instanceof DataBasedFilterExpression){
	            	    String text = null;
    			        ExpressionInterface whatToFilterExpression = ((DataBasedFilterExpression)exp).getWhatToFilter();
	                    String leftText = getReadableTextForMembers(bq, null, ((DataBasedFilterExpression)exp).getLeftExpression(), null, locale, ".", conditionFormatMap, false);
	                    if (whatToFilterExpression instanceof DataItem) {
	                    	// A data item labelled "Sales" and member text "Canada" give the left
	                    	// side "Sales.Canada".
	                    	leftText = new StringBuffer().append(((DataItem)whatToFilterExpression).getLabel()).append(".").append(leftText).toString();
	                    }
	                    String rightText = getFormattedDataValueFromExpression(exp, locale);
	                    ComparisonOperator operator = ((DataBasedFilterExpression)exp).getComparisonOperator();
	                    String operatorText = ((DataBasedFilterExpression)exp).getComparisonOperator().toString();
	                    String format = getFormatForOperator(operator, conditionFormatMap);
	                    if (format != null){
	                        text = Message.format(format, leftText, rightText);
	                    }
	                    else{
	                        String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
	                        text = Message.format(defaultFormat, leftText, operatorText, rightText);
	                    }
	                    String filterText = addStyleInfo(text, spanInfo, FILTER_TEXT_SPAN);
	                    filters.add(filterText);
	    		} 
	    		else if(exp instanceof SimpleConditionalExpression_In){
            	    String text = null;
	                    String leftText = "";
	                    // The compared item is worded as a data item label, a formatted function
	                    // call, or the expression's readable text; a failure there is logged and
	                    // leaves "".
	                    ExpressionInterface whatToCompareExpression = ((SimpleConditionalExpression_In)exp).getWhatToCompare();
	                    if (whatToCompareExpression instanceof DataItem){
		                    	leftText = ((DataItem)whatToCompareExpression).getLabel();
	                    }
	                    else if (whatToCompareExpression instanceof FunctionCall){
	                    	leftText = BaseFilterObjectFactory.formatFunctionCall((FunctionCall)whatToCompareExpression);
	                    }
	                    else{
							try {
								leftText = AppliedFiltersUtil.expressionUtil.getReadableText(whatToCompareExpression);
							} catch (MetadataException e) {
								LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(e.getMessage(), e);
							}
	                    }
	                    String rightText = getReadableText(((SimpleConditionalExpression_In)exp).getComparisonList(), locale);
	                    // The default fallback below gets an empty operator argument.
	                    String format = (String)conditionFormatMap.get(AppliedFiltersUtil.IS_IN_LIST_OR_EQUAL_TO);
	                    if (format != null){
	                        text = Message.format(format, leftText, rightText);
	                    }
	                    else{
	                        String defaultFormat = RB.getStringResource(RB_KEY, "textFormat.fmt.txt", locale);
	                        text = Message.format(defaultFormat, leftText, "", rightText);
	                    }
	                    String filterText = addStyleInfo(text, spanInfo, FILTER_TEXT_SPAN);
	                    filters.add(filterText);
	    		} 
	    		else if (exp instanceof SimpleConditionalExpression_Between || exp instanceof SimpleConditionalExpression_Comparison ||
	    				exp instanceof CompoundConditionalExpression		) {
	    			String text = null;
	            	if(text == null){
	            		try{
		            		if(bq instanceof DataSelection){
			            		DataSelection ds =(DataSelection)bq;
			            		// As in getFilterItemDescription, a copy holding only this filter
			            		// keeps the query's own filter list unchanged.
			            		DataSelection copy= ds.copy();
			            		List filterList = new ArrayList(1);
			            		filterList.add(filter);
			            		copy.setFilters(filterList);
			            		FilterValueFormatter formatter =FilterValueFormatter.getInstance(locale); 
							     if (conditionFormatMap != null && conditionFormatMap.get(AppliedFiltersUtil.PROMPT_FORMAT) != null){
							    	 formatter.setPromptFormatString(conditionFormatMap.get(AppliedFiltersUtil.PROMPT_FORMAT).toString());
							     }
							     formatter.setBusinessQuery(copy);
			            		List list = getRelationalFilterMap(copy, conditionFormatMap, formatter, 1, locale);
			            		
			        	      if(list != null && list.size() > 0){
		        	        		text = getFormattedExpressionString(list, 1, 0, list.size() - 1, null, true); 
		        	        	  }
			        	      }
	            		}
	            		catch(Exception e) {
	            			// Any failure is logged and the filter is left out.
	            			LoggerRepository.getLogger(AppliedFiltersUtil.class.getPackage().getName(), new ServicesLogFactory()).error(e.getMessage(), e);
	            		}
	            	}
	            	if(text != null && text.length() > 0){
	            		filters.add(text);
	            	}
      			}
	    	}
	    }
	    return filters;
	}

    /**
     * Method to set the BaseAdvancedFilterObjectFactory conditionMessageFormats  
     * @param filterObjectFactory  The filterObjectFactory that needs to be set for each comparison operatior
     * @param conditionMessageFormats  The messageFormats that will be used for each filter condition
     */
    private static void setConditionMessageFormats(BaseAdvancedFilterObjectFactory filterObjectFactory, Map conditionMessageFormats){
    	// Copies each condition format present in the map onto the matching condition of the
    	// factory; conditions whose key is absent keep their previous format. The CONTAINS,
    	// DOES_NOT_CONTAIN and LIKE formats are also set on their ALT_ counterparts. The map must
    	// be non-null.
    	if(filterObjectFactory != null){
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_EQUALS)){
		        	filterObjectFactory.IS_EQUALS.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_EQUALS).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_NOT_EQUALS)){
		        	filterObjectFactory.IS_NOT_EQUALS.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_NOT_EQUALS).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_IN_LIST)){
		        	filterObjectFactory.IS_IN_LIST.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_IN_LIST).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_NOT_IN_LIST)){
		        	filterObjectFactory.IS_NOT_IN_LIST.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_NOT_IN_LIST).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_LESS_THAN)){
		        	filterObjectFactory.IS_LESS_THAN.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_LESS_THAN).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_LESS_THAN_OR_EQUAL)){
		        	filterObjectFactory.IS_LESS_THAN_OR_EQUAL.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_LESS_THAN_OR_EQUAL).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_GREATER_THAN)){
		        	filterObjectFactory.IS_GREATER_THAN.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_GREATER_THAN).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_GREATER_THAN_OR_EQUAL)){
		        	filterObjectFactory.IS_GREATER_THAN_OR_EQUAL.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_GREATER_THAN_OR_EQUAL).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_BEFORE)){
		        	filterObjectFactory.IS_BEFORE.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_BEFORE).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_BEFORE_OR_EQUAL)){
		        	filterObjectFactory.IS_BEFORE_OR_EQUAL.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_BEFORE_OR_EQUAL).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_AFTER)){
		        	filterObjectFactory.IS_AFTER.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_AFTER).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_AFTER_OR_EQUAL)){
		        	filterObjectFactory.IS_AFTER_OR_EQUAL.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_AFTER_OR_EQUAL).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_BETWEEN)){
		        	filterObjectFactory.IS_BETWEEN.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_BETWEEN).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_NOT_BETWEEN)){
		        	filterObjectFactory.IS_NOT_BETWEEN.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_NOT_BETWEEN).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_NULL)){
		        	filterObjectFactory.IS_NULL.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_NULL).toString());
		        }
		        if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_NOT_NULL)){
		        	filterObjectFactory.IS_NOT_NULL.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_NOT_NULL).toString());
		        }
                if (conditionMessageFormats.containsKey(AppliedFiltersUtil.CONTAINS)){
                    filterObjectFactory.CONTAINS.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.CONTAINS).toString());
                    filterObjectFactory.ALT_CONTAINS.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.CONTAINS).toString());
                }
                if (conditionMessageFormats.containsKey(AppliedFiltersUtil.DOES_NOT_CONTAIN)){
                    filterObjectFactory.DOES_NOT_CONTAIN.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.DOES_NOT_CONTAIN).toString());
                    filterObjectFactory.ALT_NOT_CONTAINS.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.DOES_NOT_CONTAIN).toString());
                }
                if (conditionMessageFormats.containsKey(AppliedFiltersUtil.LIKE)){
                    filterObjectFactory.LIKE.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.LIKE).toString());
                    filterObjectFactory.ALT_LIKE.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.LIKE).toString());
                }
                if (conditionMessageFormats.containsKey(AppliedFiltersUtil.NOT_LIKE)){
                    filterObjectFactory.ALT_NOT_LIKE.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.NOT_LIKE).toString());
                }
                if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_NOT_IN_LIST_OR_EQUAL_TO)){
                	filterObjectFactory.IS_NOT_IN_LIST_OR_EQUAL_TO.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_NOT_IN_LIST_OR_EQUAL_TO).toString());
                }
                if (conditionMessageFormats.containsKey(AppliedFiltersUtil.IS_IN_LIST_OR_EQUAL_TO)){
                	filterObjectFactory.IS_IN_LIST_OR_EQUAL_TO.setConditionMessageFormat(conditionMessageFormats.get(AppliedFiltersUtil.IS_IN_LIST_OR_EQUAL_TO).toString());
                }
    	}
    }
   	
    
    /**
     * Method to get the formatted expression string (html or text depending on 
     * the input)
     */
   	private static String getFormattedExpressionString(List expressionList, 
   														int outputType, 
   														int startSelection, 
   														int endSelection,
   														Map spanInfoMap,
   														boolean wrapText){
    	// Joins Text/Cond/Nest maps from startSelection to endSelection into one string. Output
    	// type 0 uses the HTML break and a non-breaking space entity and escapes the text; other
    	// types use the text space and newline strings. Without wrapping each entry sits on its
    	// own line indented by two spaces per nesting level; with wrapping everything stays on one
    	// line with single spaces around operators. A non-empty list is required, as the clamped
    	// indices are read directly.
    	if(expressionList == null) {
    		return "";
    	}
   		StringBuffer sb = new StringBuffer();
   		String space;
   		String newline;
   		if(outputType == 0) { // HTML output
   			space = "&#160;";
   			newline = com.ralnoro.dataselectors.filters.Util.HTML_BREAK;
   		}
   		else {
   			space = com.ralnoro.dataselectors.filters.Util.TEXT_SPACE;
   			newline = com.ralnoro.dataselectors.filters.Util.TEXT_NEWLINE;
   		}
   		int indent = 0;
		int indent2 = 0;
   		int max = expressionList.size()-1;
   		//selected items are between start and end including start and end
		int selStart = startSelection;
		int selEnd = endSelection;
		// Indices are clamped into 0..max, a negative end meaning the last entry, and swapped when
		// start exceeds end.
		if(selStart < 0) {
			selStart = 0;
		}
		if(selStart > max) {
			selStart = max;
		}
		if(selEnd < 0) {
			selEnd = max;
		}
		if(selEnd > max) {
			selEnd = max;
		}
		if(selStart > selEnd) { //switch start and end to have start less than end
			int swap = selStart;
			selStart = selEnd;
			selEnd = swap;
		}

		//lets find the first parent
		Map startMap = (Map)expressionList.get(selStart);
		// A nested start is moved back to the first entry of its nested run, just after the
		// nearest earlier top-level entry, or to 0 if none; for nests [0, 1, 1, 0] a start of 2
		// becomes 1.
		int startIndent = ((Integer)startMap.get("Nest")).intValue();
		if(startIndent > 0){
			while(selStart > 0){
				selStart--;
				startMap = (Map)expressionList.get(selStart);
				startIndent = ((Integer)startMap.get("Nest")).intValue();
				if(startIndent == 0){
					selStart++;
					break;
				}
			}
		}
		
		//lets find the last parent
		Map endMap = (Map)expressionList.get(selEnd);
		// A nested end is moved forward to the last entry of its nested run, just before the next
		// top-level entry, or to the last entry of the list.
		int endIndent = ((Integer)endMap.get("Nest")).intValue();
		if(endIndent > 0){
			while(selEnd < max){
				selEnd++;
				endMap = (Map)expressionList.get(selEnd);
				endIndent = ((Integer)endMap.get("Nest")).intValue();
				if(endIndent == 0){
					selEnd--;
					break;
				}
			}
		}	

		//start processing
	    int prevIndent = 0;
  	    // Every entry but the last is followed by its operator. For nests [0, 1, 1] with texts A,
  	    // B, C and operators AND, OR, unwrapped output gives lines A, AND, B, then OR and C
  	    // indented one level; wrapped output gives "A AND B OR C" with the output's space string
  	    // between parts.
  	    for(int i = selStart; i < selEnd; i++){
  	    	Map currentFilter = (Map)expressionList.get(i);
  	    	int currentIndent = ((Integer)currentFilter.get("Nest")).intValue();
  	    	// Text indent is the lesser of this entry's and the previous entry's nest, so the
  	    	// first entry of a deeper group stays at the outer indent.
  	    	indent = (currentIndent > prevIndent) ? prevIndent : currentIndent;
  	    	if(!wrapText){
		  	    for (int j = 0; j < indent; ++j) {
		  	    	sb.append(space);
		  	    	sb.append(space);
		  	    }
  	    	}
  	    	boolean addSpan = false;
  	    	if(spanInfoMap != null && spanInfoMap.containsKey(FILTER_TEXT_SPAN)){
  	    		Object s = spanInfoMap.get(FILTER_TEXT_SPAN);
  	    		if (s instanceof String && ((String)s).length() > 0){
  	    			addSpan = true;
  	    			sb.append("<span ").append(s).append(">");
  	    		}
  	    	}
  	    	String expText = (String)currentFilter.get("Text");
  	    	if(outputType == 0){
  	    		//replace special characters for item
  	    		expText = replaceSpecialChars(expText);
  	    	}
	    	sb.append(expText.trim());
	    	if(addSpan){
	    		sb.append("</span>");
	    		addSpan = false;
	    	}
		    if (!wrapText) {
		    	sb.append(newline);
		    }
	    	
	    	if(i <= selEnd - 1){
		    	Map nextFilter = (Map)expressionList.get(i+1);
		    	int nextIndent = ((Integer)nextFilter.get("Nest")).intValue();
		    	// Operator indent is the lesser of this entry's and the next entry's nest.
		    	indent2 = (currentIndent > nextIndent) ? nextIndent : currentIndent;
		    	if(!wrapText){
			    	for (int j = 0; j < indent2; ++j) {
			    		sb.append(space);
			    		sb.append(space);
			    	}
		    	}
		    	else{
		    		sb.append(space);
		    	}
  	    		addSpan = false;
  	    		if(spanInfoMap != null && spanInfoMap.containsKey(LOGICAL_OPERATOR_SPAN)){
	  	    		Object s = spanInfoMap.get(LOGICAL_OPERATOR_SPAN);
	  	    		if (s instanceof String && ((String)s).length() > 0){
	  	    			addSpan = true;
	  	    			sb.append("<span ").append(s).append(">");
	  	    		}
  	    		}
		    	sb.append((String)currentFilter.get("Cond"));
  	    		if(addSpan){
  	    			sb.append("</span>");
  	    			addSpan = false;
  	    		}
		    	if(!wrapText){
		    		sb.append(newline);
			    }
		    	else{
	        		sb.append(space);
	        	}
	    	}
	    	prevIndent = currentIndent;
	    }
  	    // The last entry is written apart so that no operator follows it.
  	    Map lastFilter = (Map)expressionList.get(selEnd);
    	int lastIndent = ((Integer)lastFilter.get("Nest")).intValue();
    	indent = (lastIndent > prevIndent) ? prevIndent : lastIndent;
    	if(!wrapText){
	    	for (int j = 0; j < indent; ++j) {
	    		sb.append(space);
	    		sb.append(space);
	    	}
    	}
		boolean addSpan = false;
    	if(spanInfoMap != null && spanInfoMap.containsKey(FILTER_TEXT_SPAN)){  	    		
    		Object s = spanInfoMap.get(FILTER_TEXT_SPAN);
    		if (s instanceof String && ((String)s).length() > 0){
    			addSpan = true;
    			sb.append("<span ").append(s).append(">");
    		}
    	}
    	String lastExpText = (String)lastFilter.get("Text");
    	if(outputType == 0){
    		//replace special characters for last item
    		lastExpText = replaceSpecialChars(lastExpText);
    	}
    	// The last text is appended as is, without the trimming applied to the others.
    	sb.append(lastExpText);
		if(addSpan){
			sb.append("</span>");
		}
   		return sb.toString();
   	}
   	
    //replace "<" with &lt; and ">" with &gt;
    private static String replaceSpecialChars(String inputString) {
        char[] chars = new char[] { '<', '>'};
        String[] strings = new String[] {"&lt;","&gt;"};
        // Double spaces become " &#160;" before the angle brackets are escaped, so runs of spaces
        // survive HTML whitespace collapsing.
        inputString = Strings.replace(inputString,0,inputString.length()-1,"  "," &#160;");
        inputString = Strings.replace(inputString, chars, strings);
        return inputString;
    }
}
