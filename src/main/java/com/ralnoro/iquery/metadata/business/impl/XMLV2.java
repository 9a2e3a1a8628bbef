/*
 * Defines the element and attribute names of an XML format as string constants and checks them
 * once, when the class loads. The static initializer reflects over every declared String field and
 * sorts each one by its name prefix: model, item, native item, relationship element or attribute.
 * It checks each value's first letter and, for elements, that the value is unique. Model and item
 * names go into two lasting maps along with a derived "Use" element name, and those maps back the
 * package-level lookups that test an Element's tag name or return its use name. A failed check
 * throws during class initialization, so the class cannot load with bad constants, and a factory
 * builds a GMT formatter for the format's millisecond timestamp pattern.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * All members are static and there is no instance state. Any String constant whose name starts
 * with MODEL_ELEMENT_, ITEM_ELEMENT_, NATIVE_ITEM_ELEMENT_, ELEMENT_ or ATTR_ is checked and
 * registered automatically. Its letter case and uniqueness are enforced when the class loads, not
 * when it compiles, so a bad value shows up as a failure on first use of XMLV2.
 */
public class XMLV2 {

    /*
    |========================================================================|
    |   GLOBALS
    |========================================================================|
    */
    
    /*
    |------------------------------------------------------------------------|
    |   MODELS
    |------------------------------------------------------------------------|
    */

    public static final String MODEL_ELEMENT_INFORMATION_MAP      = "InformationMap";
    /**
     * The MODEL_ELEMENT_ prefix of the field name, not the value, decides how a constant is
     * handled. Each value here is registered as an object element with a "Use" partner, e.g.
     * "DataSelection" also yields "DataSelectionUse". Renaming the field to another prefix changes
     * how its value is treated.
     */
    public static final String MODEL_ELEMENT_DATA_SELECTION       = "DataSelection";
    public static final String MODEL_ELEMENT_DATA_SELECTION_WITH_EMBEDDED  = "DataSelectionWithEmbedded";
    public static final String MODEL_ELEMENT_LOOK_THROUGH_DATA_SELECTION   = "LookThroughDataSelection";
    public static final String MODEL_ELEMENT_LOOK_THROUGH_DATA_SELECTION_WITH_EMBEDDED   = "LookThroughDataSelectionWithEmbedded";
        
    /*
    |------------------------------------------------------------------------|
    |   ITEMS
    |------------------------------------------------------------------------|
    */

