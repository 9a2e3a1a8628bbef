package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.text.LocalizableException;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.RBBase;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * A Reason records why an object failed a check. It holds the failing object, which may be null, a
 * reason code, a subreason code and a cause description. The description is turned into text only
 * when asked for, and in the locale asked for. The codes are plain ints, and the constructors
 * accept any value without checking it against the constants below. Reason and subreason values
 * share one number space: 1 is REASON_NOT_PERSISTABLE when it comes from getReason, but
 * SUBREASON_OBJECT_HAS_INVALID_ID when it comes from getSubReason. So a code must always be read
 * together with the getter it came from. REASON_NON_UNIQUE_IMID is defined at 207 among the
 * subreason values, but it is a reason code and does not clash with any other reason constant. A
 * new constant needs a value not already used in its own group, because only the number is kept.
 */
public class Reason implements LocalizableToStringInterface {
/**
 * REASON_NOT_PERSISTABLE corresponds to a value for getReason.
 * This reason is returned when an object has missing or contained
 * an invalid IMID. The object has cannot be persisted in this state.
 * SUBREASON_OBJECT_HAS_INVALID_ID is set when the IMID is 
 * present but invalid syntactically.
 * SUBREASON_ID_NOT_SET is set when the IMID is not present.
 * SUBREASON_OBJECT_HAS_INVALID_REFERENCES is set when the object
 * reference other objects that are (syntactically) invalid.
 * SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL is set
 * when the object is not contained in a business model.
 * SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION is set
 * when attempting to validate the object runs into a cycle
 * during the validation of the ExtraData object contained in
 * this object (This is a special case since the cycle is detected  
 * during the validate step of isValidForPersistence).
 */
	public final static int REASON_NOT_PERSISTABLE = 1;
/**
 * REASON_NOT_USABLE_IN_QUERY corresponds to a value for getReason.
 * This reason is returned when an object or one of the items
 * referenced by the object is not usable in a query context.
 * SUBREASON_OBJECT_IS_ORPHANED is set when the object  
 * is not contained in a business model.
 * SUBREASON_OBJECT_IS_UNRESOLVED is set when the object is  
 * unresolved, that is, it references items that could not 
 * be found in the metadata repository, and so are from a   
 * business modeling point of view unusable.
 * SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION is set
 * when attempting to validate the object runs into a cycle
 * during the validation. (This is a special case since the
 * cycle is detected during the usability check in 
 * isUsableInQuery).
 */
	public final static int REASON_NOT_USABLE_IN_QUERY = 2;
/**
 * REASON_ROLE_ASSIGNMENT_NOT_VALID corresponds to a value for getReason.
 * This reason is returned when an object fails the role
 * rules that fill in the roleAssignment attribute of the object
 * SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED is set when an object 
 * is not allowed to have a role other than column or no role.
 * SUBREASON_OLAP_ROLE_RULE_1 is set when an object in
 *    relational context does not have a column label.
 * SUBREASON_OLAP_ROLE_RULE_2 is set when an object in
 *    multidimensional context is a dimension or a measure
 *    folder.
 * SUBREASON_OLAP_ROLE_RULE_3 is set when an object in
 *    multidimensional context is a non-hidden dimension item
            and the user has
 *    explicitly set its role to measure.
 * SUBREASON_OLAP_ROLE_RULE_4 is set when an object in
 *    multidimensional context is a hidden dimension item not 
 *    contained in a measure folder.
 * SUBREASON_OLAP_ROLE_RULE_5 is set when an object in
 *    multidimensional context is a non-hidden measure item and
            the user has
 *    explicitly set its role to dimension.
 * SUBREASON_OLAP_ROLE_RULE_6 is set when an object in
 *    multidimensional context that contains a calculation is 
 *    marked as role dimension.
 */

 
	public final static int REASON_ROLE_ASSIGNMENT_NOT_VALID = 3;
/**
 * REASON_FILTER_ASSIGNMENT_NOT_VALID corresponds to a value for getReason.
 * This reason is returned when attempting to set a filter
 * for an object that lies outside the QueryItemSpace of 
 * the query that owns the filter that is being added. 
 */

	public final static int REASON_FILTER_ASSIGNMENT_NOT_VALID = 4;
/**
 * REASON_VALIDATE_RULE_FAILED corresponds to a value for getReason.
 * This reason is returned when the validate call fails.
 * The object returned is the one on which the validate call 
 * originated. Each constraint violation in the tree
 * starting at this root object will have a cause description containing a 
 * List of ValidationReasons that specify each result item 
 * that is named more than once (inside the query) or that 
 * references objects outside the query. The structure of 
 * the ValidationReason value matches that of the cause
 * description.
 * SUBREASON_MULTIPLE_DATAITEM_USE is set when a result item is
 *    used more than once.
 * SUBREASON_RESULTSET_ID_CONFLICT is set when a result item references a set
 *    with the same ID as a result item.
 * SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY is set where there
 *    are no data items but constant expressions exist in the select (Error).
 */
	public final static int REASON_VALIDATE_RULE_FAILED = 5;
/**
 * REASON_PHYSICAL_QUERY_FAILED corresponds to a value for getReason.
 * This reason is returned when Query Services fails in execution of
 * a query. This is typically because the physical metadata for the 
 * business model was not correct.
 * The message returned from the cause description should give
 * details on the failure. 
 * For execute, the object returned will be the root of the query
 * which failed to execute or null.
 * The subreason is no valid value.
 */
	public final static int REASON_PHYSICAL_QUERY_FAILED = 6;
/** 
 * REASON_METADATA_NOT_DELETABLE corresponds to a value for getReason.
 * This reason is returned when trying to delete physical or business
 * objects from the metdata repository that are still in use by other
 * objects.
 */
	public final static int REASON_METADATA_NOT_DELETABLE = 7;
	
/** 
 * REASON_INVALID_MODELING corresponds to a value for getReason.
 * This reason is returned when an object was modeled in such a
 * way that it is violates the business model rules of meta data
 * modeling.
 * The subreason can be used to tell the consumer of the API as to
 * how the object was mis-modeled. 
 */
	
	public final static int REASON_INVALID_MODELING = 8;
	
/** 
 * REASON_NOT_READABLE corresponds to a value for getReason.
 * This reason is returned when something went wrong
 * when reading an object from metadata.
 * The subreason can be used to tell the consumer of the API 
 * more about the cause of failure to get an object. 
 */
	
	public final static int REASON_NOT_READABLE = 9;

/** 
 * REASON_JOIN_TRAP_DETECTED corresponds to a value for getReason.
 * This reason is returned when it was the parents of the joins 
 * involved in the query triggered the joins that might not
 * be wanted.
 */
	