    public static final String ITEM_ELEMENT_ALL_LEVEL                     = "AllLevel";
    /**
     * ITEM_ELEMENT_ values are registered exactly like model values, with a "Use" partner each.
     * They share one uniqueness pool with the model and ELEMENT_ values, so a new item value must
     * not repeat any of those strings, except "SortCriteria".
     */
    public static final String ITEM_ELEMENT_BUSINESS_QUERY_DATA_BASED_FILTER_STEP   = "BusinessQueryDataBasedFilter";
    public static final String ITEM_ELEMENT_BUSINESS_QUERY_RANK_FILTER_STEP   = "BusinessQueryRankFilter";
    public static final String ITEM_ELEMENT_CHANGE                        = "Change";
    public static final String ITEM_ELEMENT_COLUMN_MGR                    = "ColumnMgr";
    public static final String ITEM_ELEMENT_COMPOUND_FILTER               = "CompoundFilter";
    public static final String ITEM_ELEMENT_COMPOUND_STEP                 = "CompoundStep";
    public static final String ITEM_ELEMENT_FILTER_CASCADE_RULE           = "FilterCascadeRule";
    public static final String ITEM_ELEMENT_FILTER_CASCADE                = "FilterCascade";
    public static final String ITEM_ELEMENT_COMPARE_WITH_QUERY_RESULTS_EXPR   = "CompareWithQueryResults";
    public static final String ITEM_ELEMENT_CONDITIONAL_EXPR_ADAPTER      = "ConditionalExprAdapter";
    public static final String ITEM_ELEMENT_DATA_ITEM                     = "DataItem";
    public static final String ITEM_ELEMENT_DATA_ITEM_FORMATTING          = "DataItemFormattingExpr";
    public static final String ITEM_ELEMENT_DATA_ITEM_REFERENCE           = "DataItemReference";
    public static final String ITEM_ELEMENT_DATA_SOURCE_COLUMN            = "DSColumn";
    public static final String ITEM_ELEMENT_DATA_SOURCE_CUBE              = "DataSourceCube";
    public static final String ITEM_ELEMENT_DATA_SOURCE_TABLE             = "DataSourceTable";
    public static final String ITEM_ELEMENT_DRILL_THROUGH_TO_DETAIL       = "DrillThroughToDetail";
    public static final String ITEM_ELEMENT_EXPR_COMPOUND_CONDITIONAL     = "CompoundConditionalExpr";
    public static final String ITEM_ELEMENT_EXPR_CONSTANT                 = "Constant";
    public static final String ITEM_ELEMENT_EXPR_DATE_VALUE               = "DateValue";
    public static final String ITEM_ELEMENT_EXPR_TIME_VALUE               = "TimeValue";
    public static final String ITEM_ELEMENT_EXPR_TIMESTAMP_VALUE          = "TimestampValue";
    public static final String ITEM_ELEMENT_EXPR_FRACTION_OF_TOTAL        = "FractionOfTotal";
    public static final String ITEM_ELEMENT_EXPR_TIME_MEASURE             = "TimeExpressionMeasure";
    public static final String ITEM_ELEMENT_EXPR_OLAP_RASE                = "OlapResourceAwareStringExpr";
    public static final String ITEM_ELEMENT_EXPR_MULTIPLE_CONDITIONAL     = "MultipleConditionalExpr";
    public static final String ITEM_ELEMENT_EXPR_RESOURCE_AWARE_STRING    = "ResourceAwareStringExpr";    
    public static final String ITEM_ELEMENT_EXPR_STRING                   = "StringExpr";
    public static final String ITEM_ELEMENT_FILTER                        = "Filter";
    public static final String ITEM_ELEMENT_FILTERSET                     = "FilterSet";
    public static final String ITEM_ELEMENT_FILTERSETRULES                = "FilterSetRules";
    public static final String ITEM_ELEMENT_FILTERSETRULEITEMS            = "FilterSetRuleItems";
    public static final String ITEM_ELEMENT_FUNCTION_CALL                 = "FunctionCall";
    public static final String ITEM_ELEMENT_GOVERNING                     = "Governing";
    public static final String ITEM_ELEMENT_IN_MEMORY_TABLE               = "InMemoryTable";
    public static final String ITEM_ELEMENT_IN_MEMORY_COLUMN              = "InMemoryColumn";
    public static final String ITEM_ELEMENT_IN_QUERY_RESULTS_EXPR         = "InQueryResults";
    public static final String ITEM_ELEMENT_JOIN                          = "Join";
    public static final String ITEM_ELEMENT_JFS_STORED_PROCESS            = "JFSStoredProcess";
    public static final String ITEM_ELEMENT_LOOKUP_BY_DATA_ITEM           = "LookupByDataItem";
    public static final String ITEM_ELEMENT_LOOKUP_LIST                   = "LookupList";
    public static final String ITEM_ELEMENT_LOOKUP_NOT_ALLOWED            = "LookupNotAllowed";
    public static final String ITEM_ELEMENT_LOOKUP_VALUE                  = "LookupValue";
    public static final String ITEM_ELEMENT_MAP_FOLDER                    = "MapFolder";
    public static final String ITEM_ELEMENT_OLAPEXP_MEMBERTUPLE           = "MemberTuple";
    public static final String ITEM_ELEMENT_OLAPEXPR_DATABASED_FILTER_BETWEEN   = "OLAPBetweenExpr";
    public static final String ITEM_ELEMENT_OLAPEXPR_DATABASED_FILTER     = "DataBasedFilterExpr";
    public static final String ITEM_ELEMENT_OLAPEXPR_MEMBER_FILTER        = "MemberFilterExpr";
    public static final String ITEM_ELEMENT_OLAPEXPR_MEMBER_STRING        = "MemberStringExpr";
    public static final String ITEM_ELEMENT_OLAPEXPR_SLICER_FILTER        = "SlicerFilterExpr";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_DATA_BASED_FILTER = "DataItemDataBasedFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_MEMBER_FILTER     = "DataItemMemberFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_MEMBER_PROPERTIES_FILTER = "DataItemMemberPropertiesFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_NAVIGATION_FILTER   = "DataItemNavigationFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_RANK_FILTER   = "DataItemOLAPRankFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_FIRST_LAST_PERIODS_FILTER   = "DataItemTimeFirstLastPeriodsFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_NPARALLEL_PERIODS_FILTER   = "DataItemTimeNParallelPeriodsFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_NPERIODS_FILTER = "DataItemTimeNPeriodsFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_DATAITEM_TIME_RANGE_FILTER   = "DataItemTimeRangeFilter";
    public static final String ITEM_ELEMENT_OLAPSTEP_PROMPTED_TIME_RANGE_FILTER   = "PromptedTimeRangeFilter";
    public static final String ITEM_ELEMENT_OMA_CALCULATED_MEASURE        = "ReposCalculatedMeasure";
    public static final String ITEM_ELEMENT_OMA_COLUMN                    = "ReposColumn";
    public static final String ITEM_ELEMENT_OMA_CUBE                      = "ReposCube";
    public static final String ITEM_ELEMENT_OMA_DATABASE_SCHEMA           = "ReposDatabaseSchema";    
    public static final String ITEM_ELEMENT_OMA_DIMENSION                 = "ReposDimension";
    public static final String ITEM_ELEMENT_OMA_HIERARCHY                 = "ReposHierarchy";
    public static final String ITEM_ELEMENT_OMA_QUALIFIED_LEVEL           = "ReposLevel";
    public static final String ITEM_ELEMENT_OMA_MEASURE                   = "ReposMeasure";
    public static final String ITEM_ELEMENT_OMA_OLAP_SCHEMA               = "ReposOlapSchema";
    public static final String ITEM_ELEMENT_OMA_SAS_LIBRARY               = "ReposSASLibrary";    
    public static final String ITEM_ELEMENT_OMA_SAS_OLAP_SERVER           = "ReposSASOlapServer";    
    public static final String ITEM_ELEMENT_OMA_SAS_WORKSPACE_SERVER      = "ReposWorkspaceServer";   
    public static final String ITEM_ELEMENT_OMA_TABLE                     = "ReposTable";
    public static final String ITEM_ELEMENT_OLAP_DATA_ITEM_SORT_CRITERIA      = "OlapDataItemSortCriteria";
    /**
     * "SortCriteria" is also the value of ELEMENT_SORT_CRITERIA. It passes the uniqueness check
     * only because verifyUniqueElementName exempts exactly this string, so it is both an object
     * element (with "SortCriteriaUse") and a relationship element.
     */
    public static final String ITEM_ELEMENT_ONE_OLAP_QUERY_SORT_CRITERIA      = "SortCriteria";
    public static final String ITEM_ELEMENT_PROMPT                        = "Prompt";
    public static final String ITEM_ELEMENT_QUERY_PROPERTIES              = "QueryProperties";
    public static final String ITEM_ELEMENT_OVERRIDDEN_QUERY_PROPERTIES   = "OverriddenQueryProperties";
    public static final String ITEM_ELEMENT_RELATIVE_DATE_VALUE_EXPRESSION    = "RelativeDateValueExpr";
    public static final String ITEM_ELEMENT_RELATIVE_TIMESTAMP_VALUE_EXPRESSION = "RelativeTimestampValueExpr";
    public static final String ITEM_ELEMENT_RELEXPR_BETWEEN               = "Between";
    public static final String ITEM_ELEMENT_RELEXPR_COMPARISON            = "Compare";
    public static final String ITEM_ELEMENT_RELEXPR_CONTAINS              = "ContainsExpr";
    public static final String ITEM_ELEMENT_RELEXPR_IN                    = "In";
    public static final String ITEM_ELEMENT_RELEXPR_LIKE                  = "LikeExpr";
    public static final String ITEM_ELEMENT_RELEXPR_NULL_TEST             = "NullTest";
    public static final String ITEM_ELEMENT_RELSTEP_DATAITEM_RANK_FILTER   = "DataItemRelationalRankFilter";    
    public static final String ITEM_ELEMENT_REQUIRED_DATASOURCES          = "RequiredDataSources";
    public static final String ITEM_ELEMENT_RUN_STORED_PROCESS            = "RunStoredProcess";
    public static final String ITEM_ELEMENT_SELECTED_ITEM                 = "SelectedItem";
    public static final String ITEM_ELEMENT_STRING_ONLY_KEY_VALUES_MAPPING    = "StringOnlyKeyValuesMapping";
    public static final String ITEM_ELEMENT_TIME_FIRST_LAST_PERIODS_FILTER_EXP = "TimeFirstLastPeriodsFilterExpr";
    public static final String ITEM_ELEMENT_TIME_N_PARELLEL_PERIODS_FILTER_EXP = "TimeNParallelPeriodsFilterExpr";
    public static final String ITEM_ELEMENT_TIME_N_PERIODS_FILTER_EXP      = "TimeNPeriodsFilterExpr";
    public static final String ITEM_ELEMENT_TIME_RANGE_FILTER_EXP          = "TimeRangeFilterExpr";
    public static final String ITEM_ELEMENT_PROMPTED_TIME_RANGE_FILTER_EXP = "PromptedTimeRangeFilterExpr";    

    /*
    |------------------------------------------------------------------------|
    |   NATIVE ITEMS
    |------------------------------------------------------------------------|
    */
    
    public static final String NATIVE_ITEM_ELEMENT_LOCALE                 = "Locale";
    /**
     * Names starting with NATIVE_ITEM_ELEMENT_ do not start with ITEM_ELEMENT_, so validateField
     * tests this prefix separately. These values are registered the same way as item values and
     * set the same flag bit.
     */
    public static final String NATIVE_ITEM_ELEMENT_LINKED_HASHMAP         = "LinkedHashMap";
    public static final String NATIVE_ITEM_ELEMENT_MAP_ENTRY              = "MapEntry";

    /*
    |------------------------------------------------------------------------|
    |   ELEMENTS
    |------------------------------------------------------------------------|
    */

    public static final String ELEMENT_ARGS                     = "Args";
    /**
     * ELEMENT_ values are relationship elements. They must start with an upper-case letter and be
     * unique across all element constants, but they get no "Use" partner and are kept only in the
     * temporary map during loading.
     */
    public static final String ELEMENT_BASE_MODEL               = "BaseModel";
    public static final String ELEMENT_BASE_DATAITEM   	            = "BaseDataItem";
    public static final String ELEMENT_CHANGE_HISTORY           = "ChangeHistory";
    public static final String ELEMENT_COLUMN                   = "Column";
    public static final String ELEMENT_COLUMNS                  = "Columns";
    public static final String ELEMENT_COLUMN_STEPS             = "ColumnSteps";
    public static final String ELEMENT_COLUMN_MANAGEMENT_INFO       = "ColumnManagementInfo";
    public static final String ELEMENT_COMPARISON_LIST          = "ComparisonList";
    public static final String ELEMENT_CONTAINED_ITEMS              = "ContainedItems";
    public static final String ELEMENT_CUBE                     = "Cube";
    public static final String ELEMENT_CUBES                    = "Cubes";
    public static final String ELEMENT_DATA_LOCALE                  = "DataLocale";
    public static final String ELEMENT_DATA_SOURCES                 = "DataSources";    
    public static final String ELEMENT_DEPENDENT_FILTER             = "DependentFilter";
    public static final String ELEMENT_DENOMINATOR              = "Denominator";
    public static final String ELEMENT_DIMENSIONS               = "Dimensions";
    public static final String ELEMENT_DIMENSION               = "Dimension";    
    public static final String ELEMENT_ENTRIES                  = "Entries";
    public static final String ELEMENT_EXPRESSION               = "Expr";
    public static final String ELEMENT_EXPRESSIONS              = "Exprs";
    public static final String ELEMENT_EXTENDED_ATTRIBUTES          = "ExtendedAttributes";    
    public static final String ELEMENT_EXTERNAL_ASSOCIATED_PROMPTS	    = "ExternalAssociatedPrompts";    
    public static final String ELEMENT_EXTERNAL_RESOURCES           = "ExternalResources";    
    public static final String ELEMENT_FILTERS                  = "Filters";
    public static final String ELEMENT_FILTER_CASCADES              = "FilterCascades";
    public static final String ELEMENT_FILTERSET_PREQUERY_RULES             = "PreQueryRules";
    public static final String ELEMENT_FILTERSETRULES_RULEMAP               = "RulesMap";
    public static final String ELEMENT_FOLDER_ITEMS             = "FolderItems";
    public static final String ELEMENT_GENERAL_FILTERSET       = "GeneralFilterSet";
    public static final String ELEMENT_HIERARCHIES                  = "Hierarchies";
    public static final String ELEMENT_HIERARCHY                  = "Hierarchy";
    public static final String ELEMENT_ITEM                     = "Item";
    public static final String ELEMENT_ITEMS                    = "Items";    
    public static final String ELEMENT_JOIN_CONDITION               = "JoinCondition";   
    public static final String ELEMENT_EXPLICIT_JOIN_PATH           = "ExplicitJoinPath";    
    public static final String ELEMENT_KEPT_COLUMNS                 = "KeptColumns";
    public static final String ELEMENT_KEY                      = "Key";
    public static final String ELEMENT_KEY_VALUE_ATTRIBUTES         = "KeyValueAttributes";        
    public static final String ELEMENT_LEFT_DATA_SOURCE             = "LeftDataSource";    
    public static final String ELEMENT_LEFT_FILTER                  = "LeftFilter";
    public static final String ELEMENT_LEFT_EXPR                = "LeftExpr";
    public static final String ELEMENT_LEFT_EXPRS               = "LeftExprs";
    public static final String ELEMENT_LEVELS                   = "Levels";
    public static final String ELEMENT_LOCALIZABLE_DESCS            = "Descs";
    public static final String ELEMENT_LOCALIZABLE_LABELS           = "Labels";
    public static final String ELEMENT_LOOKUP                   = "Lookup";
    public static final String ELEMENT_LOOKUP_VALUES                = "LookupValues";
    public static final String ELEMENT_MEASURE                  = "Measure";
    public static final String ELEMENT_MEASURES                 = "Measures";
    public static final String ELEMENT_MEMBER_FILTERS                 = "MemberFilters";
    public static final String ELEMENT_MEMBER_TUPLES                 = "MemberInfoSnapshot";
    public static final String ELEMENT_MEMBER_NAMES       = "MemberNames";
    public static final String ELEMENT_NUMERATOR                = "Numerator";
    public static final String ELEMENT_OLAP_QUERY_SORT_COLUMN_CRITERIA  = "OLAPQuerySortColumnCriteria";
    public static final String ELEMENT_OLAP_QUERY_SORT_ROW_CRITERIA     = "OLAPQuerySortRowCriteria";
    public static final String ELEMENT_OVERRIDDEN_QUERY_PROPS       = "OverriddenQueryProps";
    public static final String ELEMENT_QUERY                    = "Query";
    public static final String ELEMENT_QUERIES                  = "Queries";        
    public static final String ELEMENT_DEPENDENT_PROMPT    = "DependentPrompt";    
    public static final String ELEMENT_PROMPT_MODEL     = "PromptModel";
    public static final String ELEMENT_PROMPT_ORDERING       = "PromptOrdering";
    public static final String ELEMENT_QUERY_ENTITY             = "QueryEntity";
    public static final String ELEMENT_QUERY_PROMPTS            = "QueryPrompts";
    public static final String ELEMENT_QUERY_PROPS              = "QueryProps";
    public static final String ELEMENT_RANK_BY_QUALIFIERS       = "RankByQualifiers";    
    public static final String ELEMENT_REFERENCED_ITEMS         = "ReferencedItems";
    public static final String ELEMENT_RESOURCES                    = "Resources";    
    public static final String ELEMENT_RIGHT_DATA_SOURCE            = "RightDataSource";    
    public static final String ELEMENT_RIGHT_EXPR               = "RightExpr";
    public static final String ELEMENT_RIGHT_EXPRS              = "RightExprs";
    public static final String ELEMENT_RIGHT_FILTER                 = "RightFilter";
    public static final String ELEMENT_ROOT_FOLDER              = "RootFolder";
    public static final String ELEMENT_ROW_STEPS                = "RowSteps";
    public static final String ELEMENT_SAS_LIBRARY              = "SASLibrary";
    public static final String ELEMENT_SAS_LIBRARIES		    = "SASLibraries";
    public static final String ELEMENT_SCHEMA                   = "Schema";
    public static final String ELEMENT_SCHEMAS                  = "Schemas";    
    public static final String ELEMENT_SELECTED_ITEMS								    = "SelectedItems";
    public static final String ELEMENT_SERVER                   = "Server";
    public static final String ELEMENT_SHIFTING_FROM_NAME       = "ShiftingFrom";
    public static final String ELEMENT_SOLVE_ORDER_PRECEDENCE   = "SolveOrderPrecedence";    
    /**
     * Duplicates the value of ITEM_ELEMENT_ONE_OLAP_QUERY_SORT_CRITERIA. It is accepted only
     * through the "SortCriteria" exemption in verifyUniqueElementName, whichever of the two fields
     * reflection reaches first.
     */
    public static final String ELEMENT_SORT_CRITERIA            = "SortCriteria";    
    public static final String ELEMENT_SORT_ORDER_PRECEDENCE    = "SortOrderPrecedence";    
    public static final String ELEMENT_STARTING_LEVEL           = "StartingLevel";
    public static final String ELEMENT_STEPS                    = "Steps";
    public static final String ELEMENT_STORED_PROCESS           = "StoredProcess";        
    public static final String ELEMENT_STORED_PROCESSES         = "StoredProcesses";    
    public static final String ELEMENT_SUBFOLDERS               = "Subfolders";
    public static final String ELEMENT_TABLE                    = "Table";
    public static final String ELEMENT_TABLES                   = "Tables";    
    public static final String ELEMENT_VALUE                    = "Value";
    public static final String ELEMENT_WHAT_TO_COMPARE          = "WhatToCompare";    
    public static final String ELEMENT_WHAT_TO_FILTER           = "WhatToFilter";