	public final static int REASON_JOIN_TRAP_DETECTED = 10;

/**
 * SUBREASON_NOT_SPECIFIED is the default value for getSubReason
 * if none is provided. Providing a real subreason is optional.
 * It is only provided for clients which might want to do some
 * analysis on the subreason code rather than the locale sensitive
 * description.
 */
	public final static int SUBREASON_NOT_SPECIFIED = 0;
/**
 * SUBREASON_OBJECT_HAS_INVALID_ID is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_PERSISTABLE.
 * SUBREASON_OBJECT_HAS_INVALID_ID is set when the IMID is 
 * present but invalid syntactically.
 */
	public final static int SUBREASON_OBJECT_HAS_INVALID_ID = 1;
/**
 * SUBREASON_OBJECT_HAS_INVALID_REFERENCES is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_PERSISTABLE
 * The object referenced objects that contain invalid IMIDs
 * SUBREASON_OBJECT_HAS_INVALID_REFERENCES is set when 
 * at least one reference contains an invalid IMID.
 */
	public final static int SUBREASON_OBJECT_HAS_INVALID_REFERENCES = 2;
/**
 * SUBREASON_ID_NOT_SET is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_PERSISTABLE
 * The object does not have an IMID.
 * SUBREASON_ID_NOT_SET is set when an object has no IMID.
 */
	public final static int SUBREASON_ID_NOT_SET = 3;
/**
 * SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_USABLE_IN_QUERY and an object of type BusinessModel.
 * The object is an incomplete business model.  
 */
	public final static int SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED = 4;
/**
 * SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_USABLE_IN_QUERY and an object of type BusinessModel.
 * The object references an item that does not resolve to any item stored
 * in the metadata repository. The reference is unusable for the
 * purpose of query execution.  
 */
	public final static int SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES = 5;
/**
 * SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_USABLE_IN_QUERY.
 * SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL is set when the
 * object is not contained in a business model.
 */
	public final static int SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL = 6;
/**
 * SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED is set when an object 
 * is not allowed to have a role other than column or no role.
 */
	public final static int SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED = 10;
/**
 * SUBREASON_OLAP_ROLE_RULE_1 is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_OLAP_ROLE_RULE_1 is set when an object in
 *    relational context does not have a column label.
 */
	public final static int SUBREASON_OLAP_ROLE_RULE_1 = 11;
/**
 * SUBREASON_OLAP_ROLE_RULE_2 is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_OLAP_ROLE_RULE_2 is set when an object in
 *    multidimensional context is a dimension or a measure
 *    folder.
 */
	public final static int SUBREASON_OLAP_ROLE_RULE_2 = 12;
/**
 * SUBREASON_OLAP_ROLE_RULE_3 is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_OLAP_ROLE_RULE_3 is set when an object in
 *    multidimensional context is a non-hidden dimension item
            and the user has
 *    explicitly set its role to measure.
 */
	public final static int SUBREASON_OLAP_ROLE_RULE_3 = 13;
/**
 * SUBREASON_OLAP_ROLE_RULE_4 is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_OLAP_ROLE_RULE_4 is set when an object in
 *    multidimensional context is a hidden dimension item not 
 *    contained in a measure folder.
 */
	public final static int SUBREASON_OLAP_ROLE_RULE_4 = 14;
/**
 * SUBREASON_OLAP_ROLE_RULE_5 is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_OLAP_ROLE_RULE_5 is set when an object in
 *    multidimensional context is a non-hidden measure item and
            the user has
 *    explicitly set its role to dimension.
 */
	public final static int SUBREASON_OLAP_ROLE_RULE_5 = 15;
/**
 * SUBREASON_EXPRESSION_NOT_SET is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_EXPRESSION_NOT_SET is set when no expression for 
 * the object is set.
 */
	public final static int SUBREASON_EXPRESSION_NOT_SET = 16;
/**
 * SUBREASON_OLAP_ROLE_RULE_6 is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_OLAP_ROLE_RULE_6 is set when an object in
 *    multidimensional context that contains a calculation is 
 *    marked as role dimension.
 */
	public final static int SUBREASON_OLAP_ROLE_RULE_6 = 17;
/**
 * SUBREASON_INVALID_OBJECT_TYPE is a value for getSubReason.
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_INVALID_OBJECT_TYPE is set when the object is not
 * an instance of a class that is permitted to be added to a tuple.
 * Currently this means that either the object is of any type other
 * than FunctionSignature or BusinessModelItem or the object is 
 * not a dimension item because it is a measure item or a measure
 * folder. 
 */
	public final static int SUBREASON_INVALID_OBJECT_TYPE = 20;
/**
 * SUBREASON_OBJECT_IS_ORPHANED is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_USABLE_IN_QUERY.
 * SUBREASON_OBJECT_IS_ORPHANED is set when the object is not
 * contained in a business model.
 */
	public final static int SUBREASON_OBJECT_IS_ORPHANED = 21;
/**
 * SUBREASON_OBJECT_IS_UNRESOLVED is a value for getSubReason.
 * It is only provided for failure indicating a reason of
 * REASON_NOT_USABLE_IN_QUERY.
 * SUBREASON_OBJECT_IS_UNRESOLVED is set when the object is  
 * unresolved, that is, it references items that could not 
 * be found in the metadata repository, and so are from a   
 * business modeling point of view unusable.
 */
	public final static int SUBREASON_OBJECT_IS_UNRESOLVED = 22;
/**
 * SUBREASON_RESULTSET_ID_CONFLICT is a value for getSubReason.
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_RESULTSET_ID_CONFLICT is set when a result item references a set
 * with the same ID as a result item.
 */
	public final static int SUBREASON_RESULTSET_ID_CONFLICT = 23;
/**
 * SUBREASON_MULTIPLE_DATAITEM_USE is a value for getSubReason.
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_MULTIPLE_DATAITEM_USE is set when a result item is
 * used more than once.
 */
	public final static int SUBREASON_MULTIPLE_DATAITEM_USE = 24;
/**
 * SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE is a value for getSubReason.
 * It is only provided for failure indicating a reason of 
 * REASON_NOT_PERSISTABLE.
 * SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE is set when an IMID in one
 * business model is duplicated in a different business model. This
 * is not permitted.
 */
	public final static int SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE = 25;
/**
 * SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY is a value for getSubReason.
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY is set when there
 * are no data items but constant expressions exist in the select (Error).
 */
 
 	public final static int SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY = 26;
/**
 * SUBREASON_INVALID_FORMAT is a value for getSubReason.
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_INVALID_FORMAT is set when a format on a data item is invalid (Error).
 */
	