    /**
     * These still carry the ELEMENT_ prefix, so they take part in the same case and uniqueness
     * checks as the constants above.
     */
    public static final String ELEMENT_RANGE_PROMPT 			  = "RangePrompt";
    public static final String ELEMENT_PERIODS 			  = "Periods";
    public static final String ELEMENT_LEVEL 			  = "Level";
    public static final String ELEMENT_DATE_MEMBER 			  = "DateMember";
    public static final String ELEMENT_START_DATE_MEMBER 			  = "StartDateMember";
    public static final String ELEMENT_END_DATE_MEMBER 			  = "EndDateMember";
    
    
    /*
    |------------------------------------------------------------------------|
    |   ASSOCIATION ELEMENTS
    |------------------------------------------------------------------------|
    */

    public static final String ASSOCIATION_ELEMENT_PROMPT        = "AssociatedPrompt";

    /*
    |========================================================================|
    |   ATTRIBUTES
    |========================================================================|
    */

    public static final String ATTR_ABSOLUTE_PATH_LOCATION = "absolutePathLocation";    
    /**
     * ATTR_ values must start with a lower-case ASCII letter, e.g. "actionType" passes. A value
     * such as "ActionType" would make validateAttribute throw while the class loads.
     */
    public static final String ATTR_ACTION_TYPE = "actionType";
    public static final String ATTR_AGGREGATE_FUNCTION  = "aggrFtn";
    public static final String ATTR_AGGREGATE_FUNCTION_MODIFIED = "aggrFtnModified";
    public static final String ATTR_AGGREGATE_IMLE_DATA = "aggrIMLEData";
    public static final String ATTR_ALLOWED_JOIN_TYPES = "allowJoinTypes";    
    public static final String ATTR_AUTO_KEEP_NEW_COLUMNS = "autoKeepNewColumns";          
    public static final String ATTR_BOGUS_ATTR = "testAttr";
    public static final String ATTR_CARDINALITY = "card";
    public static final String ATTR_CHARACTER_COLUMNS = "charCols";    
    public static final String ATTR_CHARACTER_FORMATTED_WHEN_NO_FORMAT = "charFormattedWhenNoFormat";        
    public static final String ATTR_COLUMNS_ARE_MANAGED  =     "columnsAreManaged";
    public static final String ATTR_COMPARISON_TYPE = "comparisonType";    
    public static final String ATTR_CONDITIONS = "conditions";
    public static final String ATTR_COST = "cost";
    public static final String ATTR_DATE_MEMBER = "dateMember";              
    public static final String ATTR_DATA_SOURCE_COLUMN_MAPPINGS = "dataSourceColumnMappings";
    public static final String ATTR_DBMS_LENGTH = "dbmsLength";
    public static final String ATTR_DBMS_NAME = "dbmsName";
    public static final String ATTR_DBMS_TYPE = "dbmsType";
    public static final String ATTR_DEFS   = "defs";    
    public static final String ATTR_DESCRIPTION = "desc";
    public static final String ATTR_DESCRIPTION_MODIFIED = "descModified"; 
    public static final String ATTR_DENOMINATOR_TYPE = "denominatorType"; 
    public static final String ATTR_DISABLED_ACTIONS = "disabledActions"; 
    public static final String ATTR_DISABLED_AGGREGATE_FTNS  = "disabledAggrFtns";
    public static final String ATTR_DRILL_THROUGH_ALLOWED        = "allowed";
    public static final String ATTR_EMPTY_DATA_FORMAT  = "emptyDataFormat";
    public static final String ATTR_EMPTY_DATA_FORMAT_MODIFIED  = "emptyDataFormatModified";
    public static final String ATTR_END_DATE_MEMBER = "endDateMember";      
    public static final String ATTR_EQUIVALENT = "equiv";
    public static final String ATTR_ESCAPE_CHAR = "escape";    
    public static final String ATTR_EXPLICIT_DOUBLE_VALUE = "explicitDoubleValue";    
    public static final String ATTR_EXPR_TYPE = "exprType";    
    public static final String ATTR_EXTENDED_ATTRIBUTES_MODIFIED = "extendedAttributesModified";    
    public static final String ATTR_EXTENDED_TYPE = "extendedType"; 
    public static final String ATTR_EXTENDED_TYPE_MODIFIED = "extendedTypeModified";
    public static final String ATTR_FALSE_PROPERTIES = "falseProperties";    
    public static final String ATTR_FF_OVERRIDDEN = "formattingForcedOverridden";    
    public static final String ATTR_FF_OVERRIDE_VALUE = "formattingForcedOverrideValue";    
    public static final String ATTR_FORMAT = "fmt";
    public static final String ATTR_FORMAT_MODIFIED = "fmtModified";    
    public static final String ATTR_FORMAT_TYPE = "fmtType";
    public static final String ATTR_FORMATTED_VALUE = "fmtd";
    public static final String ATTR_FORMATTING_FORCED = "formattingForced";
    public static final String ATTR_FORMATTING_FORCED_MODIFIED = "formattingForcedModified"; 
    public static final String ATTR_FUNCTION  = "ftn";
    public static final String ATTR_GOVERNING_OUTOBS = "outObs";
    public static final String ATTR_GOVERNING_INOBS  = "inObs";
    public static final String ATTR_GOVERNING_SECONDS = "executionSeconds";
    public static final String ATTR_GRANDTOTAL_ROW_LABEL = "grandTotalRowLabel"; 
    public static final String ATTR_GRANDTOTAL_COLUMN_LABEL = "grandTotalColumnLabel"; 
    public static final String ATTR_IDENTITY = "identity";    
    public static final String ATTR_INCLUDE_TIES = "includeTies";        
    public static final String ATTR_INPUT_STRUCTURE = "inputStructure";
    public static final String ATTR_INTER_MODEL_ID  = "interModelID";
    public static final String ATTR_IS_FORMATTED  = "isFormatted";
    public static final String ATTR_IS_HIDDEN  = "hidden";
    public static final String ATTR_IS_QUOTED  = "isQuoted";
    public static final String ATTR_ISUNIONLIST  = "isUnionList";
    public static final String ATTR_IQ_SVCS_JAR_VERSION     = "iqSvcsJarVersion";
    public static final String ATTR_JOIN_BEHAVIOR = "joinBehavior";    
    public static final String ATTR_JOIN_RELATIONSHIP_TYPE = "relationshipType";    
    public static final String ATTR_JOIN_TYPE = "joinType";    
    public static final String ATTR_LABEL  = "label";
    public static final String ATTR_LABEL_MODIFIED  = "labelModified";
    public static final String ATTR_LEVEL_NAME = "levelName";       
    