	public final static int SUBREASON_INVALID_FORMAT = 27;
/**
 * SUBREASON_FORMAT_MODIFIED_BUT_NOT_ALLOWED is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_FORMAT_MODIFIED_BUT_NOT_ALLOWED is set when a format on a data item is modified
 * when the format cannot be modified (Warning).
 */
	public final static int SUBREASON_FORMAT_MODIFIED_BUT_NOT_ALLOWED = 28;
/**
 * SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE is set when a CompoundConditionalExpression
 * is found with a null relation type
 */
	public final static int SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE = 29;
/**
 * SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS is set when a CompoundConditionalExpression
 * is found with null right and left expressions
 */
	public final static int SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS = 30;
/**
 * SUBREASON_EXPRESSION_REFERENCES_EXPRESSION_WITH_INVALID_TYPE is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_EXPRESSION_REFERENCES_EXPRESSION_WITH_INVALID_TYPE is set when an Expression
 * is found with a type that it should not be.
 */
	public final static int SUBREASON_EXPRESSION_REFERENCES_EXPRESSION_WITH_INVALID_TYPE = 31;
/**
 * SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION is set when an Expression
 * is found with a null sub-expressions but needs sub-expressions.
 */
	public final static int SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION = 32;
/**
 * SUBREASON_CONSTANT_EXPRESSION_HAS_NULL_VALUE is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_CONSTANT_EXPRESSION_HAS_NULL_VALUE is set when a ConstantExpression
 * is found with a null value.
 */
	public final static int SUBREASON_CONSTANT_EXPRESSION_HAS_NULL_VALUE = 33;
/**
 * SUBREASON_CONSTANT_EXPRESSION_HAS_NO_EXPRESSION_TYPE_SET is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_CONSTANT_EXPRESSION_HAS_NO_EXPRESSION_TYPE_SET is set when a ConstantExpression
 * is found with no expression type.
 */
	public final static int SUBREASON_CONSTANT_EXPRESSION_HAS_NO_EXPRESSION_TYPE_SET = 34;
/**
 * SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_LEFT_EXPRESSION_LIST is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_LEFT_EXPRESSION_LIST is set when a DataBasedFilterExpression
 * is found with no expression in its left expression list.
 */
	public final static int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_LEFT_EXPRESSION_LIST = 35;
/**
 * SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_RIGHT_EXPRESSION_LIST is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_RIGHT_EXPRESSION_LIST is set when a DataBasedFilterExpression
 * is found with no expression in its right expression list.
 */
	public final static int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_RIGHT_EXPRESSION_LIST = 36;
/**
 * SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR is set when a DataBasedFilterExpression
 * is found with a null comparison operator.
 */
	public final static int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR = 37;
	
	/**
	 * These subreasons carry no description. Their values continue from 37 without a gap up to 75,
	 * and 76 follows below. getSubReason returns only the number, so reusing any value in this run
	 * for a new constant would make two subreasons impossible to tell apart.
	 */
	public final static int SUBREASON_NO_SCHEMA_DEFINED_FOR_DATA_SOURCE = 38;
	
	public final static int SUBREASON_NO_CUBE_DEFINED_FOR_DATA_SOURCE = 39;
	
	public final static int SUBREASON_NO_SERVER_DEFINED_FOR_DATA_SOURCE = 40;
	
	public final static int SUBREASON_NO_TABLE_DEFINED_FOR_DATA_SOURCE = 41;
	
	public final static int SUBREASON_FUNCTION_CALL_HAS_NULL_FUNCTION = 42;
	
	public final static int SUBREASON_FUNCTION_CALL_HAS_NO_FUNCTION_SIGNATURE_FOR_ARGUMENTS_GIVEN = 43;
	
	public final static int SUBREASON_NO_LEFT_DATA_SOURCE_DEFINED_FOR_JOIN = 44;
	
	public final static int SUBREASON_NO_RIGHT_DATA_SOURCE_DEFINED_FOR_JOIN = 45;
	
	public final static int SUBREASON_JOIN_RELATIONSHIP_TYPE_NOT_SET = 46;
	
	public final static int SUBREASON_JOIN_CARDINALITY_NOT_SET = 47;
	
	public final static int SUBREASON_JOIN_TYPE_NOT_SET = 48;
	
	public final static int SUBREASON_JOIN_CONDITION_TYPE_NOT_SET = 49;
	
	public final static int SUBREASON_NO_TABLE_DATA_SOURCE_DEFINED_FOR_QUALIFIED_COLUMN = 50;
	
	public final static int SUBREASON_NO_COLUMN_DEFINED_FOR_COLUMN = 51;
	
	public final static int SUBREASON_NO_HIERARCHY_DEFINED_FOR_QUALIFIED_LEVEL = 52;
	
	public final static int SUBREASON_NO_LEVEL_DEFINED_FOR_QUALIFIED_LEVEL = 53;
	
	public final static int SUBREASON_COMPARISON_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR = 54;
	
	public final static int SUBREASON_IN_EXPRESSION_HAS_EMPTY_COMPARISON_LIST = 55;
	
	public final static int SUBREASON_MEMBER_FILTER_EXPRESSION_HAS_EMPTY_MEMBER_NAME_LIST = 56;
	
	public final static int SUBREASON_AGGREGATION_FUNCTION_MODIFIED_WITH_ILLEGAL_VALUE = 57;
	
	public final static int SUBREASON_USAGE_MODIFIED_BUT_NOT_ALLOWED = 58;
	
	public final static int SUBREASON_SORT_DIRECTION_MODIFIED_BUT_NOT_ALLOWED = 59;
	
	public final static int SUBREASON_SORT_CRITERIA_MODIFIED_BUT_NOT_ALLOWED = 60;
	
	public final static int SUBREASON_DATA_ITEM_DATA_BASED_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 61;
	
	public final static int SUBREASON_DATA_ITEM_DATA_BASED_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 62;
	
	public final static int SUBREASON_DATA_ITEM_MEMBER_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST = 63;
	
	public final static int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_NULL_LEVEL_NAME = 64;
	
	public final static int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_NULL_NAVIGATION_NAME = 65;
	
	public final static int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_INVALID_FILTER_TYPE = 66;
	
	public final static int SUBREASON_BUSINESS_MODEL_OBJECT_REFERENCES_UNUSABLE_OBJECTS = 67;
	
	public final static int SUBREASON_ATTRIBUTE_DESCRIPTOR_NOT_SET = 68;
	
	public final static int SUBREASON_SORT_BY_UNRELATED_MEASURE = 69;
	
	public final static int SUBREASON_INVALID_USAGE = 70;
	
	public final static int SUBREASON_NO_DATA_SOURCES_IN_QUERY = 71;
	
	public final static int SUBREASON_NO_NON_HIDDEN_RESULT_ITEMS_IN_QUERY = 72;

	public final static int SUBREASON_CONSTANT_EXPRESSION_HAS_INVALID_VALUE = 73;
	
	public final static int SUBREASON_BUSINESS_QUERY_DATA_BASED_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 74;
	
	public final static int SUBREASON_BUSINESS_QUERY_DATA_BASED_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 75;
	
/**
 * SUBREASON_ACCESS_PATH_HAS_NO_SCHEMA_SPECIFIED is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_ACCESS_PATH_HAS_NO_SCHEMA_SPECIFIED is set when when you either did not
 *    specify a schema name for a schema access path or a schema access 
 *    path owner or you specified a schema name for a cube access path 
 *    or cube  access path owner.
 */
	public final static int SUBREASON_ACCESS_PATH_HAS_NO_SCHEMA_SPECIFIED = 76;
	
/**
 * SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SCHEMA_TYPE is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SCHEMA_TYPE is set when the access path refers to 
 *    a schema of unsupported type
 */
	public final static int SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SCHEMA_TYPE = 77;


/**
 * SUBREASON_ACCESS_PATH_HAS_NO_SERVER_SPECIFIED is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_ACCESS_PATH_HAS_NO_SERVER_SPECIFIED is set when when you either did not 
 *    specify a server name for an access path or an access path owner.
 */
	
	public final static int SUBREASON_ACCESS_PATH_HAS_NO_SERVER_SPECIFIED = 78;
/**
 * SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SERVER_TYPE is a value for getSubReason.
 * 
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SERVER_TYPE is set when the access path 
 *    refers to a SAS server.
 */
	public final static int SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SERVER_TYPE = 79;

	
	/**
	 * SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND is a value for getSubReason.
	 * 
	 * It is only provided for failure indicating a reason of REASON_NOT_PERSISTABLE.
	 * SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND is set when an object has a
	 * reference to a duplicate physical metadata item.  (This can happen when
	 * attempting to save a cube access path for a relational table)
	 */
		public final static int SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND = 80;

	
/**
 * SUBREASON_FOLDER_NOT_EMPTY is a value for getSubReason.
 * 
 * It is only provided for failure indicating a reason of REASON_METADATA_NOT_DELETABLE.
 * SUBREASON_FOLDER_NOT_EMPTY is set when an object which is a folder is being 
 * deleted from the metadata repository, but the folder is not empty.  Business
 * rules are that folders must be empty before they are deleted.
 */
	public final static int SUBREASON_FOLDER_NOT_EMPTY = 81;
	
/**
 * SUBREASON_SET_OPERATION_REQUIRES_TWO_SELECTIONS is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_SET_OPERATION_REQUIRES_TWO_SELECTIONS is set when a bizquery
 * containing more or less than two data sources is used, but one is
 * required.
 */
	public final static int SUBREASON_SET_OPERATION_REQUIRES_TWO_SELECTIONS = 82;

	
/**
 * SUBREASON_SET_OPERATION_REQUIRES_SAME_NUMBER_OF_NONHIDDEN_ITEMS is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_SET_OPERATION_REQUIRES_SAME_NUMBER_OF_NONHIDDEN_ITEMS is set when a bizquery
 * containing two data sources does not have the same number of non-hidden data items.
 */
	public final static int SUBREASON_SET_OPERATION_REQUIRES_SAME_NUMBER_OF_NONHIDDEN_ITEMS = 83;

/**
 * SUBREASON_SET_OPERATION_NONHIDDEN_ITEM_TYPES_MUST_MATCH is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_SET_OPERATION_NONHIDDEN_ITEM_TYPES_MUST_MATCH is set when a bizquery
 * containing two data sources items that are not all the same types.
 */
	public final static int SUBREASON_SET_OPERATION_NONHIDDEN_ITEM_TYPES_MUST_MATCH = 84;

/**
 * SUBREASON_SET_OPERATION_ONLY_RELATIONAL_QUERIES_SUPPORTED is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_SET_OPERATION_ONLY_RELATIONAL_QUERIES_SUPPORTED is set when a bizquery
 * containing two data sources that are not all relational is used.
 */
	public final static int SUBREASON_SET_OPERATION_ONLY_RELATIONAL_QUERIES_SUPPORTED = 85;

/**
 * SUBREASON_SET_OPERATION_FORMATS_DO_NOT_MATCH is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_SET_OPERATION_FORMATS_DO_NOT_MATCH is set when a bizquery
 * containing two data sources does not have items with the same formats.
 */
	public final static int SUBREASON_SET_OPERATION_FORMATS_DO_NOT_MATCH = 86;

/**
 * SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ is set when a business model with a schema
 * version later than that handled by the metadata objects has been read.
 */
	public final static int SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ = 87;

/**
 * SUBREASON_MULTI_VALUE_PROMPT_NOT_SUPPORTED is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_MULTI_VALUE_PROMPT_NOT_SUPPORTED is set when a multiple valued prompt exists 
 * on a data item.
 */
	public final static int SUBREASON_MULTI_VALUE_PROMPT_NOT_SUPPORTED = 88;

/**
 * SUBREASON_NUMERATOR_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_NUMERATOR_IS_NULL is set when the numerator is null.
 */
	public final static int SUBREASON_NUMERATOR_IS_NULL = 89;

/**
 * SUBREASON_NUMERATOR_IS_NOT_NUMERIC is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_NUMERATOR_IS_NOT_NUMERIC is set when the numerator is not numeric.
 */
	public final static int SUBREASON_NUMERATOR_IS_NOT_NUMERIC = 90;

/**
 * SUBREASON_DENOMINATOR_IS_NOT_CATEGORY is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_DENOMINATOR_IS_NOT_CATEGORY is set when the denominator is not categorical.
 */
	public final static int SUBREASON_DENOMINATOR_IS_NOT_CATEGORY = 91;

/**
 * SUBREASON_DENOMINATOR_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_DENOMINATOR_IS_NULL is set when the denominator is null.
 */
	public final static int SUBREASON_DENOMINATOR_IS_NULL = 92;

/**
 * SUBREASON_JOIN_PATH_INVALID is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_JOIN_PATH_INVALID is set when an object uses a DataSource not found in the 		
 * meta data  
 */
	public final static int SUBREASON_JOIN_PATH_INVALID = 93;

/**
 * SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_LEFT_EXPRESSION is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_LEFT_EXPRESSION is set when no left expression has been specified
 */
	public final static int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 94;

/**
 * SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_RIGHT_EXPRESSION is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 * SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_RIGHT_EXPRESSION is set when no right expression has been specified
 */
	public final static int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 95;
	
/**
 * SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
 */
	public final static int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST = 96;

/**
 * SUBREASON_PAGE_ROLE_IN_OLAP_IS_NOT_PERMITTED is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_PAGE_ROLE_IN_OLAP_IS_NOT_PERMITTED is set when a dataItem is 
 * assigned a page roles in a multi-dimensional context.
 */
	public final static int SUBREASON_PAGE_ROLE_IN_OLAP_IS_NOT_PERMITTED = 97;
	
/**
 * SUBREASON_CALCULATED_TIME_MEASURE_NAME_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_CALCULATED_TIME_MEASURE_NAME_IS_NULL is set when a calculated time measure
 * has a null internal measure name.
 */
	public final static int SUBREASON_CALCULATED_TIME_MEASURE_NAME_IS_NULL = 98;
	
/**
 * SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NULL is set when a time measure item has a null
 * numeric expression.
 */
	public final static int SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NULL = 99;

/**
 * SUBREASON_TIME_FUNCTION_NAME_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_TIME_FUNCTION_NAME_IS_NULL is set when time expression function name is null.
 */
	public final static int SUBREASON_TIME_FUNCTION_NAME_IS_NULL = 100;
			
/**
 * SUBREASON_TIME_PERIOD_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_TIME_PERIOD_IS_NULL is set when time expression time period is null.
 */
	public final static int SUBREASON_TIME_PERIOD_IS_NULL = 101;
				
/**
 * SUBREASON_TIME_SEARCH_DIRECTION_IS_INVALID is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_TIME_SEARCH_DIRECTION_IS_INVALID is set when time expression search direction is invalid.
 */
	public final static int SUBREASON_TIME_SEARCH_DIRECTION_IS_INVALID = 102;
				
/**
 * SUBREASON_TIME_LEVEL_NAME_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_TIME_LEVEL_NAME_IS_NULL is set when time moving average has a null level name.
 */
	public final static int SUBREASON_TIME_LEVEL_NAME_IS_NULL = 103;

/**
 * SUBREASON_TIME_DATE_MEMBER_IS_NULL is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_TIME_DATE_MEMBER_IS_NULL is set when time cumulative total has a null date member.
 */
	public final static int SUBREASON_TIME_DATE_MEMBER_IS_NULL = 104;