    public static final String ATTR_LOCALE_LANGUAGE            = "language";  
    public static final String ATTR_LOCALE_COUNTRY             = "country";
    public static final String ATTR_LOCALE_VARIANT               = "variant";
    
    public static final String ATTR_LOCALIZABLE_DESCS_MODIFIED    = "descsModified";
    public static final String ATTR_LOCALIZABLE_LABELS_MODIFIED   = "labelsModified";

    public static final String ATTR_LOCATION  = "location";
    public static final String ATTR_LOOKUP_VALUES_TYPE  = "lookupValues";
    public static final String ATTR_MATCH_MANY_CHAR    = "matchMany";
    public static final String ATTR_MATCH_ONE_CHAR     = "matchOne"; 
    
    public static final String ATTR_MEMBER_FILTER_TYPE = "filterMemberType";
    public static final String ATTR_MEMBER_PROPERTY_NAME = "memberPropertyName";
    public static final String ATTR_MEMBER_PROPERTIES = "memberProperties";    
    public static final String ATTR_MEMBER_PROPERTIES_MODIFIED = "memberPropertiesModified";    
    public static final String ATTR_MISSING_USAGE_ON_DATA_ITEMS = "missingUsageOnDataItems";
    public static final String ATTR_NAME = "name";
        
    public static final String ATTR_NANOSECONDS = "nanoseconds";    
    public static final String ATTR_NAVIGATION_FILTER_TYPE = "navFilterType";
    public static final String ATTR_NAVIGATION_NAME = "navName";
    
    public static final String ATTR_NEGATE = "negate";
    public static final String ATTR_NEXT_DEFAULT_ID  = "nextDefaultID";
    public static final String ATTR_NPERIODS = "nPeriods";
    public static final String ATTR_NUMERIC_COLUMNS    = "numCols"; 
    public static final String ATTR_OBJECT = "obj";    
    public static final String ATTR_OBJECT_REFERENCE = "ref";
    public static final String ATTR_OMITTED_COLUMNS        = "omittedColumns";
    
    public static final String ATTR_OPERATOR = "operator";
    
    public static final String ATTR_OLAP_AXIS_COALESCED            = "axisOLAPCoalesced";
    public static final String ATTR_OLAP_ISMEASURE_RASE = "isMeasureOLAPRASE";
    public static final String ATTR_OLAP_HASMULTIPLEMEMBERS_RASE = "hasMultiMembers";    
    public static final String ATTR_OLAP_IS_A_PARENT  = "isParent";    
    public static final String ATTR_OLAP_INCLUDE_ALL_DESCENDENTS  = "includeAllDescendents";
    public static final String ATTR_OLAP_LIST_OF_MISSING_ANCESTORS       = "missingAncestors";
    public static final String ATTR_OLAP_LEVEL_ROOT  = "memberLevelRoot";