	/**
	 * SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES is a value for getSubReason.
	 * 
	 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
	 * SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES is set when a combined expression
	 * item contains a mixture of measures and non-measures
	 */
		public final static int SUBREASON_COMBINED_MEASURES_AND_NON_MEASURES = 105;

/**
 * SUBREASON_JOIN_EXPRESSION_TYPE_IS_NOT_BOOLEAN is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_JOIN_EXPRESSION_TYPE_IS_NOT_BOOLEAN is set when join expression type is not boolean.
 */
	public final static int SUBREASON_JOIN_EXPRESSION_TYPE_IS_NOT_BOOLEAN = 106;

/**
 * SUBREASON_JOIN_EXPRESSION_HAS_TOO_FEW_TABLES is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
 * SUBREASON_JOIN_EXPRESSION_HAS_TOO_FEW_TABLES is set when join expression has less than
 * two tables referenced.
 */
	public final static int SUBREASON_JOIN_EXPRESSION_HAS_TOO_FEW_TABLES = 107;

	/**
	 * SUBREASON_NO_FILTERSETRULES_DEFINED_FOR_FILTERSET is a value for getSubReason.
	 * 
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_NO_FILTERSETRULES_DEFINED_FOR_FILTERSET is set when
	 * no filterset rules are found for a filterset objects (error)
	 */
		public final static int SUBREASON_NO_FILTERSETRULES_DEFINED_FOR_FILTERSET = 108;

/**
 * SUBREASON_READ_ONLY_OBJECT is a value for getSubReason.
 *
 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
 * SUBREASON_READ_ONLY_OBJECT is set when an attempt to update a readonly object is made
 */
	public final static int SUBREASON_READ_ONLY_OBJECT = 109;

	/**
	 * SUBREASON_INVALID_LABEL_LENGTH is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_INVALID_LABEL_LENGTH is set when a business item label is too long.
	 */
		public final static int SUBREASON_INVALID_LABEL_LENGTH = 110;

	/**
	 * SUBREASON_INVALID_RESULT_ITEM is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_INVALID_RESULT_ITEM is set when a result item is invalid.
	 */
		public final static int SUBREASON_INVALID_RESULT_ITEM = 111;

	/**
	 * SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER is set when we attempt to
	 * specify a fraction of total statistic in a dice filter
	 */
		public final static int SUBREASON_CANNOT_USE_FRACTIONOFTOTAL_IN_FILTER = 112;

	/**
	 * SUBREASON_PROMPT_DEFINITION_NOT_SET is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_PROMPT_DEFINITION_NOT_SET is set when a prompt exists but doesn't
	 * have a prompt definition (error)
	 */
		public final static int SUBREASON_PROMPT_DEFINITION_NOT_SET = 113;

	/**
	 * SUBREASON_PROMPT_DEFINITION_VALIDATION_ERROR is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_PROMPT_DEFINITION_VALIDATION_ERROR is set when a prompt definition
	 * has some error, but it's not specifically known which particular error.
	 * For more details, ProperyValidateError can be obtained from the PromptDefinitionValidateException object
	 */
		public final static int SUBREASON_PROMPT_DEFINITION_VALIDATION_ERROR = 114;

	/**
	 * SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION is a value for getSubReason.
	 * The object in the definition of the object which caused this error.
	 * 
	 * It is only provided for failure indicating a reason of REASON_NOT_PERSISTABLE
	 * SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION is set when the object references one or more
	 * objects which (in turn) reference the object being checked for persistability.
	 * 
	 */
		public final static int SUBREASON_OBJECT_HAS_CYCLE_IN_ITS_DEFINITION = 200;

		
	/**
	 * SUBREASON_TIME_STARTING_PERIOD_IS_NULL is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
	 * SUBREASON_TIME_STARTING_PERIOD_IS_NULL is set for an inception to date time measure
	 * when the starting period is null.
	 */
		public final static int SUBREASON_TIME_STARTING_PERIOD_IS_NULL = 201;
			
	/**
	 * SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NOT_A_MEASURE is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
	 * SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NOT_A_MEASURE is set for a time measure
	 * when the numeric expression is not a measure.
	 */
		public final static int SUBREASON_TIME_NUMERIC_EXPRESSION_IS_NOT_A_MEASURE = 202;
			
	/**
	 * SUBREASON_NO_TIME_DIM_FOR_TIME_MEASURE is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_ROLE_ASSIGNMENT_NOT_VALID.
	 * SUBREASON_NO_TIME_DIM_FOR_TIME_MEASURE is set for a time measure
	 * when no time dimension function is specified.
	 */
		public final static int SUBREASON_NO_TIME_DIM_FOR_TIME_MEASURE = 203;
			
	/**
	 * SUBREASON_NO_ROLAP_MEASURE is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_NO_ROLAP_MEASURE is set when an attempt to use an aggregated
	 * non-measure item in a ROLAP cube is made.
	 */
		public final static int SUBREASON_NO_ROLAP_MEASURE = 204;
			
	/**
	 * SUBREASON_ROLAP_USAGE_NO_ALLOWED is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_ROLAP_USAGE_NO_ALLOWED is set when an attempt to use other than a measure
	 * in a ROLAP cube is made.
	 */
		public final static int SUBREASON_ROLAP_USAGE_NO_ALLOWED = 205;

	/**
	 * SUBREASON_ROLAP_COUNT_DISTINCT_NOT_ALLOWED is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_ROLAP_COUNT_DISTINCT_NOT_ALLOWED  is set when an attempt to use
	 * COUNT DISTINCT for a measure  in a ROLAP cube is made.
	 */
		public final static int SUBREASON_ROLAP_COUNT_DISTINCT_NOT_ALLOWED = 206;			
			
			
	/**
	 * REASON_NON_UNIQUE_IMID is a value for getReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_NOT_PERSISTABLE.
	 * REASON_NON_UNIQUE_IMID is set when two objects with the same
	 * implicit Meta ID (found in the object and the org.<orgname> package of
	 * metadata respectively) exist in the hierarchy (found from a root of a query for reading).
	 */
		public final static int REASON_NON_UNIQUE_IMID = 207;
			
	/**
	 * SUBREASON_OBJECT_IS_NOT_PERSISTABLY_REACHABLE is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_NON_UNIQUE_IMID.
	 * SUBREASON_OBJECT_IS_NOT_PERSISTABLY_REACHABLE is set if the reported non-unique
	 * object was not found in the tree underneath the root of the query.
	 * For this to be set, the root of the query can be a query object or a business model.
	 */
		public final static int SUBREASON_OBJECT_IS_NOT_PERSISTABLY_REACHABLE = 208;

	/**
	 * SUBREASON_QUERY_HAS_NON_RELATIONAL_OUTPUT is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
	 * SUBREASON_QUERY_HAS_NON_RELATIONAL_OUTPUT is set if a query has output that
	 * is not relational.
	 */
		public final static int SUBREASON_QUERY_HAS_NON_RELATIONAL_OUTPUT = 209;

	/**
	 * SUBREASON_QUERY_NOT_DEFINED_TO_RETURN_SINGLE_AGGREGATED_COLUMN_OF_DATA is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
	 * SUBREASON_QUERY_NOT_DEFINED_TO_RETURN_SINGLE_AGGREGATED_COLUMN_OF_DATA is set 
	 * if a query resulting from a query comparison expression does not return a single
	 * aggregated column of data.
	 */
		public final static int SUBREASON_QUERY_NOT_DEFINED_TO_RETURN_SINGLE_AGGREGATED_COLUMN_OF_DATA = 210;

	/**
	 * SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_TYPE_SET is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_TYPE_SET is set 
	 * if a query comparison expression is found to have no comparison type.
	 */
		public final static int SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_TYPE_SET = 211;

	/**
	 * SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_OPERATOR_SET is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_OPERATOR_SET is set 
	 * if a query comparison expression is found to have no comparison operator.
	 */
		public final static int SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_COMPARISON_OPERATOR_SET = 212;
		
	/**
	 * SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_QUERY_SET is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_VALIDATE_RULE_FAILED.
	 * SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_QUERY_SET is set 
	 * if a query comparison expression is found to have no comparison query.
	 */
		public final static int SUBREASON_QUERY_COMPARISON_EXPRESSION_HAS_NO_QUERY_SET = 213;

	/**
	 * SUBREASON_ILLEGAL_USAGE_OF_PRIVATE_QUERY is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_INVALID_MODELING.
	 * SUBREASON_ILLEGAL_USAGE_OF_PRIVATE_QUERY is set if a private query is used where
	 * it shouldn't be used.
	 */
		public final static int SUBREASON_ILLEGAL_USAGE_OF_PRIVATE_QUERY = 214;

	/**
	 * SUBREASON_NO_READ_PERMISSION is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_NOT_READABLE.
	 * SUBREASON_NO_READ_PERMISSION is set when you do not have
	 * read permission on the object you are trying to read
	 */
		public final static int SUBREASON_NO_READ_PERMISSION = 215;

	/**
	 * SUBREASON_OBJECT_NOT_FOUND is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_NOT_READABLE.
	 * SUBREASON_OBJECT_NOT_FOUND is set when an object you are trying to find is 
	 * not found
	 */
		public final static int SUBREASON_OBJECT_NOT_FOUND = 216;

	/**
	 * SUBREASON_MULTIPLE_OBJECTS_EXIST is a value for getSubReason.
	 *
	 * It is only provided for failure indicating a reason of REASON_NOT_READABLE.
	 * SUBREASON_MULTIPLE_OBJECTS_EXIST is set when more than one object is found
	 * for an object you are trying to find
	 */
		public final static int SUBREASON_MULTIPLE_OBJECTS_EXIST = 217;

/**
 * SUBREASON_PARENT_AGGREGATE_TRAP_DETECTED is a value for getSubReason.
 * It is set when the first (ie: the highest) aggregate mismatch is on a parent relation
	 */
		public final static int SUBREASON_PARENT_AGGREGATE_TRAP_DETECTED = 218;


/**
 * SUBREASON_SIBLING_AGGREGATE_TRAP_DETECTED is a value for getSubReason.
 * It is set when the first (ie: the highest) aggregate mismatch is on a sibling relation
	 */
		public final static int SUBREASON_SIBLING_AGGREGATE_TRAP_DETECTED = 219;

/**
 * SUBREASON_LOOP_DETECTED is a value for getSubReason
 */
		public final static int SUBREASON_LOOP_DETECTED = 220;

/**
 * SUBREASON_LIKE_CONDITION_SAME_MATCHMANY_AND_MATCHONE_CHAR is a value for getSubReason.
 * It is set when the matchMany and matchOne character are the same
	 */
		public final static int SUBREASON_LIKE_CONDITION_SAME_MATCHMANY_AND_MATCHONE_CHAR = 221;

/**
 * SUBREASON_LIKE_CONDITION_SAME_MATCHMANY_AND_ESCAPE_CHAR is a value for getSubReason.
 * It is set when the matchMany and escape character are the same
	 */
		public final static int SUBREASON_LIKE_CONDITION_SAME_MATCHMANY_AND_ESCAPE_CHAR = 222;

/**
 * SUBREASON_LIKE_CONDITION_SAME_MATCHONE_AND_ESCAPE_CHAR is a value for getSubReason.
 * It is set when the matchOne and escape character are the same
	 */
		public final static int SUBREASON_LIKE_CONDITION_SAME_MATCHONE_AND_ESCAPE_CHAR = 223;

/**
 * SUBREASON_LIKE_CONDITION_SAME_MATCHONE_MATCHMANY_AND_ESCAPE_CHAR is a value for getSubReason.
 * It is set when the matchOne, matchMany and escape character are the same
	 */
		public final static int SUBREASON_LIKE_CONDITION_SAME_MATCHONE_MATCHMANY_AND_ESCAPE_CHAR = 224;

	/**
	 * SUBREASON_INVALID_PROMPT is a value for getSubReason.
	 * It is set when a prompt assigned to a queryItem is invalid
	 */
	public final static int SUBREASON_INVALID_PROMPT = 225;

	/**
	 * SUBREASON_INVALID_EXPRESSION_TYPE is a value for getSubReason.
	 * It is set when an expression type, such as in comparing 
	 * two expressions in a "Inside" expression, is invalid
	 */
	public final static int SUBREASON_INVALID_EXPRESSION_TYPE = 226;

	/**
	 * SUBREASON_UNABLE_TO_GET_STARTING_LEVEL is a value for getSubReason.
	 * It was unable to get the starting level from the query and therefore it's unable to know
	 * whether the returned level is before or after that starting level
	 */
	public final static int SUBREASON_UNABLE_TO_GET_STARTING_LEVEL = 227;

	/**
	 * SUBREASON_INVALID_STARTING_LEVEL is a value for getSubReason.
	 * It is set when the starting level is not a filter or query item of the query that the returned level should be before or after
	 */
	public final static int SUBREASON_INVALID_STARTING_LEVEL = 228;

	/**
	 * SUBREASON_INVALID_RESULTSETID is a value for getSubReason.
	 * It is set when a query object (eg: compound set query) has resultSetId of dataitem or query with the same id as itself
	 * 
	 * There is a special case, in set queries, where you have a child set F27 and then an ancestor set also with id F27 where
	 * F27 is what is masked by F27. Example xml:
	 * <refs>
	 *     <ref
	 *           QueryId="I8GUEHO8.AB000009"
	 *           DataItemId="I8GUEHO8.AB000009"
	 *           MaskedByReference=false />
	 *           </refs>
	 *      <setQuery>
	 *         <source>
	 *               <biSQLQuery      id="I8GUEHO8.AB000009" ...>
	 *                    <refs>
	 *                        <ref
	 *                            DataItemId="I8GUEHO8.AB000009.10000"
	 *                             MaskedByReference=true />
	 *                         </refs>
	 */
	public final static int SUBREASON_INVALID_RESULTSETID = 229;

	/**
	 * SUBREASON_SERVER_IN_PATH_NOT_FOUND is a value for getSubReason.
	 * It is set when the server, such as in a relational data source, table, schema or database etc,  is invalid
	 */
	public final static int SUBREASON_SERVER_IN_PATH_NOT_FOUND = 230;

	/**
	 * SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_VERSION is a value for getSubReason.
	 * It is set when an attempt is made ot save a map definition to an object that would result in the 
	 * map definition version number being increased
	 */
	public final static int SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_VERSION = 231;

	/**
	 * SUBREASON_OLAP_DDL_FILTER_RULE is a value for getSubReason.
	 * It is set when an Olap cube filter which is based on a DDL attribute is invalid
	 */
	public final static int SUBREASON_OLAP_DDL_FILTER_RULE = 232;