    public static final String ATTR_ORPHANS_ARE_MARKED_AS_FIXED    = "isOrphansFixed";    
    public static final String ATTR_ORPHANS    = "isOrphan";        

    public static final String ATTR_PARENT_PATH_DISPLAY_LABELS  = "parentPathDisplayLabels";
    public static final String ATTR_PERIOD = "period";
    
    public static final String ATTR_RANK_BY = "rankBy";
    public static final String ATTR_RANK_INCLUDE_TIES = "rankIncludeTies";        
    public static final String ATTR_RANK_ORDER = "rankOrder";    
    public static final String ATTR_RANK_TYPE = "rankType";
    public static final String ATTR_RANK_VALUE = "rankValue";
    public static final String ATTR_RESOURCE_SCOPE = "scope";

    public static final String ATTR_RESULT_SET_ID = "rsID";
    public static final String ATTR_ROLE = "role";
        
    public static final String ATTR_SAS_TYPE = "sasType";
    public static final String ATTR_SAS_NAME = "sasName";    
    public static final String ATTR_SAS_FORMAT = "sasFormat";    
    public static final String ATTR_SAS_LENGTH = "sasLength";    
    public static final String ATTR_SCHEMA_NAME = "schemaName";
    public static final String ATTR_SCHEMA_TYPE = "schemaType";
    
    public static final String ATTR_SEARCH_DIRECTION = "searchDirection";    
    
    public static final String ATTR_SERVER_PROPS_ID            = "serverPropsID";
    public static final String ATTR_SET_PROPERTIES = "setProperties";    
    
    public static final String ATTR_SHIFT_ALIGNMENT_NAME  = "shiftAlignment";    
    public static final String ATTR_SHIFT_DIRECTION_NAME   = "shiftDirection";    
    public static final String ATTR_SHIFTING_MULTIPLIER_NAME   = "shiftMultiplier";    
    public static final String ATTR_SHIFTING_UNIT_NAME   = "shiftUnit";
    
    public static final String ATTR_SOLVE_ORDER_PRECEDENCE_MODIFIED     = "solveOrderPrecedenceModified";
    public static final String ATTR_SORT_COLUMN_DIRECTION = "sortColumnType";    
    public static final String ATTR_SORT_CRITERIA_MODIFIED              = "sortCriteriaModified";
    public static final String ATTR_SORT_DIRECTION              = "sortDirection";
    public static final String ATTR_SORT_DIRECTION_MODIFIED     = "sortDirectionModified";
    public static final String ATTR_SORT_ORDER_PRECEDENCE_MODIFIED     = "sortOrderPrecedenceModified";
    public static final String ATTR_SORT_ROW_DIRECTION = "sortRowType";
    
    public static final String ATTR_START_DATE_MEMBER = "startDateMember";
    
    public static final String ATTR_STARTING_LEVEL_MODIFIED    = "startingLevelModified";
    public static final String ATTR_STARTING_LEVEL_NAME    = "startingLevelName";
    public static final String ATTR_STARTING_LEVEL_NAME_MODIFIED = "startingLevelNameModified";
    
    public static final String ATTR_STRUCTURE = "structure";
    public static final String ATTR_SUBTOTAL_COLUMN_LABEL = "subTotalColumnLabel";
    public static final String ATTR_SUBTOTAL_ROW_LABEL = "subTotalRowLabel";
    
    public static final String ATTR_TEXT = "text";    
    public static final String ATTR_TIME_DATE_MEMBER = "timeDateMember";              
    public static final String ATTR_TIME_END_DATE = "timeEndDate";                  
    public static final String ATTR_TIME_LEVEL_NAME = "timeLevelName";       
    public static final String ATTR_TIME_NPERIODS= "timeNPeriods";
    public static final String ATTR_TIME_SEARCH_DIRECTION = "timeSearchDir";
    public static final String ATTR_TIME_START_DATE = "timeStartDate";
    public static final String ATTR_TIMESTAMP = "timestamp";
    

    public static final String ATTR_TOTAL_COLUMN                = "totalColumn";
    public static final String ATTR_TOTAL_ROW                   = "totalRow";
    public static final String ATTR_TOTAL_LOCATION              = "totalLocation";
    public static final String ATTR_TOTAL_MODE = "totalMode";    
    public static final String ATTR_TOTAL_MODE_MODIFIED = "totalModeModified";    
    
    public static final String ATTR_UNFORMATTED_VALUE = "ufmtd";
    public static final String ATTR_USAGE = "usage";
    public static final String ATTR_USAGE_MODIFIED = "usageModified";
    public static final String ATTR_USER   = "user";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_VALUES = "values";
    public static final String ATTR_VERSION = "ver";

    
    /*
    |========================================================================|
    |   IMPLEMENTATION VARIABLES
    |========================================================================|
    */
    
    public static final String USE_ELEMENT_SUFFIX = "Use";

    /**
     * Map of object element -> object use element
     */
    //       <objectName, useObjectName>
    private static final Map OBJECT_TO_OBJECT_USE_ELEMENT = new HashMap(150);

    /**
     * Map of object use element -> null
     */
    // <useObjectName, null>
    private static final Map OBJECT_USE_ELEMENTS = new HashMap(150);

    /**
     * These two maps are not final because validateXMLAndInitialize sets them to null once loading
     * ends. Only their keys matter, and any code that read them after class initialization would
     * hit a NullPointerException.
     */
    private static Map TEMP_RELATIONSHIP_ELEMENTS = new HashMap(125);
    private static Map TEMP_ATTRS = new HashMap(200);
    
    /**
     * Every literal character in the pattern is quoted, including the trailing Z, so Z is printed
     * as a fixed letter rather than a zone offset. The output is correct only because
     * newXMLTimestampFormatterParser sets the zone to GMT. For example, epoch millisecond 0
     * formats as "1970-01-01T00:00:00.000Z".
     */
    private static final String XML_GMT_TIMESTAMP_PATTERN_TO_MILLISECOND = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'";

    /**
     * Matches on the tag name alone against the registered use names, e.g. a "DataItemUse" element
     * returns true and a "DataItem" element returns false. The map is already filled when this
     * runs, because a static method call first triggers class initialization.
     */
    static boolean isIQObjectUseElement(final Element element){
        final String elementName = element.getTagName();
        return OBJECT_USE_ELEMENTS.containsKey(elementName);
    }
    