	/**
	 * SUBREASON_FILTERTUPLE_HAS_NONAME is a value for getSubReason.
	 * It is set when a FilterTuples name is an empty string or null
	 */
	public final static int SUBREASON_FILTERTUPLE_HAS_NONAME = 233;

	/**
	 * SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MAJOR_VERSION is a value for getSubReason.
	 * It is set when an attempt is made ot save a map definition to an object that would result in the 
	 * map definition major version number being increased
	 */
	public final static int SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MAJOR_VERSION = 234;

	/**
	 * SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MINOR_VERSION is a value for getSubReason.
	 * It is set when an attempt is made ot save a map definition to an object that would result in the 
	 * map definition minor version number being increased
	 */
	public final static int SUBREASON_SAVING_MAP_WOULD_INCREASE_ITS_MINOR_VERSION = 235;

	/**
	 * SUBREASON_NO_KEPT_COLUMNS_IN_IMLE_DATA_SOURCE is a value for getSubReason.
	 * It is set when a INLine data source has no kept columns
	 */
	public final static int SUBREASON_NO_KEPT_COLUMNS_IN_IMLE_DATA_SOURCE = 236;

	/**
	 * SUBREASON_KEPT_COLUMN_IS_UNRESOLVED is a value for getSubReason.
	 * It is set when a kept column of a data source is unresolved
	 */
	public final static int SUBREASON_KEPT_COLUMN_IS_UNRESOLVED = 237;

	/**
	 * SUBREASON_ROLAP_GT_31CATEGORIES_NOT_SUPPORTED is a value for getSubReason.
	 * It is set when the ROLAP model does not support more than 31 join
	 * conditions.
	 */
	public final static int SUBREASON_ROLAP_GT_31CATEGORIES_NOT_SUPPORTED = 238;
	
	/**
	 * SUBREASON_RELATIONAL_GT_31CATEGORIES_NOT_SUPPORTED is a value for getSubReason.
	 * It is set when the relational model does not support more than 31 join
	 * conditions.
	 */
	public final static int SUBREASON_RELATIONAL_GT_31CATEGORIES_NOT_SUPPORTED = 239;
			
	/**
	 * The object that failed the test. It may be null, and no method in this class changes it or
	 * the other fields after construction.
	 */
	private Object object;
	/**
	 * Holds whichever description a constructor was given: a String, an RBMessageFormatter built
	 * from a key and inserts, another MessageFormatter, or an Exception. It is typed as Object so
	 * that getReasonString can choose how to render it by its runtime type. It may be null, and
	 * getReasonString then produces a "null/reason/subreason" string instead.
	 */
	private Object causeDescription;
	/**
	 * Meant to be one of the REASON_ constants, but any int is accepted and stored as given.
	 */
	private int reasonCode;
	/**
	 * SUBREASON_NOT_SPECIFIED (0) is the value to pass when there is no detail; it is not filled
	 * in automatically.
	 */
	private int subReasonCode;

	/**
	 * Creates a reason whose cause description is the given text.
	 *
	 * @param object                object
	 * @param reason                reason
	 * @param subReason             subreason
	 * @param reasonText            the text string
	 */
	public Reason(Object object, int reason, int subReason, String reasonText) {
		// The text is stored as is and returned unchanged for every locale. A String matches none
		// of the localizing branches in getReasonString and ends in its toString fallback. A null
		// reasonText produces "null/<reason>/<subreason>" instead.
		this.object = object;
		this.reasonCode = reason;
		this.subReasonCode = subReason;
		causeDescription = reasonText;
	}

	/**
	 * Creates a reason for the specified key and arguments, retrieving
	 * the string for the key and arguments from the IQMetadataResourceBundle's
	 * default bundle.
	 *
	 * @param object                object
	 * @param reason                reason
	 * @param subReason             subreason
	 * @param messageID             the message key
	 * @param messageInserts        the message arguments
	 */
	public Reason(Object object, int reason, int subReason, String messageID, Object[] messageInserts) {
		// Always uses IQMetadataResourceBundle.defaultBundle. Callers of this public constructor
		// cannot choose another bundle; only the private overload takes one.
		this(object, reason, subReason, messageID, messageInserts, IQMetadataResourceBundle.defaultBundle);
	}

	/**
	 * Creates a reason for the specified key and arguments, retrieving
	 * the string for the key and arguments from the given resource bundle.
	 *
	 * @param object                object
	 * @param reason                reason
	 * @param subReason             subreason
	 * @param messageID             the message key
	 * @param messageInserts        the message arguments
	 * @param rb                    the resource bundle
	 */
	private Reason(Object object, int reason, int subReason, String messageID, Object[] messageInserts, RBBase rb) {
		this.object = object;
		this.reasonCode = reason;
		this.subReasonCode = subReason;
		// Only the bundle, key and inserts are captured here. The message is built later, when
		// getReasonString calls getMessage with a locale, so one Reason can be shown in several
		// locales. If getMessage throws MissingResourceException for a missing key,
		// getReasonString turns that into a fallback string instead of throwing.
		causeDescription = new RBMessageFormatter(rb, messageID, messageInserts);
	}

	/**
	 * Creates a reason for the specified exception.
	 *
	 * @param object                object
	 * @param reason                reason
	 * @param subReason             subreason
	 * @param e                  The exception that caused this reason to be created
	 */
	public Reason(Object object, int reason, int subReason, Exception e) {
		this.object = object;
		this.reasonCode = reason;
		this.subReasonCode = subReason;
		// The exception is kept as the description, not rethrown or wrapped. Its text comes from
		// the first matching branch in getReasonString. An IQueryServicesException or
		// LocalizableException is therefore rendered in the requested locale, while any other
		// exception falls back to getLocalizedMessage.
		causeDescription = e;
	}

	/**
	 * Creates a reason for the specified message formatter.
	 *
	 * @param object                object
	 * @param reason                reason
	 * @param subReason             subreason
	 * @param messageFormatter      The MessageFormatter which will describe this Reason.
	 */
	public Reason(Object object, int reason, int subReason, MessageFormatter messageFormatter) {
		this.object = object;
		this.reasonCode = reason;
		this.subReasonCode = subReason;
		// Accepts any MessageFormatter, including the ArrayMessageFormatter that
		// getMessageFormatter returns. This lets a Reason describe itself as a message combined
		// with a list of other reasons.
		causeDescription = messageFormatter;
	}

	/**
	 * Retrieves a code indicating the reason why an object failed some test.
	 * For example,
	 * REASON_NOT_USABLE_IN_QUERY or REASON_NOT_PERSISTABLE
	 *
	 * @return A code which will match one of the constants defined
	 *         in this class.
	 */
	public int getReason() {
		// Returns the code exactly as it was passed to the constructor.
		return reasonCode;
	}

	/** 
	 * Gets the subreason.  This value may provide additional, more detailed information 
	 * about the reason
	 *
	 * @return the subreason
	 * @see #getReason()
	 */
	  
	public int getSubReason() {
		// Returns the code as passed in; this is 0 (SUBREASON_NOT_SPECIFIED) when the creator gave
		// no detail.
		return subReasonCode;
	}

	/**
	 * The reason string is typically a more user visible form of
	 * the information provided by the getReason and getSubReason
	 * calls.
	 *
	 * @return A String which can be displayed to the end user of a GUI
	 *         which invokes a method producing the Reason instance.
	 */
	public String getReasonString() {
		// The default locale is read on each call, not at construction. Changing the JVM default
		// later changes what this returns.
		Locale locale = Locale.getDefault();
		return getReasonString(locale);
	}

	/**
	 * Retrieves the object which failed a particular test.
	 * This is not guaranteed to be non-null.
	 *
	 * @return The object failing a test. If this is non-null,
	 *          the getReason and getSubReason methods could
	 *          be used to provide an additional level of error
	 *          reporting information beyond the getReasonString
	 *          method call.
	 */
	public Object getObject() {
		// Returned exactly as stored. It may be null, and it need not be a named object.
		return object;
	}

	/**
	 * Retrieves the object as a named object
	 * This is not guaranteed to be non-null.
	 *
	 * This is actually just a convenience method for 
	 * calling getObject()
	 * @return The object failing a test. If this is non-null,
	 *          the getReason and getSubReason methods could
	 *          be used to provide an additional level of error
	 *          reporting information beyond the getReasonString
	 *          method call.
	 */
	public NamedObjectInterface getNamedObject() {
		// Returns null both when no object was given and when the object is not a
		// NamedObjectInterface. instanceof is false for null, so the cast below cannot fail.
		// Callers that need the object whatever its type should use getObject.
		NamedObjectInterface result = null;
		if (object instanceof NamedObjectInterface) {
			result = (NamedObjectInterface) object;
		}
		return result;
	}

	/**
	 * Provides a version of the reason string for a particular
	 * locale.
	 *
	 * @param locale The Locale to use to localize the message.
	 * @return A String which describes the Reason.
	 */
	public String getReasonString(Locale locale) {
		// Stays null unless a branch below produces text. The two checks after the chain supply a
		// value in that case, so this method never returns null.
		String message = null;
		// The branches form an else-if chain, so the first matching type wins. MessageFormatter is
		// tried first and plain Exception last. Moving the Exception branch earlier would send
		// localizable exceptions to getLocalizedMessage and lose the requested locale. An object
		// that implements more than one of these types is rendered by whichever branch comes
		// first.
		if (causeDescription instanceof MessageFormatter) {
			try {
				// Only this branch catches MissingResourceException. A runtime exception thrown
				// from any other branch propagates to the caller.
				message = ((MessageFormatter) causeDescription).getMessage(locale);
			}
			catch (MissingResourceException mre) {
				// Falls back to the formatter's message info followed by both codes. For example,
				// reason 5 with subreason 24 gives "<info>/5/24", so the failure still identifies
				// itself without the resource text.
				message = new StringBuffer().append(((MessageFormatter) causeDescription).getMessageInfo()).append("/").append(
						reasonCode).append("/").append(subReasonCode).toString();
			}
		}
		else if (causeDescription instanceof IQueryServicesException) {
			// Tested before LocalizableException, so a query services exception is rendered
			// through its own locale-aware getMessage even if it also matches a type tested below.
			message = ((IQueryServicesException) causeDescription).getMessage(locale);
		}
		else if (causeDescription instanceof LocalizableException) {
			message = ((LocalizableException) causeDescription).getMessage(locale);
		}
		else if (causeDescription instanceof LocalizableString) {
			// LocalizableString supplies its text through getText rather than through a message
			// getter.
			message = ((LocalizableString) causeDescription).getText(locale);
		}
		else if (causeDescription instanceof LocalizableToStringInterface) {
			// Handles any other locale-aware description that is not a formatter, exception or
			// LocalizableString.
			message = ((LocalizableToStringInterface) causeDescription).toString(locale);
		}
		else if (causeDescription instanceof Exception) {
			// A plain exception has no locale parameter, so the requested locale is ignored here.
			message = ((Exception) causeDescription).getLocalizedMessage();
		}
		// A branch can still yield null; for example, an exception created without a message has a
		// null getLocalizedMessage. Falling back to toString keeps some text in that case. A
		// String description matches no branch, arrives here directly and is returned as is.
		if (message == null && causeDescription != null) {
			message = causeDescription.toString();
		}
		// Reached when the description itself is null, or when its toString returned null. The
		// result looks like "null/2/21" for REASON_NOT_USABLE_IN_QUERY with
		// SUBREASON_OBJECT_IS_ORPHANED.
		if (message == null) {
			message = new StringBuffer().append("null/").append(reasonCode).append("/").append(subReasonCode).toString();
		}
		return message;
	}

	/**
	 * Returns the reason string in the default Locale.
	 * @see Reason#getReasonString	  	 

	 */
	public String toString() {
		// Uses the default locale at the time of the call, so the output can change if the default
		// locale changes.
		return getReasonString();
	}

	/**
	 * Returns the reason string in the specified Locale. If the
	 * locale is null, this method returne the default locale as in the toString call
	 *
	 * @param locale the locale to use for the returned String.
	 *
	 * @see #toString
	 * @see #getReasonString
	 * @return toString in the specified Locale
	 */

	public String toString(Locale locale) {
		// A null locale is sent to toString, which uses the default locale, instead of being
		// passed down into the formatters and exceptions.
		return locale == null ? this.toString() : getReasonString(locale);
	}

	/**
	 * Create a MessageFormatter that combines the body of the message with
	 * a list of the reasons, using list style 2 for both.
	 * @param message the body of the message
	 * @param reasons - the reasons in the list
	 * @param messageIsHeader true if the message comes before the list of reasons,
	 *        false if it comes after it.
	 */
	public static MessageFormatter getMessageFormatter(Object message, List reasons, boolean messageIsHeader) {
		// Uses style 2 both for the list of reasons and for joining that list to the message.
		// Callers who need other styles use the five-argument overload.
		return getMessageFormatter(message, 2, reasons, 2,
				messageIsHeader);
	}

	/**
	 * Create a MessageFormatter that combines the body of the message with
	 * a list of the reasons.
	 * @param message the body of the message
	 * @param messageToListStyle the style of the overall message
	 * @param reasons - the reasons in the list
	 * @param reasonsListstyle - the style of the list of reasons
	 * @param messageIsHeader true if the message comes before the list of reasons,
	 *        false if it comes after it.
	 */
	public static MessageFormatter getMessageFormatter(Object message, int messageToListStyle, List reasons,
			int reasonsListstyle, boolean messageIsHeader) {
		// reasons must not be null, because toArray is called before any check. An empty list
		// still yields a formatter, just over an empty array. toArray copies the elements into a
		// new array, so later changes to the list do not reach the formatter.
		MessageFormatter formatter = new ArrayMessageFormatter(reasonsListstyle, reasons.toArray());
		// With no message, the reasons formatter is returned on its own, without a wrapper, and
		// messageToListStyle and messageIsHeader have no effect.
		if (message != null) {
			Object[] finalArgs = null;
			if (messageIsHeader) {
				// The reasons formatter becomes one element of the outer array, so the result has
				// two levels. The outer style places the message before the list, and the inner
				// style lays out the reasons.
				finalArgs = new Object[] { message, formatter };
			}
			else {
				// Same nesting with the order reversed, so the message follows the list of
				// reasons.
				finalArgs = new Object[] { formatter, message };
			}
			// The outer formatter replaces the local reference, so when a message is given the
			// caller only receives the combined formatter.
			formatter = new ArrayMessageFormatter(messageToListStyle, finalArgs);
		}
		return formatter;
	}
}