    /**
     * Accepts both forms, e.g. "Join" and "JoinUse" both return true. Relationship tags such as
     * "Columns" return false because the temporary relationship map is not consulted.
     */
    static boolean isIQObjectOrObjectUseElement(final Element element){
        final String elementName = element.getTagName();
        return OBJECT_TO_OBJECT_USE_ELEMENT.containsKey(elementName) || OBJECT_USE_ELEMENTS.containsKey(elementName);
    }    

    /**
     * Looks the name up in the lasting map, e.g. "Join" gives "JoinUse". It returns null for any
     * name not registered as a model, item or native item, including ELEMENT_ values and use names
     * themselves.
     */
    static String getObjectUseElementName(String objectElementName){
        return (String)OBJECT_TO_OBJECT_USE_ELEMENT.get(objectElementName); 
    }
    
    
    /**
     * Returns a new list, so changing it leaves the registry untouched. Its order follows HashMap
     * iteration, not the order in which the fields are declared.
     */
    static List getIQObjectElementNames(){
        return new ArrayList(OBJECT_TO_OBJECT_USE_ELEMENT.keySet());
    }
    
    /*
    |========================================================================|
    |   STATIC CODE - THE FOLLOWING CODE VALIDATES XMLV2 AND INITIALIZES THE
    |   OBJECT MAPS OF OBJECTS
    |========================================================================|
    */

    static {
        // Static initializers run in textual order, so this block must stay below the map
        // declarations above. If it were moved above them, those maps would still be null and the
        // first put would throw a NullPointerException during class loading.
        validateXMLAndInitialize();
    }
    
    /**
     * Uses reflection over the String fields of this class to check that all
     * element/attribute values are well formed and unique.  This is done
     * statically once the class is loaded, allowing temporary Maps to be used
     * to detect duplicate Strings' usage.<p>
     * 
     * After the initialization has completed, these Maps are set to null,
     * allowing them to be GCed.<p>
     */
    private static void validateXMLAndInitialize()
    {
        //validate all fields in this class
        final Field[] fields = (xmlV2Class != null ? xmlV2Class :(xmlV2Class = classForName("com.ralnoro.iquery.metadata.business.impl.XMLV2"))).getDeclaredFields();
        // Collects one bit per kind of constant seen: 0x1 for model, 0x2 for item or native item,
        // 0x4 for relationship element and 0x8 for attribute.
        int foundTypesOfValues = 0;
        for (int ii = 0; ii < fields.length; ii++)
        {
            final Field field = fields[ii];
            // Each field adds at most one bit. The order in which reflection returns fields is not
            // specified, so no check may rely on which field is visited first.
            foundTypesOfValues |= validateField(field);
        }
        
        //every kind of constant (model, item, element, attribute) must have been seen
        if (foundTypesOfValues != 15)
        {
            // The value 15 is 0x1|0x2|0x4|0x8. If, say, no ATTR_ field were found, the mask would
            // be 7 and this would throw, failing class initialization. Later uses of the class
            // would then get NoClassDefFoundError.
            throw new IQueryServicesRuntimeException("Code bug in XMLV2: integrity checking did not occur.");  
        }
        
        //the temporary maps were only needed for the uniqueness checks
        TEMP_RELATIONSHIP_ELEMENTS = null;
        // Only the two maps used by the lookup methods survive. Dropping these lets them be
        // garbage collected once validation is done.
        TEMP_ATTRS = null;
    }

    
    /**
     * Validates and registers one field of this class.
     * @param field the field to check
     * @return bit flag of the kind of constant found, or 0
     */
    private static int validateField(final Field field) {
        // Stays 0 for fields that are not Strings, that are instance fields, or whose names match
        // no recognised prefix.
        int foundTypesOfValues = 0;
        
        final String fieldName = field.getName();
        if (fieldName != null)
        {
            final Class c = field.getType();
            // Only String-typed fields are examined, so the Map and Class fields of this class are
            // skipped. stringClass is looked up by name on first use and cached for every later
            // field.
            if ((stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).equals(c))
            {
                boolean isStaticFieldAccessible = true;
                String fieldValue = null;
                try
                {
                    //null instance; a non-static field throws NullPointerException
                    fieldValue = (String)field.get(null); 
                } 
                catch(NullPointerException npe)
                {
                    // An instance String field is skipped quietly rather than failing the load.
                    isStaticFieldAccessible = false;
                }
                catch (IllegalAccessException e)
                {
                    // Wraps the reflection failure with the field name, so class initialization
                    // fails with a message that says which field could not be read.
                    throw new IQueryServicesRuntimeException("Could not access field " + field.getName(), e);
                }
                    
                 
                if (isStaticFieldAccessible)
                {
                    // The prefixes do not overlap: "MODEL_ELEMENT_X" does not start with
                    // "ELEMENT_", so the order of these tests does not change the result.
                    // ASSOCIATION_ELEMENT_PROMPT, USE_ELEMENT_SUFFIX and the timestamp pattern
                    // match none of them, so they are neither checked nor registered.
                    if (fieldName.startsWith("MODEL_ELEMENT_"))
                    {
                        initObjectElement(fieldName, fieldValue);
                        // Bit 0x1 marks that at least one model constant exists.
                        foundTypesOfValues |= 0x1;
                    }
                    else if (fieldName.startsWith("ITEM_ELEMENT_")
                             || fieldName.startsWith("NATIVE_ITEM_ELEMENT_"))
                    {
                        initObjectElement(fieldName, fieldValue);
                        // Bit 0x2 is shared by item and native item constants.
                        foundTypesOfValues |= 0x2;                                    
                    }
                    else if (fieldName.startsWith("ELEMENT_"))
                    {
                        initRelationshipElement(fieldName, fieldValue);
                        // Bit 0x4 marks relationship elements.
                        foundTypesOfValues |= 0x4;
                    }
                    else if (fieldName.startsWith("ATTR_"))
                    {
                        initAttributeName(fieldName, fieldValue); 
                        // Bit 0x8 marks attributes.
                        foundTypesOfValues |= 0x8;
                    }
                }
            }
        }
        
        // The caller ORs this into its running mask, so it only needs to report the kind of the
        // one field it handled.
        return foundTypesOfValues;
    }
    
    /**
     * Registers the object element and its use element name.
     * @param variableName
     * @param elementName
     */
    private static void initObjectElement(
            String variableName, 
            String elementName)
    {
        // Checking comes before registering, so the value is compared against earlier values and
        // not against itself. The use name is the value plus the suffix, e.g. "Prompt" becomes
        // "PromptUse".
        validateElementAndVerifyUniqueness(variableName, elementName);
        final String useElement = elementName + USE_ELEMENT_SUFFIX;        
        OBJECT_TO_OBJECT_USE_ELEMENT.put(elementName, useElement);
        // The value is null because this map serves purely as a set of use names for
        // isIQObjectUseElement.
        OBJECT_USE_ELEMENTS.put(useElement, null);
    }
    
    /**
     * @param variableName
     * @param elementName
     */
    private static void initRelationshipElement(
            String variableName, 
            String elementName)
    {
        validateElementAndVerifyUniqueness(variableName, elementName);
        // Recorded only so that later element values can be checked against it, because the map is
        // discarded after initialization.
        TEMP_RELATIONSHIP_ELEMENTS.put(elementName, null);
    }
    
    /**
     * Adds the attribute name with a null value to the temporary attribute map.
     * @param variableName
     * @param attrName
     */
    private static void initAttributeName(
            String variableName, 
            String attrName)
    {
        // Checks that the value is not null and starts with a lower-case letter before it is
        // recorded as a key.
        validateAttribute(variableName, attrName);
        Object prev = TEMP_ATTRS.put(attrName, null);
        if (prev != null)
        {
            duplicateAttrNameUsed(attrName);  
        }
    }
    
    /**
     * @param elementName
     */
    private static void duplicateElementNameUsed(final String elementName) {
        // Always throws, so it never returns to verifyUniqueElementName and class initialization
        // stops at the first duplicate found.
        throw new IQueryServicesRuntimeException(
            "The element \"" +
            elementName +
            "\" should not be defined multiple times in the class XMLV2.");
    }  

    /**
     * @param attrName
     */
    private static void duplicateAttrNameUsed(final String attrName) {
        // Always throws an unchecked exception naming the attribute value.
        throw new IQueryServicesRuntimeException(
            "The attribute \"" +
            attrName +
            "\" should not be defined multiple times in the class XMLV2.");
    }      

    private static void validateElementAndVerifyUniqueness(
        final String variableName,
        final String elementName)
    {
        // A null constant fails with the field's name, which is clearer than the
        // NullPointerException that charAt would raise.
        if (elementName == null)
        {
            throw new IQueryServicesRuntimeException(new StringBuffer()
                .append("The variable XMLV2.")
                .append(variableName)
                .append(" must have a non-null String value.")
                .toString());
        }
        else
        {
            // Only ASCII A to Z passes, so an accented capital is rejected. An empty value makes
            // charAt throw StringIndexOutOfBoundsException before this test is reached.
            char firstCharOfValue = elementName.charAt(0);           
            if (firstCharOfValue >= 'A' && firstCharOfValue <= 'Z')
            { 
                // Uniqueness is checked only after the case test passes.
                verifyUniqueElementName(elementName);
            }
            else
            {
                throw new IQueryServicesRuntimeException(
                    new StringBuffer()
                        .append("The XMLV2.")
                        .append(variableName)
                        .append(" variable's value \"")
                        .append(elementName)
                        .append("\" does not start with an upper case character (an industry standard for XML elements)")
                        .toString());
            }
        }
    }   
    
    private static void verifyUniqueElementName(final String elementName) {
      // Consults both the lasting object map and the relationship map, so a clash between an item
      // value and an ELEMENT_ value is caught whichever field reflection visits first.
      // "SortCriteria" is the only string exempted.
      if (
          (OBJECT_TO_OBJECT_USE_ELEMENT.containsKey(elementName)
          || TEMP_RELATIONSHIP_ELEMENTS.containsKey(elementName)) 
          && !"SortCriteria".equals(elementName))
      { 
          duplicateElementNameUsed(elementName);
      }
    }
    
    //validate an attribute's form
    private static void validateAttribute(
        final String variableName,
        final String attrName)
    {
        if (attrName == null)
        {
            throw new IQueryServicesRuntimeException(new StringBuffer()
                        .append("The variable XMLV2.")
                        .append(variableName)
                        .append(" must have a non-null String value.")
                        .toString());
        }
        else
        {
            // Attributes follow the opposite rule to elements: the first character must be ASCII a
            // to z, so "Fmt" or "_fmt" would be rejected.
            char firstCharOfValue = attrName.charAt(0);           
            if (firstCharOfValue < 'a' || firstCharOfValue > 'z')
            {
                throw new IQueryServicesRuntimeException(new StringBuffer()
                    .append("The attribute XMLV2.")
                    .append(variableName)
                    .append(" variable's value \"")
                    .append(attrName)
                    .append("\" does not start with an lower case character (an industry standard for XML attributes)")
                    .toString());
            }
        }
    }      

    /**
     * @return XML timestamp SimpleDateFormat set to GMT time zone and 
     * using the XMLV2.XML_GMT_TIMESTAMP_PATTERN_TO_MILLISECOND format
     */
    static SimpleDateFormat newXMLTimestampFormatterParser()
    {
        // SimpleDateFormat keeps mutable state while parsing and formatting, so each call builds a
        // new one instead of sharing a single instance. Locale.US keeps the field rendering
        // independent of the default locale.
        final SimpleDateFormat out = 
            new SimpleDateFormat(
                XMLV2.XML_GMT_TIMESTAMP_PATTERN_TO_MILLISECOND, 
                Locale.US);
        // GMT makes the quoted literal Z in the pattern true: a Date is written in UTC and parsed
        // text is read as UTC.
        final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
        out.setTimeZone(gmtTimeZone);

        return out;
    }
    
    
    //reduce the verbosity of getting a Class for a name
    static Class classForName(final String className)
    {
        // Rethrows a ClassNotFoundException as an unchecked NoClassDefFoundError that keeps the
        // original as its cause, so callers inside the static initializer need no try block.
        try {  
            return Class.forName(className);
            
        }  catch (ClassNotFoundException e)  { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }
    }
    

    /**
     * Has no initializer on purpose: the static block above runs first in textual order and sets
     * this value, and an explicit "= null" here would run afterwards and clear it.
     */
    static Class xmlV2Class;    
    /**
     * Like xmlV2Class, it is filled lazily by validateField on the first String check and must
     * keep no initializer, or that cached value would be reset after the static block.
     */
    static Class stringClass;

}
