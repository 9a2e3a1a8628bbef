/*
 * Translates filter definitions between an editor's test-node model and the query metadata model.
 * Data items become filter items with condition lists and value lists that are fetched on first
 * use. Test nodes become conditional expressions or OLAP filter steps, and existing expressions or
 * steps become test nodes again by matching filter items, conditions, qualifiers and values. In
 * both directions, values pass through createFilterValueFromNative and createExpressionFromNative,
 * which convert between native objects, expressions and display text. The business model, data
 * service, locale and governing limit are shared state, read by the nested FilterValueFormatter
 * and DeferredRetrievalList as well as by the factory methods.
 */
package com.ralnoro.dataselectors.filters;

import com.ralnoro.dataselectors.filters.timebased.IQRelativeTimeFilterUtil;
import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterData;
import com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterValueFormatter;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;
import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeFilterUtil;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.PossibleFilterValue;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.valueprovider.ValueProviderUtil;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;
import com.ralnoro.util.ListFactory;
import com.ralnoro.util.UncheckedException;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.rmi.RemoteException;
import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The base class representing an object factory for creating BusinessItem and FilterItem objects during 
 * FilterItemEditor processing.
 */
public class BaseFilterObjectFactory implements FilterObjectFactoryInterface {
	/**
	 * Starting value of _governingLimit. DeferredRetrievalList.retrieve hands it to the Governing
	 * object as the output observation limit for each value query.
	 */
	public static final int DEFAULT_GOVERNING_LIMIT = 10000;

	/**
	 * Set only when the base model's model is a BusinessModel. Most factory methods use it without
	 * a null check, so they need a factory built from such a base model.
	 */
	protected BusinessModel _businessModel = null;
	/**
	 * Built from the business model in the constructor. It stays null when there is no business
	 * model or the service cannot be created; getDataServiceValues then returns null and no value
	 * lists are attached.
	 */
	protected IQDataServices _dataService = null;
	/**
	 * Replaced by the constructor argument. newExpressionUtilExpression reads it through
	 * getResourceScope when it parses text into expressions.
	 */
	protected ResourceScope _scope = ResourceScope.BUSINESS_SCOPE;
	/**
	 * Read by DeferredRetrievalList.retrieve and by getMaxOutputObservations; changed only through
	 * setMaxOutputObservations.
	 */
	int _governingLimit = DEFAULT_GOVERNING_LIMIT;
	/**
	 * Stays null until setLocale is called. The formatting paths replace a null locale with
	 * Locale.getDefault() at the point of use, so a null value here is expected.
	 */
	Locale _locale = null;
	/**
	 * Converts numeric date, time and datetime values into Date objects for
	 * createExpressionFromNative. setLocale keeps its locale in step with _locale.
	 */
	DateAndTimeUtil _dateAndTimeUtil;

	/**
	 * Assigned in the constructor, with a session-backed log factory when a business model exists
	 * and a plain logger otherwise, so it is not null after construction.
	 */
	private CommonLoggerInterface log = null;
	/**
	 * Only stored and returned through setEnvironment and getEnvironment; nothing else in this
	 * class reads it.
	 */
	protected int environment = 0;

	/**
	 * Replaced through setFilterBaseModelData, which first releases the resources of the previous
	 * base model.
	 */
	protected FilterBaseModelData _baseModel;

	/**  The default resource scope. **/
	public static final ResourceScope DEFAULT_SCOPE = ResourceScope.BUSINESS_SCOPE;

	/**
	 * Shared by all factories. createFilterValueFromNative swaps its format locale while it
	 * formats, and FilterValueFormatter locks on it, so code that changes its state holds its
	 * monitor for the whole change.
	 */
	private static StringExpressionUtil _stringExpressionUtil = StringExpressionUtil.getInstance();

	/** Template qualifier for MeasureMember */
	private FilterItemInterface templateQualifierItem = null;

	/**  The RB_KEY2 key. **/
	public static final String RB_KEY2 = "DefaultFilterCondition.";
	/**  The RB_KEY base key. **/
	public static final String RB_KEY = "BaseFilterObjectFactory.";
	/**  Default conditions for filter items. **/
	public FilterConditionInterface IS_EQUALS = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_EQUALS", (Object) ComparisonOperator.COMPARE_EQ, false);
	/**
	 * findMatchingConditionObject matches a condition by the identity of its condition object plus
	 * its negated flag. IS_EQUALS and IS_NOT_EQUALS therefore differ by operator, not by flag.
	 */
	public FilterConditionInterface IS_NOT_EQUALS = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_NOT_EQUALS", (Object) ComparisonOperator.COMPARE_NEQ, false);
	/**
	 * IS_IN_LIST and IS_NOT_IN_LIST share one condition object, the In expression class, and
	 * differ only in the negated flag. The ternary stores the loaded class in the static field, so
	 * later uses compare against the same Class instance.
	 */
	public FilterConditionInterface IS_IN_LIST = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_IN_LIST", (simpleConditionalInClass == null) ? (simpleConditionalInClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In")) : simpleConditionalInClass, false); 
	public FilterConditionInterface IS_NOT_IN_LIST = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_NOT_IN_LIST", (simpleConditionalInClass == null) ? (simpleConditionalInClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In")) : simpleConditionalInClass, true);
	public FilterConditionInterface IS_LESS_THAN = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_LESS_THAN", (Object) ComparisonOperator.COMPARE_LT, false); 
	public FilterConditionInterface IS_LESS_THAN_OR_EQUAL = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_LESS_THAN_OR_EQUAL", (Object) ComparisonOperator.COMPARE_LE, false); 
	public FilterConditionInterface IS_GREATER_THAN = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_GREATER_THAN", (Object) ComparisonOperator.COMPARE_GT, false); 
	public FilterConditionInterface IS_GREATER_THAN_OR_EQUAL = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_GREATER_THAN_OR_EQUAL", (Object) ComparisonOperator.COMPARE_GE, false); 
	/**
	 * Between conditions are keyed by the Between expression class. newConditionalExpression
	 * compares the condition object to this class to build a Between expression, and the Between
	 * test-node builder uses the same class to find these conditions again.
	 */
	public FilterConditionInterface IS_BETWEEN = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_BETWEEN", (simpleConditionalBetweenClass == null) ? (simpleConditionalBetweenClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between")) : simpleConditionalBetweenClass, false);
	public FilterConditionInterface IS_NOT_BETWEEN = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_NOT_BETWEEN", (simpleConditionalBetweenClass == null) ? (simpleConditionalBetweenClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between")) : simpleConditionalBetweenClass, true); 
	/**
	 * Null tests are keyed by the TestForNull expression class. IS_NOT_NULL is the same test with
	 * the negated flag set.
	 */
	public FilterConditionInterface IS_NULL = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_NULL", (simpleConditionalTestForNullClass == null) ? (simpleConditionalTestForNullClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull")) : simpleConditionalTestForNullClass, false); 
	public FilterConditionInterface IS_NOT_NULL = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_NOT_NULL", (simpleConditionalTestForNullClass == null) ? (simpleConditionalTestForNullClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull")) : simpleConditionalTestForNullClass, true);
	/**
	 * Keyed by the editor interface class rather than an expression class. newTestNode(FilterItem,
	 * ...) passes the same class for resource-aware string expressions, so CODE_BLOCK is the
	 * condition such expressions can match.
	 */
	public FilterConditionInterface CODE_BLOCK = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "CODE_BLOCK", (filterItemEditorInterfaceClass == null) ? (filterItemEditorInterfaceClass = loadClass("com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface")) : filterItemEditorInterfaceClass, false);
	/**
	 * The before and after conditions reuse the LT, LE, GT and GE operators of the less-than and
	 * greater-than conditions. Because matching goes by operator identity and flag, whichever
	 * appears first in a searched list wins. None of the condition lists built here contains them,
	 * but setLocale still updates them.
	 */
	public FilterConditionInterface IS_BEFORE = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_BEFORE", (Object) ComparisonOperator.COMPARE_LT, false); 
	public FilterConditionInterface IS_BEFORE_OR_EQUAL = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_BEFORE_OR_EQUAL", (Object) ComparisonOperator.COMPARE_LE, false); 
	public FilterConditionInterface IS_AFTER = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_AFTER", (Object) ComparisonOperator.COMPARE_GT, false); 
	public FilterConditionInterface IS_AFTER_OR_EQUAL = DefaultFilterCondition.getConditionFromRB( RB_KEY2 + "IS_AFTER_OR_EQUAL", (Object) ComparisonOperator.COMPARE_GE, false); 

	// Lazily resolved classes, used as condition keys and formatter keys.
	static Class baseFilterObjectFactoryClass;
	/**
	 * Each cache is filled by the first expression that needs it, using the pattern field == null
	 * ? field = loadClass(name) : field. The instance field initializers above fill the In,
	 * Between, TestForNull and editor-interface entries at the first construction.
	 */
	static Class dataItemClass;
	static Class simpleConditionalInClass;
	static Class simpleConditionalBetweenClass;
	static Class simpleConditionalTestForNullClass;
	static Class filterItemEditorInterfaceClass;
	static Class simpleConditionalContainsClass;
	static Class simpleConditionalLikeClass;
	/**
	 * relativeTimeFilterDataClass and olapTimeBasedFilterAdapterClass are keys in
	 * FilterValueFormatter's per-class map. SASDateTimeFormatClass serves as the lock that guards
	 * time zone changes on SAS date-time formats.
	 */
	static Class relativeTimeFilterDataClass;
	static Class olapTimeBasedFilterAdapterClass;
	static Class SASDateTimeFormatClass;


	/**
	 * Instantiates a new BaseFilterObjectFactory instance for the base model
	 * using the given scope.
	 *
	 * @param baseModel  the baseModel to set
	 * @param scope  the resource scope to use
	 */
	public BaseFilterObjectFactory(FilterBaseModelData baseModel, ResourceScope scope) {
		// The base model is stored even when it holds no BusinessModel, so getMetadataInterface
		// and releaseResources still work on it.
		_baseModel = baseModel;
		_scope = scope;
		// Created unconditionally because setLocale and createExpressionFromNative use it without
		// a null check.
		_dateAndTimeUtil = new DateAndTimeUtil();

		// Only a BusinessModel gives the factory a business model, a session-scoped logger and a
		// data service. Any other model leaves those null, and the BusinessModel-dependent methods
		// cannot be used.
		if (baseModel != null && baseModel.model instanceof BusinessModel) {
			_businessModel = (BusinessModel)baseModel.model;
			LoggerFactoryInterface f = new ServicesLogFactory(_businessModel.getSession());
			log = LoggerRepository.getLogger(this.getClass().getName(), f );
			// May return null when the data service cannot be created; the failure is logged
			// inside initDataService.
			_dataService = initDataService(_businessModel);
		}

		// Fallback so that log is usable even without a business model; no session factory is
		// available in that case.
		if (log==null)
			log = LoggerRepository.getLogger(this.getClass().getName(), null );
	}

	/**
	 * True only for a relational business model. An OLAP structure, or no business model at all,
	 * gives false.
	 */
	public boolean enforceBooleanPrecedence() {
		if (_businessModel != null) {
			return (!_businessModel.getStructure().isOLAP());
		}
		return false;
	}

	/**
	 * False without a business model. It selects deferred value lists in getDataServiceValues and
	 * ValueItem label formatting in FilterValueFormatter.
	 */
	protected boolean isOLAP() {
		if (_businessModel != null) {
			return _businessModel.getStructure().isOLAP();
		}
		return false;
	}

	ResourceScope getResourceScope() {
		return _scope;
	}


	void setResourceScope(ResourceScope scope) {
		_scope = scope;
	}

	/**
	 * Produces display text for an expression. Time value expressions use toString, resource-aware
	 * expressions are resolved in business scope, and any other expression uses the readable text.
	 * On a MetadataException the error is logged and null is returned; callers such as
	 * findMatchingFilterValue then keep their original search object.
	 */
	static String getExpressionUtilText(ExpressionInterface expression) {
		String text = null;
		if ( expression instanceof AbstractTimeValueExpression ) {
			text = expression.toString();
		} else {
			try {
				if ( expression instanceof ResourceAwareStringExpression ) {
					text = _stringExpressionUtil.getText(expression, ResourceScope.BUSINESS_SCOPE, null);
				} else {
					text = _stringExpressionUtil.getReadableText(expression);
				}
			} catch (MetadataException e) {
				// This method is static and cannot use the instance log, so it fetches a logger by
				// this class's name, loading the class reference on first use.
				LoggerRepository.getLogger(((BaseFilterObjectFactory.baseFilterObjectFactoryClass == null) ? (BaseFilterObjectFactory.baseFilterObjectFactoryClass = loadClass("com.ralnoro.dataselectors.filters.BaseFilterObjectFactory")) : BaseFilterObjectFactory.baseFilterObjectFactoryClass).getName(), null).error("_DEBUG_:Unable to generate expression text!", e);
				text = null;
			}
		}
		return text;
	}

	/**
	 * Parses text into an expression of the given type against the business model in the current
	 * resource scope. A parse failure is logged and returns null, so callers must check the
	 * result.
	 */
	ExpressionInterface newExpressionUtilExpression(String text, int type) {
		ExpressionInterface expression = null;
		try {
			expression = _stringExpressionUtil.newExpression(_businessModel, text, type, getResourceScope());
		} catch (MetadataException e) {
			log.error(e.getMessage(), e);
		}
		return expression;
	}

	/**
	 * Prefers the business model's own metadata service and creates a new one only when none is
	 * available. The data service is created even without a metadata service and is connected to
	 * one only when one exists. If the data service itself cannot be created, null is returned
	 * after logging.
	 */
	public static IQDataServices initDataService(BusinessModel businessModel) {
		IntelligentQueryMetadataServiceInterface iqueryMetadataService = null;
		if (businessModel != null) {
			iqueryMetadataService = businessModel.getMetadataService();
		}
		if ( iqueryMetadataService == null) {
			try {
				iqueryMetadataService = IntelligentQueryMetadataServiceFactory.newService();
			} catch (MetadataException e) {
				LoggerRepository.getLogger( ((BaseFilterObjectFactory.baseFilterObjectFactoryClass == null) ? (BaseFilterObjectFactory.baseFilterObjectFactoryClass = loadClass("com.ralnoro.dataselectors.filters.BaseFilterObjectFactory")) : BaseFilterObjectFactory.baseFilterObjectFactoryClass).getName(), null).error( e.getMessage(), e);
			}
		}

		/***************************************************************************
		 *  Get a generic IQueryDataServices interface.  This interface is used to get the
		 *  at-values or choices for the FilterItem value.
		 **************************************************************************/
		IQDataServices iqDataService = null;
		try {
			iqDataService = IQDataServicesFactory.newService();
			if (iqueryMetadataService != null) {
				iqDataService.setService(iqueryMetadataService);
			}
		} catch ( DataServicesException e) {
			LoggerRepository.getLogger( ((BaseFilterObjectFactory.baseFilterObjectFactoryClass == null) ? (BaseFilterObjectFactory.baseFilterObjectFactoryClass = loadClass("com.ralnoro.dataselectors.filters.BaseFilterObjectFactory")) : BaseFilterObjectFactory.baseFilterObjectFactoryClass).getName(), null).error( e.getMessage(), e);
		}

		return iqDataService;
	}

	/**
	 * Retrieve a List of DataItem objects from the BusinessModel.  The List
	 * contains all the (filterable) DataItems the BusinessModel may contain.<p>
	 * This List may be quite large in some cases.
	 *
	 * @param includeBaseModels  Indicates if base model elements should be included 
	 *                           in the filterableItems collection.
	 * @return List of DataItem objects found.
	 */
	public List getDataItems(boolean includeBaseModels) {
		// The first argument is 1 when base-model items are requested and 0 otherwise.
		// _businessModel must be set before this is called.
		List items = _businessModel.getObjects((includeBaseModels)?1:0, (dataItemClass == null) ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass);

		// Items not usable in a query are removed through the iterator, which avoids a
		// ConcurrentModificationException while the list is being walked.
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			DataItem item = (DataItem)iter.next();
			if (!item.isUsableInQuery()) {
				iter.remove();
			}
		}

		return items;
	}

	/**
	 * Create and initialize a new FilterItem.
	 *
	 * @return FilterItem object created.
	 */
	public FilterItem newFilterItem() {
		// The new filter item is hidden and not yet part of the model; addFilterItem adds it. Only
		// the message of a MetadataException is carried into the RuntimeException.
		FilterItem filterItem = null;
		try {
			filterItem = _businessModel.newFilterItem();
			filterItem.setIsHidden(true);
		} catch (MetadataException me) {
			throw new RuntimeException(me.getMessage());
		}

		return filterItem;
	}

	/**
	 * Create an IntelligentQuery Step object from a FilterLogicTestNodeInterface object. <p>
	 *
	 * @return IntelligentQuery Step object created, if successful.  Otherwise null is returned.
	 */
	public StepInterface newFilterStep(FilterLogicTestNodeInterface testNode) {
		// The step type depends on the node's qualifiers. With qualifiers, a
		// MemberPropertyQualifierData as the first qualifier gives a member-properties filter and
		// anything else gives a data-based filter. Without qualifiers, a relative-time condition
		// reuses the data item's existing time step, and otherwise a member filter of type 0 is
		// made. A null node gives null.
		Object filterStep = null;
		if (testNode != null)
		{
			List qualifiers = testNode.getFilterItemQualifiers();
			if ((qualifiers != null) && (qualifiers.size() > 0))
			{
				if (((FilterQualifierInterface)qualifiers.get(0)).getQualifier() instanceof MemberPropertyQualifierData) {
					filterStep = new DataItemMemberPropertiesFilter();
				} else {
					filterStep = new DataItemDataBasedFilter();
				}
			}
			else
			{
				// Look for time filters.
				if (OLAPTimeFilterUtil.isOLAPRelativeTimeCondition(testNode)) {
					filterStep = getTimeFilter(testNode);
				}
				// Also reached when a relative-time condition finds no time step on the data item,
				// so such nodes fall back to a member filter.
				if (filterStep == null) {
					filterStep = new DataItemMemberFilter();
					((DataItemMemberFilter)filterStep).setMemberFilterType(0);
				}
			}
			// Action type 0 is applied only to BaseFilter steps; a reused time filter step also
			// gets it when it is a BaseFilter.
			if (filterStep instanceof BaseFilter) {
				 ((BaseFilter)filterStep).setActionType(0);
			}
		}

		return (StepInterface)filterStep;
	}

	/**
	 * Search a FilterLogicTestNodeInterface for possible <code>DataItemTimeFilter</code>
	 * or a <code>DataItemTimeRangeFilter</code> object 
	 * that was used to originally create the FilterItem.
	 *
	 * @param testNode FilterLogicTestNodeInterface for which to retrieve the OLAP Time Filter.
	 * @return Time filter step interface, if one is found, else null.
	 */
	private StepInterface getTimeFilter (FilterLogicTestNodeInterface testNode){
		// Returns the first DataItemTimeFilter or DataItemTimeRangeFilter in the data item's step
		// list. The step object itself is returned, not a copy, so whoever changes it changes the
		// data item's step. Items that are not DataItems give null.
		StepInterface step = null;
		if (testNode != null) {
			Object item = testNode.getFilterItem ().getItem ();
			if (item instanceof DataItem) {
				List steps = ((DataItem)item).getSteps ();
				Iterator iterator = steps.iterator ();
				StepInterface currentStep = null;
				while (iterator.hasNext ()) {
					currentStep = (StepInterface)iterator.next ();
					if ((currentStep instanceof DataItemTimeFilter) || 
						(currentStep instanceof DataItemTimeRangeFilter)) {
						step = currentStep;
						break;
					}
				}
			}
		}
		return step;
	}

	/**
	 * Create and initialize a new CompoundFilter.
	 *
	 * @return CompoundFilter object created.
	 */
	public CompoundFilter newCompoundFilter() {
		// Same contract as newFilterItem: the compound filter is hidden and is not added to the
		// model here.
		CompoundFilter compoundFilter = null;
		try {
			compoundFilter = _businessModel.newCompoundFilter();
			compoundFilter.setIsHidden(true);
		} catch (MetadataException me) {
			throw new RuntimeException(me.getMessage());
		}

		return compoundFilter;
	}

    /**
     * Create a CompoundStep object.
     *
     * @return the new CompoundStep object.
     */
    public CompoundStep newCompoundStep()
    {
        // The step is independent of the business model; updateCompoundStep fills in its children
        // and condition.
        CompoundStep compoundStep = new CompoundStep();
        return compoundStep;
    }

	/**
	 * Remove a FilterItem, or CompoundFilter object from the associated BusinessQuery.
	 *
	 * @param filterItem  FilterItem, or CompoundFilter object to remove.
	 */
	public void removeFilterItem(Object filterItem) {
		// The argument is cast to BusinessItem, so anything else raises ClassCastException.
		// Metadata failures are logged and then rethrown unchecked.
		try {
			_businessModel.removeBusinessItem((BusinessItem)filterItem);
		} catch (MetadataException me) {
			log.error("_DEBUG_:Unable to remove BusinessItem!", me);
			throw new RuntimeException(me.getMessage());
		}
	}

	/**
	 * Add a FilterItem object to the BusinessQuery.
	 *
	 * @param filterItem  FilterItem object to add.
	 */
	public void addFilterItem(FilterItem filterItem) {
		// Called by updateSimpleFilterFromTestNode after a successful update. Failures are
		// rethrown as RuntimeException carrying only the message.
		try {
			_businessModel.addBusinessItem(filterItem);
		} catch (MetadataException me) {
			throw new RuntimeException(me.getMessage());
		}
	}

	/**
	 * Return the server properties. 
	 * @return  server properties.
	 */
	public ServerProperties getServerProperties() {
		// Null without a business model. A MetadataException is wrapped in an UncheckedException
		// instead of returning null.
		ServerProperties serverProperties = null;
		try {
			if (_businessModel != null) {
				serverProperties = _businessModel.getServerProperties();
			}
		} catch (MetadataException e) {
			throw new UncheckedException(e,null);
		}

		return serverProperties;
	}

// begin methods for updating FilterItem


	/***************************************************************************
	 *  Create a new empty constant expression
	 **************************************************************************/
	static ExpressionInterface newConstantExpression(int expressionType) {
		// The value is the empty string, not null; the null-valued constant comes from
		// createExpressionFromNative when the native object is null.
		return newConstantExpression("", expressionType);
	}

	/***************************************************************************
	 *  Create a constant expression with a value
	 **************************************************************************/
	public static ConstantExpression newConstantExpression(String value, int type) {
		ConstantExpression expression = new ConstantExpression();
		expression.setValue(value);
		expression.setExpressionType(type);
		return expression;
	}

	/***************************************************************************
	 *  Create a string expression with a string value. The type is set to
	 *  the string expression type (3).
	 **************************************************************************/
	public static StringExpression newStringExpression(String text) {
		return newStringExpression(text, 3);
	}

	/***************************************************************************
	 *  Create a string expression with a string value.
	 **************************************************************************/
	public static StringExpression newStringExpression(String text, int type) {
		StringExpression expression = new StringExpression();
		expression.setText(text);
		expression.setExpressionType(type);
		return expression;
	}

	/***************************************************************************
	 *  Update a FilterItem or a filter step from the test node.
	 *
	 *  @return true if the filter was updated, otherwise false.
	 **************************************************************************/
	public boolean updateSimpleFilterFromTestNode(Object filterItemObject, FilterLogicTestNodeInterface testNode) {
		// Dispatches on the runtime type. Any other object, including null, returns false.
		if (filterItemObject instanceof FilterItem) {
			return updateSimpleFilterFromTestNode((FilterItem)filterItemObject, testNode);
		} else if (filterItemObject instanceof StepInterface) {
			return updateSimpleFilterFromTestNode((StepInterface)filterItemObject, testNode);
		}
		return false;
	}

	/***************************************************************************
	 *  Populate a filter item with a simple condition from the test node. 
	 *
	 *  This formats the rhs with the unformatted value from the test node value. The test
	 *  node value can be an expression, but this does not support nested expression yet.<p>
	 *  This method pulls the name, description, and expression from the test node. It
	 *  sets the user defined name and description of the filter item. The filter
	 *  condition is determined to be one of in, between, testfornull, comparison.<p>
	 *
	 *  The filter item is added to the business model when there is one.
	 *  
	 *  @return false if no expression could be built or the filter item could not be updated, otherwise true.
	 **************************************************************************/
	public boolean updateSimpleFilterFromTestNode(FilterItem filterItem, FilterLogicTestNodeInterface testNode) {
		// The expression is built before the filter item is touched, so a null result leaves the
		// filter item unchanged. A null filter item with a buildable expression still returns
		// true. After a successful update the item is added to the business model, and
		// addFilterItem may throw.
		String name = testNode.getFilterLabel();
		String description = testNode.getFilterDescription();
		ExpressionInterface result = null;

		result = newConditionalExpression(testNode);
		if (result == null) return false;

		if (filterItem != null) {
			if ( ! updateSimpleFilter(filterItem, name, description, result) )
				return false;

			if (_businessModel != null)
				addFilterItem(filterItem);
		}
		return true;

	}

 
	/***************************************************************************
	 *  Create a string or expression for the specified value
	 **************************************************************************/
	private Object getStringOrExpressionFromValue(FilterValueInterface value) {
		// A StringExpression held as private data wins over the unformatted value, so prompt or
		// expression values keep their structure instead of collapsing to text.
		Object retval = null;
		if (value != null) {
			// Check the private data; if it is an expression, pull it.
			if (value.getData() instanceof StringExpression) {
				retval = value.getData();
			} else {
				retval = value.getUnformattedValue();
			}
		}
		return retval;
	}

	/***************************************************************************
	 *  Creates a List of expressions of all the values from the test node.
	 **************************************************************************/
	protected List getExpressionListFromTestNodeValues(FilterLogicTestNodeInterface testNode) {
		// Each value is unwrapped in order: ValueItem to its value, filter value to its string or
		// expression, tree node to its user object, filter value to its OlapItem or Prompt data or
		// else its unformatted value, OlapItem to its unique name, ValueItem to its value.
		// Whatever is not an expression is wrapped in a StringExpression of type 3. Null results
		// leave a null slot, so indexes match the input, and the array-backed list has a fixed
		// size.
		List valueList = testNode.getTestValuesList();
		ExpressionInterface[] expressions = null;
		if (valueList != null) {
			expressions = new ExpressionInterface[valueList.size()];
			for (int i=0; i<valueList.size(); i++) {
				Object valueObject = valueList.get(i);
				if (valueObject instanceof ValueItem) {
					valueObject = ((ValueItem)valueObject).getValue();
				}
				if (valueObject instanceof FilterValueInterface) {
					valueObject = getStringOrExpressionFromValue((FilterValueInterface)valueObject);
				}
				if (valueObject instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)valueObject;
					valueObject = treeNode.getUserObject();
				}
				if (valueObject instanceof FilterValueInterface) {
					FilterValueInterface filterValue = (FilterValueInterface)valueObject;
					valueObject = filterValue.getData();
					if (!(valueObject instanceof OlapItem) &&
						!(valueObject instanceof Prompt)) {
						valueObject = filterValue.getUnformattedValue();
					}
				}
				if (valueObject instanceof OlapItem) {
					try {
						// If the unique name cannot be read, the OlapItem is kept and later
						// wrapped through its toString text.
						valueObject = ((OlapItem)valueObject).getUniqueName();
					} catch (MetadataException me) {
					}
				} else if (valueObject instanceof ValueItem) {
					valueObject = ((ValueItem)valueObject).getValue();
				} 
				if (valueObject != null) {
					if (!(valueObject instanceof ExpressionInterface)) {
						// Wrap any other value in a string expression
						valueObject = newStringExpression(valueObject.toString());
					}
					expressions[i] = (ExpressionInterface)valueObject;
				}
			}
		}
		return Arrays.asList(expressions);
	}

	/***************************************************************************
	 *  Creates a List of StringExpressions of all the values from the test node.
	 **************************************************************************/
	protected List getStringExpressionListFromTestNodeValues(FilterLogicTestNodeInterface testNode) {
		// Unwraps values like getExpressionListFromTestNodeValues, but null results are dropped,
		// so the output may be shorter than the input. Strings are typed with the item type from
		// getItemType, which prefers the qualified item. For example, values "A" and null give one
		// StringExpression "A" of that type. A null values list gives an empty list.
		List valueList = testNode.getTestValuesList();
		List expList = null;

		if (valueList != null) {
			expList = new ArrayList(valueList.size());
			for (int i=0; i<valueList.size(); i++) {
				Object valueObject = valueList.get(i);
				if (valueObject instanceof ValueItem) {
					valueObject = ((ValueItem)valueObject).getValue();
				}
				if (valueObject instanceof FilterValueInterface) {
					valueObject = getStringOrExpressionFromValue((FilterValueInterface)valueObject);
				}
				if (valueObject instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)valueObject;
					valueObject = treeNode.getUserObject();
				}
				if (valueObject instanceof FilterValueInterface) {
					valueObject = ((FilterValueInterface)valueObject).getUnformattedValue();
				}
				if (valueObject instanceof StringExpression) {
					expList.add(valueObject);
				} else if (valueObject != null) {
					expList.add(valueObject.toString());
				}
			}
		}
		// Convert the values into string expressions of the item's type
		return createStringExpressionList(expList, (int)getItemType(testNode));
	}

	/***************************************************************************
	 *  Return an expression for the specified object
	 **************************************************************************/
	private Object getExpressionForQualifierObject(Object valueObject) {
		// Unwraps a tree node, then a qualifier, then a DataItem to its expression, and a Measure
		// to its unique name. StringExpressions are returned unchanged, any other non-null object
		// becomes a StringExpression of type 3 from its toString, and null stays null.
		if (valueObject instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)valueObject;
			valueObject = treeNode.getUserObject();
		}
		if (valueObject instanceof FilterQualifierInterface) {
			valueObject = ((FilterQualifierInterface)valueObject).getQualifier();
		}
		if (valueObject instanceof DataItem) {
			valueObject = ((DataItem)valueObject).getExpression();
		}
		if (valueObject instanceof Measure) {
			try {
				valueObject = ((Measure)valueObject).getUniqueName();
			} catch (MetadataException me) {
			}
		}
		if (valueObject instanceof StringExpression) {
			return valueObject;
		}
		if (valueObject != null) {
			return newStringExpression(valueObject.toString());
		}
		return null;
	}

	/***************************************************************************
	 *  Creates a List of StringExpressions from the given values.
	 **************************************************************************/
	protected List createStringExpressionList(List values) {
		// Type 3 is the type newStringExpression(String) also uses.
		return createStringExpressionList(values, 3);
	}

	/**
	 * StringExpressions pass through and keep their own type; only other objects take the given
	 * type. A null input list gives an empty list.
	 */
	protected List createStringExpressionList(List values, int type) {
		List expList = new ArrayList();

		if (values != null) {
			for (Iterator i = values.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof StringExpression) {
					expList.add(obj);
				} else {
					expList.add(newStringExpression(obj.toString(),type));
				}
			}
		}
		return expList;
	}

	/***************************************************************************
	 *  Creates a List of StringExpressions of all the qualifiers from the test node.
	 **************************************************************************/
	protected List getMemberListFromTestNodeQualifiers(FilterLogicTestNodeInterface testNode) {
		// A single qualifier whose payload is a List is the combined form built by
		// createFilterQualifierFromNative, and it is expanded here into its members. DataItems are
		// kept as they are, while other entries go through getExpressionForQualifierObject. With
		// no qualifier list the result is null.
		List valueList = testNode.getFilterItemQualifiers();

		// If there is only one, and it is a list, extract that list
		if ((valueList != null) && (valueList.size() == 1)) {
			FilterQualifierInterface testQ = (FilterQualifierInterface) valueList.get(0); 
			if ((testQ != null) && (testQ.getQualifier() instanceof List)) {
				valueList = (List) testQ.getQualifier();
			}
		}

		List members = null;
		if (valueList != null) {
			members = new ArrayList(valueList.size());
			for (int i=0; i<valueList.size(); i++) {
				Object valueObject = valueList.get(i);
				if (valueObject instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)valueObject;
					valueObject = treeNode.getUserObject();
				}
				if (valueObject instanceof FilterQualifierInterface) {
					valueObject = ((FilterQualifierInterface)valueObject).getQualifier();
				}
				if (valueObject instanceof DataItem) {
					members.add(valueObject);
				} else {
					members.add(getExpressionForQualifierObject(valueObject));
				}
			}
		}
		return  members;
	}


	/***************************************************************************
	 *  Get the comparison operator for this test node
	 **************************************************************************/
	protected ComparisonOperator getComparisonOperator(FilterLogicTestNodeInterface testNode) {
		// Null unless the node's condition object is a ComparisonOperator, so In, Between and
		// null-test conditions yield null here.
		ComparisonOperator compOp = null;
		if (testNode != null) {
			FilterConditionInterface condition = testNode.getCondition();
			if ((condition != null) && (condition.getCondition() instanceof ComparisonOperator)) {
				compOp = (ComparisonOperator)condition.getCondition();
			}
		}
		return compOp;
	}

	/***************************************************************************
	 *  Populate an OLAP filter step from the test node.
	 **************************************************************************/
	public boolean updateSimpleFilterFromTestNode(StepInterface filterStep, FilterLogicTestNodeInterface testNode) {
		// A member filter takes its negation from the condition and its member names from the
		// values. A data-based filter takes the qualifier list as its left side, the values as its
		// right side, and the operator. A member-properties filter takes the property name of its
		// first qualifier. The method returns true in every case, even with no condition or an
		// unknown step type.
		FilterConditionInterface condition = testNode.getCondition();
		if (condition != null) {
			if (filterStep != null) {
				if (filterStep instanceof DataItemMemberFilter) {
					DataItemMemberFilter filter = (DataItemMemberFilter)filterStep;
					List memberNameList = getStringExpressionListFromTestNodeValues(testNode);

					filter.setIsNegated(condition.isConditionObjectNegated());
					filter.setMemberNames(memberNameList);
				
				} else if (filterStep instanceof DataItemDataBasedFilter) {
					DataItemDataBasedFilter filter = (DataItemDataBasedFilter)filterStep;
					List memberList = getMemberListFromTestNodeQualifiers(testNode);
					List valueList = getStringExpressionListFromTestNodeValues(testNode);
					ComparisonOperator operator = getComparisonOperator(testNode);

					filter.setLeftExpression(memberList);
					filter.setRightExpression(valueList);
					filter.setOperator(operator);
				
				} else if (filterStep instanceof DataItemMemberPropertiesFilter) {
					DataItemMemberPropertiesFilter filter = (DataItemMemberPropertiesFilter)filterStep;
					String propName = null;
					List qualifiers = testNode.getFilterItemQualifiers();
					if ((qualifiers != null) && (!qualifiers.isEmpty())) {
						FilterQualifierInterface qualifier = (FilterQualifierInterface)qualifiers.get(0);
						// The cast relies on newFilterStep having chosen a member-properties step
						// only when the first qualifier holds MemberPropertyQualifierData.
						MemberPropertyQualifierData data = (MemberPropertyQualifierData)qualifier.getQualifier();
						try {
							propName = data.getProperty().getName(); 
						} catch (OLAPException e) {
							propName = null;
						}
					}
					List valueList = getStringExpressionListFromTestNodeValues(testNode);
					ComparisonOperator operator = getComparisonOperator(testNode);
					filter.setMemberPropertyName(propName);
					filter.setRightExpression(valueList);
					filter.setOperator(operator);
				}
			}
		}
		return true;
	}

	/**
	 * Retrieve the itemType from the TestNode. 
	 * 
	 * If there are qualifiers in the TestNode, the itemType of the qualified item
	 * is used instead of the itemType of the FilterItem.
	 * 
	 * @return the item type, computed every time this is called.
	 */
	protected long getItemType(FilterLogicTestNodeInterface testNode) {
		// With qualifiers, the type of the qualified item is used when the filter item can resolve
		// one. Otherwise the filter item's own type is used, and 0 when there is no node or item.
		// For a measure qualifier the qualified item is the shared template, whose type is 2.
		long type = 0;
		if ((testNode != null) && (testNode.getFilterItem() != null)) {
			FilterItemInterface item = testNode.getFilterItem();
			FilterItemInterface qualifiedItem = null;
			List qList = testNode.getFilterItemQualifiers();
			if ((qList != null) && (qList.size() > 0))  {
				qualifiedItem = item.getQualifiedItem(qList);
			}
			if (qualifiedItem == null) {
				type = item.getItemType();
			} else {
				type = qualifiedItem.getItemType();
			}
		}

		return type;
	}

	/**
	 * Update a FilterItem.
	 */
	public  boolean updateSimpleFilter(FilterItem filterItem, String name, String description, ExpressionInterface result) {
		// Label, description and expression are set in that order. If a later setter throws, the
		// earlier changes stay applied and false is returned.
		if ( filterItem != null) {
			try {
				filterItem.setLabel(name);
				filterItem.setDescription(description);
				filterItem.setExpression(result);
				return true;
			} catch (MetadataException e) {
				log.error( e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Create a filterItem from the specified values.  
	 */
	public CompoundFilter newCoumpoundFilter(FilterItem left, FilterItem right, ConditionalRelationType relationType, boolean isNegated) {
		// Builds a hidden compound filter through newCompoundFilter and fills it through
		// updateCompoundFilter.
		CompoundFilter compoundFilter = newCompoundFilter();
		updateCompoundFilter(compoundFilter, left, right, relationType, isNegated);

		return compoundFilter;
	}

	/**
	 * Update a boolean filter from the specified values.  
	 */
	public boolean updateCompoundFilter(FilterItem filterItem, FilterItem left, FilterItem right, ConditionalRelationType relationType, boolean isNegated) {
		// Only CompoundFilter instances can be updated; any other filter item returns false
		// without changes.
		if (!(filterItem instanceof CompoundFilter)) return false;

		CompoundFilter compoundFilter = (CompoundFilter)filterItem;
		compoundFilter.setLeftFilter(left);
		compoundFilter.setRightFilter(right);

		compoundFilter.setIsNegated(isNegated);
		// With one side missing, the relation type is cleared, so a single-child compound carries
		// no relation. The negation flag is stored in either case.
		if ((left == null) || (right == null)) {
			compoundFilter.setRelationType(null);
		} else {
			compoundFilter.setRelationType(relationType);
		}

		return true;
	}

	/**
	 * Update a compound step from the specified values.  
	 */
    public boolean updateCompoundStep(CompoundStep compoundFilter, StepInterface left, StepInterface right, ConditionalRelationType relationType, boolean isNegated)
    {
		// The left step is passed to addStep even when null, while the right step is added only
		// when present.
		if (compoundFilter == null) return false;

		compoundFilter.addStep(left);
    	if (right != null)
    	{
			compoundFilter.addStep(right);
    	}
		// The condition type is set from the relation's persistent form when at least one side is
		// present, so relationType must not be null in that case.
		if ((left != null) || (right != null)) {
	    	compoundFilter.setConditionType(relationType.getPersistentForm());
		}
	    compoundFilter.setNegated(isNegated);
		
		return true;
	}

	/** Utility to find the matching object.
	 */
	public FilterItemInterface findMatchingFilterItem(FilterItemListInterface fili, Object itemObject) {
		// Only lists that implement FilterItemLookupInterface are searched. Any other list, or
		// null, yields null.
		Object found = null;
		if (fili instanceof FilterItemLookupInterface) {
			found = ((FilterItemLookupInterface)fili).lookupFilterItem(itemObject);
		}
		return (FilterItemInterface)found;
	}

	/** Utility to find the matching object.
	 * The qualifiers are searched to find the condition object.
	 */
	public FilterConditionInterface findMatchingConditionObject( FilterItemInterface filterItem, Object conditionObject, boolean isNegated, List qualifiers) {
		// With qualifiers, the conditions of the qualified item are searched instead of the filter
		// item's own. When the qualified item cannot be resolved, null is returned and a debug
		// message is logged.
		FilterConditionListInterface fcli = null;
		if ((qualifiers == null) || (qualifiers.size() == 0)) {
			fcli = filterItem.getConditionList();
		} else {
			FilterItemInterface qualifiedItem = filterItem.getQualifiedItem(qualifiers);
			if (qualifiedItem == null) {
				if (log.isDebugEnabled())
					log.debug("_DEBUG_: Qualified Item was NULL!");
				return null;
			}
			fcli = qualifiedItem.getConditionList();
		}

		return findMatchingConditionObject(conditionObject, isNegated, fcli);
	}

	/** Utility to find the matching object.
	 * The FilterItem itself is searched.
	 */
	public FilterConditionInterface findMatchingConditionObject( FilterItemInterface filterItem, Object conditionObject, boolean isNegated) {
		FilterConditionListInterface fcli = filterItem.getConditionList();
		return findMatchingConditionObject(conditionObject, isNegated, fcli);
	}

	/** Utility to find the matching object.
	 * The condition list and the alternate conditions are searched.
	 */
	public FilterConditionInterface findMatchingConditionObject(Object conditionObject, boolean isNegated, FilterConditionListInterface fcli ){
		// Alternate conditions are appended to a copy, so the filter item's own list is not
		// modified. Matching uses == on the condition object and equality of the negated flag, and
		// the first match in list order wins. For example, COMPARE_LT with false finds
		// IS_LESS_THAN in the relational lists.
		Object found = null;
		List conditions = fcli.getConditionList();
		List extraConditions = getAlternateConditions();
		if (extraConditions != null) {
			conditions = new ArrayList(conditions);
			conditions.addAll(extraConditions);
		}
		for (Iterator iter=conditions.iterator(); iter.hasNext();) {
			Object condition = iter.next();
			if (!(condition instanceof FilterConditionInterface)) continue;
			FilterConditionInterface fci = (FilterConditionInterface)condition;
			if ((fci.getCondition() == conditionObject) && (fci.isConditionObjectNegated() == isNegated)) {
				found = fci;
				break;
			}
		}
		return (FilterConditionInterface)found;
	}

	/**  Method to be overridden. Alternate conditions to be added to the normal conditions.
	 * @return List of alternate conditions (FilterConditionInterface)
	 */
	protected List getAlternateConditions() {
		// Returns null here, which keeps the search to the filter item's own conditions.
		// Overriding classes may add entries.
		return null;
	}

	/**
	 * Clear out the expression for a FilterItem.
	 */
	public boolean clearFilterCondition(FilterItem filterItem) {
		// Setting the expression to null removes the condition but keeps the filter item. False
		// means a null item or a failed update.
		if (filterItem != null) {
			try {
				filterItem.setExpression(null);
				return true;
			} catch (MetadataException e) {
				log.error( e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Update or create a compound expression from the specified values.  
	 */
	public boolean updateCompoundConditionalFilter(FilterItem filterItem, ExpressionInterface expression, ExpressionInterface exprLeft, ExpressionInterface exprRight, ConditionalRelationType relationType, boolean isNegated) {
		// An existing compound expression is changed in place; anything else is replaced by a new
		// one built by newCompoundConditionalExpression.
		if ( filterItem != null) {
			CompoundConditionalExpression compExpr = null;
			if ( expression instanceof CompoundConditionalExpression ) {
				compExpr = (CompoundConditionalExpression)expression;
				compExpr.setLeftExpression(exprLeft);
				compExpr.setRightExpression(exprRight);
				compExpr.setIsNegated(isNegated);
				compExpr.setRelationType(relationType);
			} else {
				compExpr = newCompoundConditionalExpression(exprLeft, exprRight, relationType, isNegated);
				expression = compExpr;
			}

			// A compound with only one side must not carry a relation, so the relation type is
			// cleared even when it was just set.
			if ((exprLeft == null) || (exprRight == null)) {
				compExpr.setRelationType(null);
			}

			try {
				// Only this step can fail; a failure is logged and false is returned, while the
				// in-place changes above remain.
				filterItem.setExpression(expression);
				return true;
			} catch (MetadataException e) {
				log.error( e.getMessage(), e);
			}
		}
		return false;
	}

	/** Utility to create a compound expression. 
	 */
	public CompoundConditionalExpression newCompoundConditionalExpression(ExpressionInterface exprLeft, ExpressionInterface exprRight, ConditionalRelationType relationType, boolean isNegated ) {
		// The relation type is set only when both sides exist, in line with the one-sided rule in
		// updateCompoundConditionalFilter.
		CompoundConditionalExpression compoundExpression = new CompoundConditionalExpression();
		compoundExpression.setLeftExpression( exprLeft );
		compoundExpression.setRightExpression( exprRight );

		if ((exprLeft != null) && (exprRight != null)) {
			compoundExpression.setRelationType( relationType );
		}

		compoundExpression.setIsNegated( isNegated );

		return compoundExpression;
	}

	/***************************************************************************
	 *  Create a new simple conditional expression.
	 **************************************************************************/
	public ConditionalExpression newConditionalExpression(FilterLogicTestNodeInterface testNode) {
		// Builds the expression in three steps. It reads the left side's type, wraps each test
		// value as an expression of that type, and then chooses the expression class from the
		// condition object. A missing item or condition, or an unsupported condition object,
		// returns null.
		ConditionalExpression expression = null;


		FilterConditionInterface condition = testNode.getCondition();
		FilterItemInterface item = testNode.getFilterItem();
		testNode.getFilterItemQualifiers();
		List values = testNode.getTestValuesList();

		if (item == null) return null;
		if (condition == null) return null;

		Object itemObject = item.getItem();
		// we don't support nested expressions in the test node yet, so we create our own expressions from the list of values.
		// grab the type of the left hand side.
		int exprType = 0;
		// The left type comes from the item's expression type. A DataItem overrides it with its
		// type ignoring forced formatting, which can differ from its plain expression type.
		if ( itemObject instanceof ExpressionInterface )
			exprType = ((ExpressionInterface)itemObject).getExpressionType();

		if ( itemObject instanceof DataItem )  {
			DataItem di = (DataItem)itemObject;
			exprType = di.getExpressionTypeIgnoringFormattingForced();
		}

		Object conditionObject = condition.getCondition();	
		boolean conditionNegated = condition.isConditionObjectNegated();
		condition.getConditionArgumentCount();
		List valueObjects = new ArrayList();
		// Filter values contribute their unformatted value. A value that is not an expression
		// becomes a ConstantExpression of the left type, and a null value becomes a constant
		// holding a null value. For example, the value 10 with a numeric left side becomes a
		// constant "10" of that type.
		for ( int i=0; i<values.size(); i++) {
			Object value = values.get(i);
			if ( value instanceof FilterValueInterface ) {
				value = ((FilterValueInterface)value).getUnformattedValue();
			}
			// we'll use the expression from the test node if it is an expression.
			if ( !(value instanceof ExpressionInterface) ) {
				// if we find another type of object we'll wrap it in a constant expression
				ConstantExpression constant = new ConstantExpression();
				if ( value == null ) {
					constant.setValue(null);
				} else {
					constant.setValue(value.toString());
				}
				constant.setExpressionType( exprType );
				value = constant;
			}
			valueObjects.add(value);
		}

		if ( conditionObject instanceof ComparisonOperator ) {
			// With no values, the right side is an empty constant of the left type, so the
			// expression is still complete.
			ExpressionInterface rightExpr = newConstantExpression(exprType);
			if ( valueObjects != null && valueObjects.size() > 0 )
				rightExpr = (ExpressionInterface)valueObjects.get(0);
			SimpleConditionalExpression_Comparison compExpr = new SimpleConditionalExpression_Comparison();
			compExpr.setComparisonOperator((ComparisonOperator)conditionObject);
			compExpr.setIsNegated(conditionNegated);
			// The item must be an ExpressionInterface; other item objects fail at this cast.
			compExpr.setLeftExpression( (ExpressionInterface)itemObject );
			compExpr.setRightExpression( rightExpr );
			// When the forced-formatting-ignoring type differs from the plain expression type, the
			// formatting-forced setting is marked as overridden with the value false.
			if ( exprType != ((ExpressionInterface)itemObject).getExpressionType() ) {
				compExpr.setFormattingForcedOverridden(true);
				compExpr.setFormattingForcedOverrideValue(false);
			}
			expression = compExpr;
		} else if ( conditionObject == ((simpleConditionalInClass == null) ? (simpleConditionalInClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In")) : simpleConditionalInClass)  ) {
			SimpleConditionalExpression_In inExpr = new SimpleConditionalExpression_In();
			inExpr.setIsNegated(conditionNegated);
			inExpr.setWhatToCompare( (ExpressionInterface)itemObject );
			inExpr.setComparisonList( valueObjects );
			expression = inExpr;
		} else if ( conditionObject == ((simpleConditionalBetweenClass == null) ? (simpleConditionalBetweenClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between")) : simpleConditionalBetweenClass) ) {
			ExpressionInterface leftExpr = newConstantExpression(exprType);
			ExpressionInterface rightExpr = newConstantExpression(exprType);
			if ( valueObjects != null ) {
				if ( valueObjects.size() > 0 )
					leftExpr = (ExpressionInterface)valueObjects.get(0);
				if ( valueObjects.size() > 1 )
					rightExpr = (ExpressionInterface)valueObjects.get(1);
			}
			SimpleConditionalExpression_Between betweenExpr = new SimpleConditionalExpression_Between();
			betweenExpr.setIsNegated(conditionNegated);
			betweenExpr.setWhatToCompare( (ExpressionInterface)itemObject );
			betweenExpr.setLeftExpression( leftExpr );
			betweenExpr.setRightExpression( rightExpr );
			expression = betweenExpr;
		} else if ( conditionObject == ((simpleConditionalTestForNullClass == null) ? (simpleConditionalTestForNullClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull")) : simpleConditionalTestForNullClass) ) {
			SimpleConditionalExpression_TestForNull nullExpr = new SimpleConditionalExpression_TestForNull();
			nullExpr.setIsNegated(conditionNegated);
			nullExpr.setWhatToCompare( (ExpressionInterface)itemObject );
			expression = nullExpr;
		} else {
			// Conditions such as CODE_BLOCK, or a function name ID, have no simple expression form
			// here. The null result makes updateSimpleFilterFromTestNode return false.
			return null;
		}

		return expression;
	}

	/**
	 * A qualifier whose payload is the search value itself matches first. Otherwise only Measure
	 * qualifiers can match, because the comparison is against the measure's unique name and that
	 * name stays null for any other qualifier. The search value is compared as expression text, as
	 * an OlapItem unique name, or through its toString.
	 */
	public FilterQualifierInterface findMatchingFilterQualifier( FilterItemInterface filterItem, Object searchValue) {
		if (filterItem != null) {
			FilterQualifierListInterface filterQualifierList = filterItem.getQualifierList();
			if (filterQualifierList != null) {
				List values = filterQualifierList.getFilterQualifierList();
				for (int i = 0; i < values.size(); i++) {
					FilterQualifierInterface qualifier = (FilterQualifierInterface)values.get(i);
					// The search value is copied for each qualifier, so converting an expression
					// to text does not carry over to the next qualifier.
					Object testValue = searchValue;
					Object testObject = qualifier.getQualifier();
					if (testObject == testValue) {
						return qualifier;
					}
					if (testValue != null) {
						String measureName = null;
						if (testObject instanceof Measure) {
							try {
								measureName = ((Measure)testObject).getUniqueName();
							} catch (MetadataException me) {
							}
						}
						if ( testValue instanceof ExpressionInterface ) {
							ExpressionInterface expr = (ExpressionInterface)testValue;
							String exprText = getExpressionUtilText(expr);
							if (exprText != null) {
								testValue = exprText;
							}
						}
						if (testValue instanceof OlapItem) {
							OlapItem olapItem = (OlapItem)testValue;
							try {
								if (olapItem.getUniqueName().equals(measureName)) {
									return qualifier;
								}
							} catch (MetadataException me) {
							}
						}
						if (testValue.toString().equals(measureName)) {
							return qualifier;
						}
					}
				}
			}
		}
		return null;
	}

	/** Create a List of FilterQualifier objects using a List of native objects.
	 * The qualifiers of the filter item are searched to find the matching qualifier.  If one does not exist, a new FilterQualifier is built.
	 * 
	 * @param nativeList List of Object representing the native objects.  
	 * @param filterItem Business FilterItem -  the qualifiers are searched.
	 *
	 * @return List of FilterQualifierInterface objects.
	 */
	public List createFilterQualifierListFromNativeList(List nativeList, FilterItemInterface filterItem) {
		// Each native object is matched against the filter item's qualifiers or, failing that,
		// made into a new qualifier. Several results are combined into one qualifier that wraps
		// the list, and a single result is returned on its own. For example, three measures become
		// one combined qualifier. A null input gives an empty list.
		List qualifierList = new ArrayList(1);
		if (nativeList != null) {
			ArrayList tempQualifierList = new ArrayList(nativeList.size());
			for (Iterator i=nativeList.iterator(); i.hasNext();) {
				Object nativeObject = i.next();
				FilterQualifierInterface qualifier = findMatchingFilterQualifier(filterItem, nativeObject);
				if (qualifier == null) {
					qualifier = createFilterQualifierFromNative(nativeObject);
				}
				tempQualifierList.add(qualifier);
			}
			if (tempQualifierList.size() > 1) {
				FilterQualifierInterface qual = createFilterQualifierFromNative(tempQualifierList);
				qualifierList.add(qual);
			} else {
				qualifierList = tempQualifierList;
			}
		}
		return qualifierList;
	}

	/** Create a FilterQualifier using a native object.
	 * 
	 * @param nativeObject  Object representing the native qualifier.
	 *
	 * @return FilterQualifierInterface object.
	 */
	public FilterQualifierInterface createFilterQualifierFromNative(Object nativeObject) {
		// Qualifiers pass through. Expressions are labelled with their display text, properties
		// get a member-property label in the current locale, and lists become a combined
		// qualifier. Any other object is labelled with its toString.
		Object result = null;
		if (nativeObject instanceof FilterQualifierInterface) {
			result = (FilterQualifierInterface)nativeObject;
		} else if (nativeObject instanceof ExpressionInterface) {
			ExpressionInterface expr = (ExpressionInterface)nativeObject;
			String formattedValue = null;
			formattedValue = getExpressionUtilText(expr);
			result = new DefaultFilterQualifier(formattedValue, nativeObject);
		} else if (nativeObject instanceof PropertyInterface) {
			PropertyInterface property = (PropertyInterface)nativeObject;
			try {
				MemberPropertyQualifierData data = new MemberPropertyQualifierData(null, property);
				String label = data.createLabel(getLocale());
				result = new DefaultFilterQualifier(label, data);
			} catch (OLAPException e) {
				// A property whose label cannot be built gives a null qualifier, which callers add
				// to their lists as is.
				result = null;
			}
		} else if (nativeObject instanceof List) {
			List qList = (List)nativeObject;
			// The first list entry is the primary qualifier and the rest are joined with ", " as
			// the inner text. An empty list, or a first entry that is not a qualifier, gives null.
			if (qList.size() > 0) {
				Object first = qList.get(0);
				if (first instanceof FilterQualifierInterface) {
					FilterQualifierInterface primaryQualifier = (FilterQualifierInterface) first;
					StringBuffer innerText = new StringBuffer();
					for (Iterator i = qList.subList(1, qList.size()).iterator(); i.hasNext(); ) {
						FilterQualifierInterface qualifier = (FilterQualifierInterface) i.next();
						if (innerText.length() > 0) {
							innerText.append(", ");
						}
						innerText.append(qualifier.getQualifierLabel());
					}
					// The resource format receives the primary label and the joined text as its
					// two arguments; the lookup uses _locale, which may be null.
					String labelFormat = RB.getStringResource("BaseFilterObjectFactory.QualifierLabel.txt.fmt", _locale);
					String label = MessageFormat.format(labelFormat, primaryQualifier.getQualifierLabel(), innerText.toString());
					result = new DefaultFilterQualifier(label, qList);
				}
			}
		} else {
			result = new DefaultFilterQualifier(nativeObject.toString(), nativeObject);
		}
		return (FilterQualifierInterface)result;
	}

	/** Search for a possible values that have a unique identifier of searchValue.
	 * The unique identifier is search via the getData() method. Objects representing
	 * olap items are searched by unique name, otherwise it is compared with toString.
	 * 
	 * @param filterItem FilterItem to search for values.
	 * @param searchValue Object to search.
	 *
	 * @return First object that matches, else null is returned.
	 */
	public FilterValueInterface findMatchingFilterValue( FilterItemInterface filterItem, Object searchValue) throws DataRetrievalError {
		// Only the values returned by getFirstValues(0) on the actual values are searched, and
		// reaching them may start a deferred retrieval that throws DataRetrievalError. Matching
		// tries identity with the value's data, then an OlapItem's unique name against the
		// unformatted value, then toString against the unformatted and then the formatted value.
		if (filterItem != null) {
			FilterValuesInterface filterValueList = filterItem.getActualValues();
			if (filterValueList != null) {
				List values = filterValueList.getFirstValues(0);
				for (int i = 0; i < values.size(); i++) {
					FilterValueInterface testValue = (FilterValueInterface)values.get(i);
					if (testValue.getData() == searchValue) {
						return testValue;
					}
					if (searchValue != null) {
						if ( searchValue instanceof ExpressionInterface ) {
							ExpressionInterface expr = (ExpressionInterface)searchValue;
							String exprText = getExpressionUtilText(expr);
							if (exprText != null) {
								// This replaces the search value itself, so for the remaining
								// entries the expression is compared only as text.
								searchValue = exprText;
							}
						}
						if (searchValue instanceof OlapItem) {
							OlapItem olapItem = (OlapItem)searchValue;
							try {
								if (olapItem.getUniqueName().equals(testValue.getUnformattedValue())) {
									return testValue;
								}
							} catch (MetadataException me) {
							}
						}
						if (searchValue.toString().equals(testValue.getUnformattedValue()))
							return testValue;
						if (searchValue.toString().equals(testValue.getFormattedValue()))
							return testValue;
					}
				}
			}
		}
		return null;
	}

	/** Create a List of FilterValue objects using a List of native objects.
	 * The actual values are searched to find the matching value.  If one does not exist, a new FilterValue is built.
	 * 
	 * @param nativeList List of Object representing the native objects.  
	 * @param filterItem Business FilterItem -  the actual values are searched.
	 *
	 * @return List of FilterValueInterface objects.
	 */
	public List createFilterValueListFromNativeList(List nativeList, FilterItemInterface filterItem) {
		// A retrieval error is logged and treated as no match, so a value is still created.
		// Unmatched values are built with the filter item's type and no SAS format. A null input
		// list gives null rather than an empty list.
		List valueList = null;
		if (nativeList != null) {
			valueList = new ArrayList(nativeList.size());
			for (Iterator i=nativeList.iterator(); i.hasNext();) {
				Object nativeObject = i.next();

				FilterValueInterface value = null;
				try {
					value = findMatchingFilterValue(filterItem, nativeObject);
				} catch (DataRetrievalError e) {
					log.error(e.getMessage(), e);
				}
				if (value == null) {
					long type = (filterItem != null) ? getAdjustedFilterItemType(filterItem) : 0;
					value = createFilterValueFromNative(nativeObject, type, null);
				}
				valueList.add(value);
			}
		}

		return valueList;
	}

	/** Create a List of FilterValue objects representing an OLAP time based possible value.
	 * 
	 * @param filterItem Business FilterItem use to compute the possible values.  
	 *
	 * @return List of FilterValueInterface objects, or null.
	 */
	protected List createFilterValueList(FilterItemInterface filterItem) {
		// Only possible values made of exactly one OLAPTimeBasedFilterAdapterInterface produce a
		// result: a value of type 6 wrapping the adapter, whose formatted and unformatted text is
		// the adapter's hash code. Any other case gives null. The filter item's possible values
		// must not be null.
		List valueList = null;
		FilterValuesInterface filterValues = filterItem.getPossibleValues();

		List values = null;
		if (filterValues.hasMoreValues()) {
			values = filterValues.getFirstValues(0);
			if ((values != null) && (values.size() == 1)) {
				Object firstValue = values.get(0);
				if (firstValue instanceof OLAPTimeBasedFilterAdapterInterface) {
					OLAPTimeBasedFilterAdapterInterface adapter = (OLAPTimeBasedFilterAdapterInterface)firstValue;
					FilterValueInterface filterValue = new DefaultFilterValue(adapter, String.valueOf(adapter.hashCode()), 6, null, String.valueOf(adapter.hashCode()));
					valueList = ListFactory.newList();
					valueList.add(filterValue);
				}
			}
		}
		return valueList;
	}


	/** Create a FilterValue using a native object.
	 * 
	 * @param nativeObject  Object representing the native value.  
	 * @param testNode  The test node whose filter item supplies the type and format.
	 *
	 * @return FilterValueInterface object.
	 */
	public FilterValueInterface createFilterValueFromNative(Object nativeObject, FilterLogicTestNodeInterface testNode) {
		// Existing filter values pass through. For filter items of type 4, 5 or 6 the native
		// object is first converted by createExpressionFromNative, so that date and time text is
		// parsed before formatting. The SAS format comes from the filter item.
		if (nativeObject instanceof FilterValueInterface) {
			return (FilterValueInterface)nativeObject;
		}
		FilterValueInterface value = null;

		if (testNode != null)
		{
			FilterItemInterface filterItem = testNode.getFilterItem();
			if (filterItem != null) {
				long type = getAdjustedFilterItemType(filterItem);
				if ((type == 4) ||
					(type == 6) ||
					(type == 5)) {
					nativeObject = createExpressionFromNative(nativeObject, (int)type);
				}
				String sasFormatText = DateAndTimeUtil.getFilterItemSASFormatText(filterItem);

				value = createFilterValueFromNative(nativeObject, type, sasFormatText);
			}
		}

		// Also reached when the test node has no filter item.
		if (value == null) {
			// Without a filter item, build the value from the native object alone.
			value = createFilterValueFromNative(nativeObject);
		}

		return value;
	}

	/**
	 * Create a FilterValueInterface object using the specified native object.
	 * @param  nativeObject  Object representing the value and retrieved from the server.
	 * @param  testNode  The FilterLogicTestNodeInterface to consult.
	 * @return FilterValueInterface 
	 *  
	 */
	public FilterValueInterface newFilterValue( Object nativeObject, FilterLogicTestNodeInterface testNode ) {
		// Same result as createFilterValueFromNative(nativeObject, testNode).
		return createFilterValueFromNative( nativeObject, testNode );
	}

	/** Create a FilterValue using a native object.
	 * 
	 * @param nativeObject  Object representing the native value.  
	 *
	 * @return FilterValueInterface object.
	 */
	public FilterValueInterface createFilterValueFromNative(Object nativeObject) {
		// With no filter item, the SAS format is derived from the native object itself and the
		// item type is 0.
		String sasFormatText = DateAndTimeUtil.getFilterItemSASFormatText(nativeObject);
		return createFilterValueFromNative(nativeObject, 0, sasFormatText);
	}

	/** Create a FilterValue using a native object.
	 * 
	 * @param nativeObject Object representing the native value.  
	 * @param itemType Type of the FilterItem containing this value.
	 * @param sasFormatText SAS Format to use, may be null.
	 *
	 * @return FilterValueInterface object.
	 */
	public FilterValueInterface createFilterValueFromNative(Object nativeObject, long itemType, String sasFormatText) {
		// Formatting is enabled, so expressions are rendered with the locale and SAS format.
		return createFilterValueFromNative(nativeObject, itemType, sasFormatText, true);
	}

	/**
	 * Produces a filter value holding the native object, its display text, its data type, the
	 * native class and an unformatted value. Expressions choose among these rules by their kind,
	 * and any other object uses its toString. Existing filter values are returned unchanged.
	 */
	public FilterValueInterface createFilterValueFromNative(Object nativeObject, long itemType, String sasFormatText, boolean formatValue) {
		if (nativeObject instanceof FilterValueInterface) {
			return (FilterValueInterface)nativeObject;
		}

		// A raw Date becomes a TimeValueExpression for type 5, a TimestampValueExpression for type
		// 6 and a DateValueExpression otherwise, so it goes through the same formatting as
		// expressions.
		if ((nativeObject instanceof Date) && !(nativeObject instanceof ExpressionInterface)) {
			AbstractTimeValueExpression atve = null;
			if (itemType == 5) {
				atve = new com.ralnoro.iquery.metadata.expr.TimeValueExpression((Date)nativeObject);
			} else if (itemType == 6) {
				atve = new com.ralnoro.iquery.metadata.expr.TimestampValueExpression((Date)nativeObject);
			} else {
				atve = new com.ralnoro.iquery.metadata.expr.DateValueExpression((Date)nativeObject);
			}
			nativeObject = atve;
		}

		String formattedValue = null;
		Object unformattedValue = null;
		// Starts as the item type, but an expression replaces it with its own type, or with 0 if
		// reading the type throws.
		int dataType = (int)itemType;
		Object nativeClass = null;
		String msgFormat = null;

		Locale locale = getLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		if (nativeObject instanceof ExpressionInterface) {
			ExpressionInterface expr = (ExpressionInterface)nativeObject;
			try {
				dataType = expr.getExpressionType();
			} catch (Exception e) {
				dataType = 0;
			}
			// Capture prompted filter value
			if (expr instanceof FunctionCall) {
				FunctionCall fCall = (FunctionCall)expr;
				List args = fCall.getArguments();
				if (args.size() == 1) {
					if (args.get(0) instanceof FunctionCall) {
						FunctionCall fc = (FunctionCall)args.get(0);
						args = fc.getArguments();
					}
					if ((args != null) && (args.get(0) instanceof Prompt)) {
						expr = (Prompt)args.get(0);
					}
				}
			}

			// Time value expressions are always fully formatted, even when formatValue is false.
			if (formatValue || (expr instanceof com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression)) {
				// The shared util's format locale is swapped for this formatting and restored in
				// the finally block, so the change stays under its lock.
				synchronized (_stringExpressionUtil) {
					if (expr instanceof FunctionCall) {
						formattedValue = formatFunctionCall((FunctionCall)expr);
					} else {
						Locale saveLocale = _stringExpressionUtil.getFormatLocale();
						_stringExpressionUtil.setFormatLocale(locale);
						if (sasFormatText == null) {
							// Without a SAS format, the default format for the data type is used.
							sasFormatText = StringExpressionUtil.getDefaultSASFormatText(dataType);
						}

						try {
							if (expr instanceof ResourceAwareStringExpression) {
								formattedValue = _stringExpressionUtil.getText(expr, ResourceScope.BUSINESS_SCOPE, null);
							} else {
								formattedValue = _stringExpressionUtil.getReadableText(expr, sasFormatText);
							}
						} catch (MetadataException e) {
							// A formatting failure falls back to the expression's toString.
							formattedValue = expr.toString();
						} finally {
							_stringExpressionUtil.setFormatLocale(saveLocale);
						}
					}
				}
				
			} else {
				// The unformatted path uses formatFunctionCall for calls, toString for type-3
				// constants and a fixed SAS format text for every other expression.
				try {
					if (expr instanceof FunctionCall) {
						formattedValue = formatFunctionCall((FunctionCall)expr);
					} else if ((expr instanceof ConstantExpression) && (((ConstantExpression)expr).getExpressionType() == 3)) {
						formattedValue = expr.toString();
					} else {
						formattedValue = _stringExpressionUtil.getReadableText(expr,"$80.");
					}
				} catch (MetadataException e) {
					formattedValue = expr.toString();
				}
			}
			// The class recorded is that of the original native object, which differs from expr
			// when a prompt was pulled out of a function call.
			nativeClass = nativeObject.getClass();
			// Type-3 constants keep their leading and trailing spaces; all other display text is
			// trimmed.
			if ((formattedValue != null) && ((!(expr instanceof ConstantExpression)) || (((ConstantExpression)expr).getExpressionType() != 3))) {
				formattedValue = formattedValue.trim();
			}
			if (expr instanceof com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression) {
				// The unformattedValue meaning for time expression is:
				// The explicit double value, if supplied.
				// Otherwise the expression value.
				com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression abstractTimeValue = (com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression)expr;
				// The explicit double wins over the Date value when both exist.
				if (abstractTimeValue.getExplicitDoubleValue() != null) {
					unformattedValue = abstractTimeValue.getExplicitDoubleValue();
				} else {
					unformattedValue = abstractTimeValue.getValue();
				}
			} else if (expr instanceof AbstractRelativeTimeValueExpression) {
				// The relative time data is the unformatted value, and is formatted for display.
				RelativeTimeFilterData relativeTimeData = IQRelativeTimeFilterUtil.generateDataFromExpression(expr);
				unformattedValue = relativeTimeData;
				if (relativeTimeData != null) {
					List expList = new ArrayList(1);
					expList.add(expr);
					Format formatter = IQRelativeTimeFilterUtil.getRelativeTimeFilterValueFormatter(expList, locale);
					formattedValue = formatter.format(unformattedValue);
				}
			} else if (expr instanceof ConstantExpression) {
				// A constant's raw value is the unformatted value, not its display text.
				unformattedValue = ((ConstantExpression)expr).getValue();
			} else if ((formattedValue != null) && (expr instanceof Prompt)) {
				// A system identity prompt becomes a SystemVariable native object whose example is
				// looked up through the repository when the model is an InformationMap backed by
				// an OMI repository. Lookup failures are ignored and leave the example empty. In
				// this branch the unformatted value stays null.
				if (IQUeryUtil.isSystemIdentityPrompt((Prompt)expr)) {
					PromptDefinitionInterface promptDefinition = ((Prompt)expr).getPromptDefinition();
					SystemVariableInterface sv = new SystemVariable(1, promptDefinition.getPromptLabel(getLocale()), promptDefinition.getPromptDescription(getLocale()), expr);
					String example = "";
					BusinessModel model = _businessModel;
					if (model instanceof InformationMap) {
						InformationMap map = (InformationMap)model;
						try {
							RepositoryInterface repos = map.getRepository();
							if (repos instanceof OMIRepositoryInterface) {
								SessionContextInterface sessionContext = map.getSession();
								LoggerFactoryInterface factory = new ServicesLogFactory(sessionContext);
								example = IQUeryUtil.getIdentityDrivenPropertyValue((OMIRepositoryInterface)repos, factory, promptDefinition.getPromptLabel(getLocale()));
							}
						} catch(ServiceException ex) {
						} catch (RemoteException ex) {
						} catch (MetadataException ex) {
						}
					}
					if(example != null && example.length() > 0 ){
						sv.setExample(example);
					}
					nativeObject = sv;
				} else {
					// Other prompts keep the prompt expression as the unformatted value, so it can
					// be written back unchanged.
					unformattedValue = expr;
				}
			} else {
				// Any other expression uses relative-time data when it can be derived. Failing
				// that it uses its display text, except for prompts and function calls, which keep
				// the expression itself so they can be rebuilt.
				RelativeTimeFilterData relativeTimeData = IQRelativeTimeFilterUtil.generateDataFromExpression(expr);	
				// Relative time expressions keep their data as the unformatted value
				if (relativeTimeData != null){
					unformattedValue = relativeTimeData;
					List expList = new ArrayList(1);
					expList.add(expr);
					Format formatter = IQRelativeTimeFilterUtil.getRelativeTimeFilterValueFormatter(expList, locale);
					formattedValue = formatter.format(unformattedValue);
				} else if ((formattedValue != null) && (!(expr instanceof Prompt)) && (!(expr instanceof FunctionCall))) {
					unformattedValue = formattedValue;
				} else {
					unformattedValue = expr;
				}
			}
		} else if (nativeObject != null) {
			// Relative time data stays the unformatted value; it becomes its expression when the
			// filter is written.
			formattedValue = nativeObject.toString();
			// For example, the Integer 42 gives formatted "42", unformatted "42", the given item
			// type and a null native class.
			unformattedValue = (nativeObject instanceof RelativeTimeFilterData) ? nativeObject : formattedValue;
		}

		// No message format is computed in this method, so msgFormat is passed as null.
		FilterValueInterface newValue = new DefaultFilterValue(nativeObject, formattedValue, dataType, nativeClass, unformattedValue, msgFormat);

		return newValue;
	}

	/**
	 * STRIP or UPCASE applied to a constant yields the constant's toString text, trimmed for STRIP
	 * and with no case change for UPCASE. STRIP(UPCASE(x)) is unwrapped to x first. On a
	 * formatting expression the call yields the data item's label. Every other call uses the
	 * readable text, and a failure falls back to toString.
	 */
	public static String formatFunctionCall(FunctionCall expr) {
		if (expr == null) return null;

		String formattedValue = null;

		try {
			FunctionNameID id = expr.getFunction().getFunctionNameID();
			if ((id == FunctionNameID.STRIP) || (id == FunctionNameID.UPCASE)) {
				Object funcArg = expr.getArguments().get(0);
				if ((funcArg instanceof FunctionCall) && (((FunctionCall)funcArg).getFunction().getFunctionNameID() == FunctionNameID.UPCASE)) {
					funcArg = ((FunctionCall)funcArg).getArguments().get(0);
				}
				if (funcArg instanceof ConstantExpression) {
					formattedValue = funcArg.toString();
					if (id == FunctionNameID.STRIP) {
						formattedValue = formattedValue.trim();
					}
				} else if (funcArg instanceof DataItemFormattingExpression) {
					DataItem dataItem = ((DataItemFormattingExpression)funcArg).getDataItem();
					formattedValue = dataItem.getLabel();
				} else {
					formattedValue = _stringExpressionUtil.getReadableText(expr);
				}
			} else {
				formattedValue = _stringExpressionUtil.getReadableText(expr);
			}
		} catch (MetadataException e) {
			formattedValue = expr.toString();
		}

		return formattedValue;
	}

	/***************************************************************************
	 *  Interpret the DataItem, FilterItem, and the FilterObject to
	 *  create a new FilterTestNode.
	 **************************************************************************/
	public FilterLogicTestNodeInterface newTestNode(DataItem dataItem, StepInterface filterObject, FilterItemListInterface filterItemList) {
		// The business query argument is passed as null.
		return newTestNode(null, dataItem, filterObject, filterItemList);
	}

	/***************************************************************************
	 *  Interpret the DataItem, FilterItem, and the FilterObject to
	 *  create a new FilterTestNode. The BusinessQuery is not used.
	 **************************************************************************/
	public FilterLogicTestNodeInterface newTestNode(BusinessQuery bq, DataItem dataItem, StepInterface filterObject, FilterItemListInterface filterItemList) {
		// Finds the filter item for the data item and derives the condition object, qualifiers and
		// values from the step's type. It then matches the condition with the negation flag, which
		// only member filters set. A missing filter item, qualifier or condition gives null. Name
		// and description are never set here, so the label branches below are not taken.
		String name = null;
		String desc = null;
		Object conditionObject = null;
		boolean isNegated=false;
		List values = null;
		List filterLogicQualifiers = null;
		FilterItemInterface filterItem = findMatchingFilterItem(filterItemList, dataItem);
		if (filterItem == null) return null;

		if (filterObject instanceof DataItemMemberFilter) {
			DataItemMemberFilter filter = (DataItemMemberFilter)filterObject;
			// Member filters always map to an equality condition, with negation taken from the
			// filter.
			conditionObject = ComparisonOperator.COMPARE_EQ;
			values = createValueItemListFromMemberNameList(filter.getMemberNames(), filterItem);
			isNegated = filter.isNegated();

		} else if (filterObject instanceof DataItemDataBasedFilter) {
			DataItemDataBasedFilter filter = (DataItemDataBasedFilter)filterObject;
			conditionObject = filter.getOperator();

			List nativeQualifierList = filter.getLeftExpression();
			List qualifierList = null;
			qualifierList = createFilterQualifierListFromNativeList(nativeQualifierList, filterItem);

			// The qualifier list from createFilterQualifierListFromNativeList holds at most one
			// entry, so in practice this takes the else branch.
			if ((qualifierList != null) && (qualifierList.size() > 1)) {
				filterLogicQualifiers = Collections.singletonList(createFilterQualifierFromNative(qualifierList));
			} else {
				filterLogicQualifiers = qualifierList;
			}

			List nativeValueList = filter.getRightExpression();
			values = createFilterValueListFromNativeList(nativeValueList, filterItem);
		
		} else if (filterObject instanceof DataItemMemberPropertiesFilter) {
			DataItemMemberPropertiesFilter filter = (DataItemMemberPropertiesFilter)filterObject;
			conditionObject = filter.getOperator();

			String propName = filter.getMemberPropertyName();
			FilterQualifierInterface qualifier = getQualifierFromPropertyName(filterItem.getQualifierList(), propName);
			// A property name with no matching qualifier makes the whole node null.
			if (qualifier == null) return null;
			filterLogicQualifiers = Collections.singletonList(qualifier);

			List nativeValueList = filter.getRightExpression();
			values = createFilterValueListFromNativeList(nativeValueList, filterItem);

        } else if (filterObject instanceof DataItemTimeFilter) {
            DataItemTimeFilter filter = (DataItemTimeFilter)filterObject;
            // Time filters are matched by the relative-time panel condition found in the item's
            // own list, with values from createFilterValueList.
            conditionObject = getRelativeTimeFilterConditionObject(filterItem);

			values = createFilterValueList(filterItem);

        } else if (filterObject instanceof DataItemTimeRangeFilter) {
            DataItemTimeRangeFilter filter = (DataItemTimeRangeFilter)filterObject;
            conditionObject = getRelativeTimeFilterConditionObject(filterItem);

			values = createFilterValueList(filterItem);
        }

        // Steps of any other type, such as CompoundStep, leave the condition object null, and the
        // search then looks for a listed condition whose object is null.
        FilterConditionInterface filterLogicCondition = findMatchingConditionObject(filterItem, conditionObject, isNegated, filterLogicQualifiers);
        if (filterLogicCondition == null) return null;

        DefaultFilterLogicTestNode testNode = new DefaultFilterLogicTestNode(filterItem, filterLogicQualifiers, filterLogicCondition, values);
		if (name != null) {
			testNode.setFilterLabel(name);
		}
		if (desc != null) {
			testNode.setFilterDescription(desc);
		}
		return testNode;
	}

    /**
     * The relative-time condition is found by comparing class names, so the panel class does not
     * have to be loadable here. The first Class condition with that name is returned, and null
     * when none exists.
     */
    private Object getRelativeTimeFilterConditionObject(FilterItemInterface filterItem) {
		Object relativeTimeFilterCondition = null;
		List conditions = filterItem.getConditionList().getConditionList();
		Iterator iter = conditions.iterator();
        Object condition = null;
        FilterConditionInterface fci = null;
        Object curCondition = null;
        while (iter.hasNext()) {
            condition = iter.next();
            if (condition instanceof FilterConditionInterface) {
                fci = (FilterConditionInterface) condition;
                curCondition = fci.getCondition();
                if  (curCondition instanceof Class
                    && "com.ralnoro.swing.visuals.dataselectors.filters.OLAPRelativeTimeFilterPanel".equals(((Class) curCondition).getName())) {
                	relativeTimeFilterCondition = curCondition;
                	break;
                }
            }
        }

    	return relativeTimeFilterCondition;
    }

	/**
	 * Returns the first member-property qualifier whose property name equals propName. A qualifier
	 * whose name cannot be read is skipped. A null list or name gives null.
	 */
	private FilterQualifierInterface getQualifierFromPropertyName(FilterQualifierListInterface qualifierList, String propName)
	{
		FilterQualifierInterface qualifier = null;

		if ((qualifierList != null) && (propName != null))
		{
			List qualifiers = qualifierList.getFilterQualifierList();
			if (qualifiers != null)
			{
				for (Iterator i = qualifiers.iterator(); i.hasNext(); )
				{
					FilterQualifierInterface q = (FilterQualifierInterface)i.next();
					if ((q != null) && (q.getQualifier() instanceof MemberPropertyQualifierData))
					{
						MemberPropertyQualifierData data = (MemberPropertyQualifierData)q.getQualifier();
						if ((data != null) && (data.getProperty() != null))
						{
							try
							{
								String testName = data.getProperty().getName();
								if (propName.equals(testName))
								{
									qualifier = q;
									break;
								}
							}
							catch (OLAPException e)
							{
								// Just drop it
							}
						}
					}
				}
			}
		}

		return qualifier;
	}

	/***************************************************************************
	 *  Create a new FilterTestNode from the filter step of the DataItem.
	 **************************************************************************/
	public FilterLogicTestNodeInterface newTestNode(DataItem dataItem, FilterItemListInterface filterItemList) {
		// A data item with no interpretable filter step passes a null step on, and newTestNode
		// then uses a null condition object for it.
		FilterLogicTestNodeInterface testNode = null;
		if (dataItem != null) {
			StepInterface filterStep = getFilterStep(dataItem); 
			testNode = newTestNode(dataItem, filterStep, filterItemList);
		}
		return testNode;
	}
	/***************************************************************************
	 *  Search backwards through the data item's steps for the last CompoundStep,
	 *  DataItemMemberFilter, DataItemDataBasedFilter, DataItemMemberPropertiesFilter,
	 *  DataItemTimeFilter or DataItemTimeRangeFilter step. DataItemRankFilter steps are
	 *  skipped; any other step stops the search.
	 **************************************************************************/
	public StepInterface getFilterStep(DataItem dataItem) {
		// For example, steps [MemberFilter, RankFilter, RankFilter] give the MemberFilter after
		// skipping two rank filters from the end, while [MemberFilter, OtherStep] gives null. A
		// null or empty step list also gives null.
		StepInterface step = null;
		int index = -1;
		if (dataItem != null) {
			List stepList = dataItem.getSteps();
			if (stepList != null) {
				index = stepList.size()-1;
				while (index >= 0) {
					StepInterface aStep = (StepInterface)stepList.get(index);
					if (aStep instanceof CompoundStep ||  
						aStep instanceof DataItemMemberFilter || 
						aStep instanceof DataItemDataBasedFilter || 
						aStep instanceof DataItemMemberPropertiesFilter || 
						aStep instanceof DataItemTimeFilter ||  
						aStep instanceof DataItemTimeRangeFilter ) {
						step = aStep;
						break;
					} else if (!(aStep instanceof DataItemRankFilter)) {
						// Ignore the DataItemRankFilter, but anything 
						// else means it needs interpretation. Quit looking.
						step = null;
						break;
					}
					index--;
				}
			}
		}
		return step;
	}

	/**
	 * Compound filters give null. Otherwise the relative-time utility gets the first chance, and
	 * then the expression's runtime type selects a builder. Unsupported expressions give null, and
	 * name and description stay null throughout.
	 */
	public FilterLogicTestNodeInterface newTestNode(FilterItem filter, FilterItemListInterface filterItemList) {
		FilterLogicTestNodeInterface testNode = null;
		String name = null;
		String desc = null;

		if (!(filter instanceof CompoundFilter)) {
			ExpressionInterface expression = filter.getExpression();

			// Check for things that may be other than simple conditionals
			testNode = IQRelativeTimeFilterUtil.newTestNode(expression, this, filterItemList, _locale);
			
			if ( testNode == null) {
				if (expression instanceof SimpleConditionalExpression_Comparison) {
					testNode = newTestNode(name, desc, (SimpleConditionalExpression_Comparison)expression, filterItemList);
				} else if (expression instanceof SimpleConditionalExpression_In ){
					testNode = newTestNode(name, desc, (SimpleConditionalExpression_In)expression, filterItemList);
				} else if (expression instanceof SimpleConditionalExpression_Between ){
					testNode = newTestNode(name, desc, (SimpleConditionalExpression_Between)expression, filterItemList);
				} else if (expression instanceof SimpleConditionalExpression_TestForNull) {
					testNode = newTestNode(name, desc, (SimpleConditionalExpression_TestForNull)expression, filterItemList);
				} else if (expression instanceof SimpleConditionalExpression_Contains) {
					testNode = newTestNode(name, desc, (SimpleConditionalExpression_Contains)expression, filterItemList);
				} else if (expression instanceof SimpleConditionalExpression_Like) {
					testNode = newTestNode(name, desc, (SimpleConditionalExpression_Like)expression, filterItemList);
				} else if (expression instanceof ResourceAwareStringExpression) {
					// A resource-aware string expression becomes a non-negated code-block node
					// without values, keyed by the editor interface class used by CODE_BLOCK.
					testNode = newTestNode(name, desc, expression, (filterItemEditorInterfaceClass == null) ? (filterItemEditorInterfaceClass = loadClass("com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface")) : filterItemEditorInterfaceClass, false, null, filterItemList);
				} else if (expression instanceof FunctionCall) {
					testNode = newTestNode(name, desc, (FunctionCall)expression, filterItemList);
				} else if (expression instanceof MemberFilterExpression) {
					testNode = newTestNode(name, desc, (MemberFilterExpression)expression, filterItemList);
				} else if (expression instanceof DataBasedFilterExpression) {
					testNode = newTestNode(name, desc, (DataBasedFilterExpression)expression, filterItemList);
				} else if (expression instanceof TimeFilterExpression) {
					// The time and time-range builders return null, so these expressions produce a
					// node only when IQRelativeTimeFilterUtil.newTestNode already returned one.
					testNode = newTestNode(name, desc, (TimeFilterExpression)expression, filterItemList);
				} else if (expression instanceof TimeRangeFilterExpression) {
					testNode = newTestNode(name, desc, (TimeRangeFilterExpression)expression, filterItemList);
				} 
			}
		}
		return testNode;
	}
	
	/**
	 * A single Prompt member name is kept as the only value so it can be shown as a prompt. Other
	 * member names are looked up in the cube as value items. The condition is equality, with
	 * negation taken from the expression.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, MemberFilterExpression filterExpression, FilterItemListInterface filterItemList) {
		Object item = filterExpression.getWhatToCompare();
		FilterItemInterface filterItem = findMatchingFilterItem(filterItemList, item);
		Object conditionObject = ComparisonOperator.COMPARE_EQ;
		boolean isNegated=filterExpression.isNegated();  
		List values;
		List memNames = filterExpression.getMemberNames();
		if ((memNames != null) && (memNames.size()==1) && (memNames.get(0) instanceof Prompt)) {
			values = new ArrayList(1);
			values.add(memNames.get(0));
		} else {
			values = createValueItemListFromMemberNameList(memNames, filterItem);
		}

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
    }

	/**
	 * Both the values and the qualifiers are converted against the filter item matched for the
	 * item being filtered.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, DataBasedFilterExpression filterExpr, FilterItemListInterface filterItemList) {
		Object item = filterExpr.getWhatToFilter();
		FilterItemInterface filterItem = findMatchingFilterItem(filterItemList, item);
		Object conditionObject = filterExpr.getComparisonOperator();
		boolean isNegated=filterExpr.isNegated();  
		List values = createFilterValueListFromNativeList(filterExpr.getRightExpression(), filterItem);
		List qualifiers = createFilterQualifierListFromNativeList(filterExpr.getLeftExpression(), filterItem);

        return newTestNode(name, desc, item, qualifiers, conditionObject, isNegated, values, filterItemList);
    }

	/**
	 * Always null; only the relative-time utility builds nodes for time filter expressions.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression filterExpression, FilterItemListInterface filterItemList) {
		return null;
    }

	/**
	 * Always null, for the same reason as the time filter builder.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, TimeRangeFilterExpression filterExpression, FilterItemListInterface filterItemList) {
		return null;
    }

	/**
	 * The first argument is the item, the function's name ID is the condition object and the
	 * remaining arguments are the values, taken as a subList view. A null call gives a null item,
	 * and then no filter item matches.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, FunctionCall fCall, FilterItemListInterface filterItemList) {
		Object item = null;
		Object conditionObject = null;
		boolean isNegated=false; 
		List values = new ArrayList();
		List qualifiers = null;

		if (fCall != null) {
			List args = fCall.getArguments();
			item = args.get(0);	
			conditionObject = fCall.getFunction().getFunctionNameID();
			if (args.size() > 1) {
				values = args.subList(1, args.size());
			}
		}

		return newTestNode(name, desc, item, qualifiers, conditionObject, isNegated, values, filterItemList);
    }

	/**
	 * The item can be on either side. The operator is kept as written, so for 5 < X with X a
	 * DataItem the item is X, the value is 5 and the operator is still less-than.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_Comparison compExpr, FilterItemListInterface filterItemList) {
		Object item = null;
		Object conditionObject = compExpr.getComparisonOperator();
		boolean isNegated= compExpr.isNegated();
		List values = new ArrayList();
		Object valueExpr = null;

		ExpressionInterface leftExpr = compExpr.getLeftExpression();
		ExpressionInterface rightExpr = compExpr.getRightExpression();

		if (leftExpr instanceof FunctionCall) {
			FunctionCall fCall = (FunctionCall)leftExpr;
			try {
				// STRIP around a formatting expression is looked through, so a trimmed comparison
				// maps back to the underlying data item.
				if (fCall.getFunction().getFunctionNameID() == FunctionNameID.STRIP) {
					Object arg0 = fCall.getArguments().get(0);
					if (arg0 instanceof DataItemFormattingExpression) {
						leftExpr = (DataItemFormattingExpression)arg0;
					}
				}
			} catch (Exception e) { }
		}

		// The left side is checked first, in this order: formatting expression, DataItem,
		// resource-aware string. A comparison with no recognizable item side gives null.
		if (leftExpr instanceof DataItemFormattingExpression) {
			item = ((DataItemFormattingExpression)leftExpr).getDataItem();
			valueExpr = rightExpr;
		} else if (leftExpr instanceof DataItem) {
			item = leftExpr;
			valueExpr = rightExpr;
		} else if (rightExpr instanceof DataItem) {
			item = rightExpr;
			valueExpr = leftExpr;
		} else if (leftExpr instanceof ResourceAwareStringExpression) {
			item = leftExpr;
			valueExpr = rightExpr;
		} else if (rightExpr instanceof ResourceAwareStringExpression) {
			item = rightExpr;
			valueExpr = leftExpr;
		} else {
			return null;
		}
		values.add(valueExpr);

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
	}

	/**
	 * The comparison list is used directly as the value list, in its original order.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_In inExpr, FilterItemListInterface filterItemList) {
		Object item = inExpr.getWhatToCompare();
		Object conditionObject = (simpleConditionalInClass == null) ? (simpleConditionalInClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In")) : simpleConditionalInClass;
		boolean isNegated= inExpr.isNegated();
		List values = inExpr.getComparisonList();

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
	}

	/**
	 * The two bounds become exactly two values, lower first.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_Between betweenExpr, FilterItemListInterface filterItemList) {
		Object item = betweenExpr.getWhatToCompare();
		Object conditionObject = (simpleConditionalBetweenClass == null) ? (simpleConditionalBetweenClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between")) : simpleConditionalBetweenClass;
		boolean isNegated= betweenExpr.isNegated();
		List values = new ArrayList();
		values.add(betweenExpr.getLeftExpression());
		values.add(betweenExpr.getRightExpression());

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
	}

	/**
	 * None of the condition lists built in this class contains the Contains class, so a match
	 * needs a filter item list, or a getAlternateConditions entry, that does.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_Contains containsExpr, FilterItemListInterface filterItemList) {
		Object item = containsExpr.getWhatToCompare();
		Object conditionObject = (simpleConditionalContainsClass == null) ? (simpleConditionalContainsClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains")) : simpleConditionalContainsClass;
		boolean isNegated= containsExpr.isNegated();
		List values = new ArrayList();
		values.add(containsExpr.getWhatToContain());

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
	}

	/**
	 * As with Contains, a match for Like needs a condition list or alternate condition that holds
	 * the Like class.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_Like likeExpr, FilterItemListInterface filterItemList) {
		Object item = likeExpr.getWhatToCompare();
		Object conditionObject = (simpleConditionalLikeClass == null) ? (simpleConditionalLikeClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like")) : simpleConditionalLikeClass;
		boolean isNegated= likeExpr.isNegated();
		List values = new ArrayList();
		values.add(likeExpr.getPatternExpression());

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
	}

	/**
	 * Passes null values, so the resulting node carries a null value list.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, SimpleConditionalExpression_TestForNull nullExpr, FilterItemListInterface filterItemList) {
		Object item = nullExpr.getWhatToCompare();
		Object conditionObject =  (simpleConditionalTestForNullClass == null) ? (simpleConditionalTestForNullClass = loadClass("com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull")) : simpleConditionalTestForNullClass;
		boolean isNegated= nullExpr.isNegated();
		List values = null;

		return newTestNode(name, desc, item, conditionObject, isNegated, values, filterItemList);
	}

	/**
	 * Same as the full builder with no qualifiers.
	 */
	public FilterLogicTestNodeInterface newTestNode(String name, String desc, Object item, Object conditionObject, boolean isNegated, List values, FilterItemListInterface filterItemList) {
		return newTestNode(name, desc, item, null, conditionObject, isNegated, values, filterItemList);
	}

    /**
     * Every value is converted with the filter item's adjusted type and SAS format, so values read
     * from expressions display like values chosen in the editor. A null value list stays null. A
     * missing filter item or condition gives null.
     */
    public FilterLogicTestNodeInterface newTestNode(String name, String desc, Object item, List qualifiers, Object conditionObject, boolean isNegated, List values, FilterItemListInterface filterItemList) {
		FilterItemInterface filterLogicItem = findMatchingFilterItem(filterItemList, item);
		if (filterLogicItem == null) return null;

		// List of FilterQualifierInterface of the filterLogicQualifiers
		List filterLogicQualifiers = qualifiers;
		FilterConditionInterface filterLogicCondition = findMatchingConditionObject(filterLogicItem, conditionObject, isNegated, qualifiers);
		if (filterLogicCondition == null) return null;

		String sasFormatText = DateAndTimeUtil.getFilterItemSASFormatText(filterLogicItem);
		long itemType = getAdjustedFilterItemType(filterLogicItem);

		List valuesList = null;
		if (values != null) {
			valuesList = new ArrayList(values.size());
			for (Iterator i = values.iterator(); i.hasNext(); ) {
				Object v = i.next();
				valuesList.add(createFilterValueFromNative(v, itemType, sasFormatText));
			}
			values = null;   // We have used them
		}

        DefaultFilterLogicTestNode testNode = new DefaultFilterLogicTestNode(filterLogicItem, filterLogicQualifiers, filterLogicCondition, valuesList);
		if (name != null) {
			testNode.setFilterLabel(name);
		}
		if (desc != null) {
			testNode.setFilterDescription(desc);
		}

		return testNode;
	}

	/**
	 * Built once per factory and shared by every qualified item. It has type 2 and the measure
	 * conditions, so getItemType returns 2 for qualified measure filters.
	 */
	private FilterItemInterface getQualifierItemTemplate()
	{
		if (templateQualifierItem == null)
		{
			templateQualifierItem = new DefaultFilterItem("<Qualifying Measure Template>",
											 getOLAPMeasureConditionList(),
											 true,
											 (List)null,
											 (List)null);
			((DefaultFilterItem)templateQualifierItem).setItemType(2);
		}
		
		return templateQualifierItem; 
	}

	/** Retrieve the qualifiers from all the items in <code>items</code>. */
	public FilterQualifierListInterface getQualifiers( List items ) {
		List listOfItems = new ArrayList();
		if (items == null) return null;

		for (Iterator iter = items.iterator(); iter.hasNext();) {
			DataItem dataItem = (DataItem) iter.next();
			if (dataItem != null) {
			    DefaultFilterQualifier qualifier = null;

				String itemName = dataItem.getLabel();

				ExpressionInterface expression = dataItem.getExpression();
	
				if (expression instanceof Measure) {
					qualifier = new DefaultFilterQualifier((itemName+" <Measure Qualifier>"), dataItem);
				}

				if ( qualifier != null )
					listOfItems.add(qualifier);
			}
		}

		if (listOfItems.size() == 0) return null;

		FilterQualifierListInterface result = new DefaultFilterQualifierList(listOfItems);
		return result;
	}

	/** Construct a DeferredRetrievalList to hold the possible values.
	 * 
	 * @param dataItem DataItem for which to retrieve values.
	 *
	 * @return List A DeferredRetrievalList for OLAP models, an empty list otherwise, or null if there is no data service.
	 */
	public List getDataServiceValues(DataItem dataItem) {
		// OLAP models get a list that queries on first access, while relational models get the
		// shared immutable empty list. The data item must not be null, since its label is read
		// even when there is no service.
		if (_dataService == null) {
			log.debug("_DEBUG_: No data service to get values of " + dataItem.getLabel());
			return null;
		}

		List filterItemValues = null;
		if (isOLAP()) {
			filterItemValues = new DeferredRetrievalList(_dataService, dataItem);
		} else {
			filterItemValues = Collections.EMPTY_LIST;
		}

		return filterItemValues;
	}

	/** Construct a FilterValue to hold the data service value.
	 * 
	 * @param value PossibleFilterValue object, typically from the data service.
	 *
	 * @return FilterValueInterface.
	 */
	public FilterValueInterface newFilterDataValue( PossibleFilterValue value ) {
		// The formatted text is trimmed. The data type comes from the expression type, or from the
		// JDBC type when the data is not an expression. Time value expressions give their explicit
		// double as the unformatted value, which may be null, and other data gives its toString. A
		// null value gives empty text, null data and type -1.
		String formattedValue = "";
		Object unformattedValue = null;
		Object data = null;
		int dataType = -1;
		if (value != null) {
			try {
				formattedValue = value.getFormatted();
				if (formattedValue != null) {
					formattedValue = formattedValue.trim();
				}
			} catch (DataServicesException e) {
				// A formatting failure is logged, and the value keeps the empty text it started
				// with.
				log.error( e.getMessage(), e);
			}
			try {
				data = value.getUnformatted();
			} catch (DataServicesException e) {
				log.error( e.getMessage(), e);
			}
			if ( data instanceof ExpressionInterface ) 	{
				dataType = ((ExpressionInterface)data).getExpressionType();
			} else {
				dataType = value.getJDBCType();
			}
		}

		Object format = null;

		if ( data != null ){
			format = data.getClass();

			if ( data instanceof AbstractTimeValueExpression ) {
				unformattedValue = ((AbstractTimeValueExpression)data).getExplicitDoubleValue();
			} else {
				unformattedValue = data.toString();
			}
		}

		FilterValueInterface result = new DefaultFilterValue(data, formattedValue, dataType, format, unformattedValue);

		return result;
	}

	/**
	 * Non-expression data takes its type from the data item. Types 2 and 3 are wrapped as
	 * constants of that type, and for any other type only the text "." is wrapped. The data item
	 * must not be null when the data is not an expression.
	 */
	public FilterValueInterface newFilterDataValue( LookupValue value, DataItem dataItem ) {
		String formattedValue = "";
		Object unformattedValue = null;
		Object data = null;
		int dataType = -1;
		if (value != null) {
			formattedValue = value.getFormattedValue();
			if (formattedValue != null) {
				formattedValue = formattedValue.trim();
			}
			data = value.getUnformattedValue();
			if ( data instanceof ExpressionInterface ) 	{
				dataType = ((ExpressionInterface)data).getExpressionType();
			} else {
				dataType = dataItem.getExpressionTypeIgnoringFormattingForced();
				switch (dataType) {
					case 2 :
					case 3 : {
						data = newConstantExpression(data.toString(), dataType);
						break;
					}
					default : {
						if ( ".".equals(data) )
							data = newConstantExpression(".", dataType);
						break;
					}
				}
			}
		}

		Object format = null;

		if ( data != null ){
			format = data.getClass();

			// For types 4, 5 and 6 the lookup's unformatted text is parsed as a Double; for
			// example, "18262" gives 18262.0. Unparsable text and all other types fall back to the
			// data's toString.
			switch (dataType) {
				case 4 :
				case 5 : 
				case 6 : {
					String doubleTxt = value.getUnformattedValue();
					if ( doubleTxt != null ) {
						try {
							Double timeVal = new Double(doubleTxt);
							unformattedValue = timeVal;
						} catch( NumberFormatException nfe) {}
					}
					break;
				}
				default : {
					unformattedValue = data.toString();
					break;
				}
			}
			if ( unformattedValue == null )
				unformattedValue = data.toString();

		}

		FilterValueInterface result = new DefaultFilterValue(data, formattedValue, dataType, format, unformattedValue);

		return result;
	}


	/** Construct a List of FilterItems from the DataItems of the business model.
	 * 
	 * @param includeBaseModels indicates if base models should be included.
	 * @param filterItemLookup Map that will be populated with the DataItem to FilterItem.
	 *
	 * @return List of FilterItem objects.
	 */
	public List getFilterableItems(boolean includeBaseModels, Map filterItemLookup)
	{
		// Qualifiers are computed once from all items and shared by every filter item built here.
		// Items that cannot be converted are logged as warnings and left out. When a map is given,
		// it receives each DataItem mapped to its filter item. Without a business model the result
		// is an empty list.
		List listOfItems = new ArrayList();
		if (_businessModel == null) return listOfItems;
		List items = getDataItems(includeBaseModels);
		if (items == null) return listOfItems;

		FilterQualifierListInterface qualifiers = getQualifiers( items );

		for (Iterator iter = items.iterator(); iter.hasNext();) {
			DataItem dataItem = (DataItem) iter.next();
			if (dataItem != null) {
				String msg = "";
				FilterItemInterface filterItem = null;

				String itemName = dataItem.getLabel();

				ExpressionInterface expression = dataItem.getExpression();
	
				if (expression != null)
				{
					filterItem = convertToFilterableItem( expression, itemName, dataItem, qualifiers );
					if (filterItem == null)
						msg = "Could not convert Expression to FilterItemInterface (expression=" + expression + ")";
				}
				else
				{
					msg = "DataItem's Expression is null";
				}
	
				if (filterItem != null)
				{
					listOfItems.add(filterItem);
					if (filterItemLookup != null)
						filterItemLookup.put(dataItem, filterItem);
	
				}
				else
				{
					Class itemClass = dataItem.getClass();
					String itemClassName = itemClass.getName();
					log.warn("_DEBUG_:" + "###" + msg + ", class = " + itemClassName + " for " + itemName + " [" + dataItem + "]");
				}
			}
		}

		return listOfItems;
	}

    /***************************************************************************
     *  Convert an OLAP measure to a filterable item.
     **************************************************************************/
	public FilterItemInterface convertToFilterableItem( Measure olapMeasure, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers ) {
		// No possible values are attached, so measures are filtered by typed-in values with the
		// measure conditions. With qualifiers, the shared template becomes the qualified item.
		DefaultFilterItem filterItem = null;

		filterItem = new DefaultFilterItem(itemName + " <Measure>",
										   getOLAPMeasureConditionList(),
										   true,
										   (List)null,
										   null);
		if (filterItem != null) {
			filterItem.setItem(dataItem);
			if (qualifiers != null) {
				filterItem.setQualifierList(qualifiers);
				filterItem.setQualifiedItem(getQualifierItemTemplate());
			}
		}

		return filterItem;
	}
    /***************************************************************************
     *  Convert an OLAP member to a filterable item. Returns null if the member has no children.
     **************************************************************************/
	public FilterItemInterface convertToFilterableItem(Member olapMember, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers ) {
		// A failed cardinality read leaves -1, which counts as no children. A member with no child
		// members, or whose children cannot be read, gives null rather than a filter item.
		DefaultFilterItem filterItem = null;

		int childrenCardinality = -1;
		try {
			childrenCardinality = olapMember.getChildrenCardinality();
		} catch (MetadataException me) {
			log.error("_DEBUG_: could not get Child Cardinality of Member=" + itemName, me);
		}

		log.debug("_DEBUG_:     " + itemName + ": Child Cardinality = " + childrenCardinality);

		List childMembers = null;
		if (childrenCardinality > 0) {
			try {
				childMembers = olapMember.getChildrenMembers();
			} catch (MetadataException me) {
				log.error("_DEBUG_: IGNORE: could not get Child Members of Member=" + itemName, me);
			}

			if ((childMembers != null) && (childMembers.size() == 0)) {
				childMembers = null;
			}
		}

		if (childMembers != null) {
			filterItem = new DefaultFilterItem(itemName + " <Member>",
											   getOLAPMemberConditionList(),
											   false,
											   (List)null,
											   childMembers);
			if (qualifiers != null) {
				filterItem.setQualifierList(qualifiers);
				filterItem.setQualifiedItem(getQualifierItemTemplate());
			}
		}

		if (filterItem != null) {
			filterItem.setItem(dataItem);
		}

		return filterItem;
	}

    /***************************************************************************
     *  Convert an OLAP level to a filterable item.
     **************************************************************************/
	public FilterItemInterface convertToFilterableItem(Level olapLevel, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers ) {
		// Unlike a member, a level with no members still yields a filter item, with null values.
		// Only a failed member read gives null.
		DefaultFilterItem filterItem = null;

		List levelMembers = null;
		try {
			levelMembers = olapLevel.getMembers();
		} catch (MetadataException me) {
			log.error("_DEBUG_:### Could not get Members of Level=" + itemName, me);
			return null;
		}

		if ((levelMembers != null) && (levelMembers.size() == 0)) {
			levelMembers = null;
		}

		filterItem = new DefaultFilterItem(itemName + " <Level>",
										   getOLAPMemberConditionList(),
										   false,
										   (List)null,
										   levelMembers);
		if ( qualifiers != null ) {
			filterItem.setQualifierList(qualifiers);
			filterItem.setQualifiedItem(getQualifierItemTemplate());
		}

		if ( filterItem != null )	{
			filterItem.setItem(dataItem);
		}

		return filterItem;
	}

    /***************************************************************************
     *  Convert an OLAP hierarchy to a filterable item.
     **************************************************************************/
	public FilterItemInterface convertToFilterableItem(Hierarchy olapHierarchy, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers ) {
		// Same rules as for a level, using the hierarchy's levels as values.
		DefaultFilterItem filterItem = null;

		List hierarchyLevels = null;
		try {
			hierarchyLevels = olapHierarchy.getLevels();
		} catch (MetadataException me) {
			log.error("_DEBUG_:### Could not get Levels of Hierarchy=" + itemName, me);
			return null;
		}

		if ((hierarchyLevels != null) && (hierarchyLevels.size() == 0)) {
			hierarchyLevels = null;
		}

		filterItem = new DefaultFilterItem(itemName + " <Hierarchy>",
										   getOLAPMemberConditionList(),
										   false,
										   (List)null,
										   hierarchyLevels);
		if (qualifiers != null) {
			filterItem.setQualifierList(qualifiers);
			filterItem.setQualifiedItem(getQualifierItemTemplate());
		}

		if ( filterItem != null ) {
			filterItem.setItem(dataItem);
		}

		return filterItem;
	}

    /***************************************************************************
     *  Convert an OLAP dimension to a filterable item.
     **************************************************************************/
	public FilterItemInterface convertToFilterableItem(Dimension olapDimension, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers ) {
		// The label has no suffix. The first hierarchy is read only for debug logging and does not
		// affect the result.
		DefaultFilterItem filterItem = null;

		List dimensionHeirs = null;
		try {
			dimensionHeirs = olapDimension.getHierarchies();
		} catch (MetadataException me) {
			log.error("_DEBUG_:### Could not get Hierarchies of Dimension=" + itemName, me);
			return null;
		}

		if ((dimensionHeirs != null) && (dimensionHeirs.size() == 0)) {
			dimensionHeirs = null;
		}

		if (log.isDebugEnabled() && (dimensionHeirs != null))
		{
			Hierarchy olapDimensionHierarchy = null;
			Object obj = dimensionHeirs.get(0);
			log.debug("_DEBUG_:  --- class of Dimension Hierarchy 1 = " + obj.getClass().getName());
			if (obj instanceof Hierarchy) {
				olapDimensionHierarchy = (Hierarchy)obj;
				try {
					log.debug("_DEBUG_:  Dimension Hierarchy Name = " + olapDimensionHierarchy.getHierarchyCaption());
				} catch (MetadataException e) {
					log.error("_DEBUG_: Error getting hierarchy info!", e);
				}
			}
		}
		
		filterItem = new DefaultFilterItem(itemName,
											 getOLAPMemberConditionList(),
											 false,
											 (List)null,
											 dimensionHeirs);
		if (qualifiers != null) {
			filterItem.setQualifierList(qualifiers);
			filterItem.setQualifiedItem(getQualifierItemTemplate());
		}

		if ( filterItem != null ) {
			filterItem.setItem(dataItem);
		}

		return filterItem;
	}

	/**
	 * Create a FilterItem representing StringExpression
	 */
	public FilterItemInterface convertToFilterableItem(StringExpression stringExpression, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers) {
		// OLAP models use the measure conditions, and relational models pick conditions by the
		// expression's type. Values come from the data service and may be null, an empty list or a
		// list that queries on first use. The qualifier list is set even when null.
		boolean isOlap=false;
		if ((_businessModel != null) && (_businessModel.getStructure() != null)) {
			isOlap = _businessModel.getStructure().isOLAP();
		}

		if (log.isDebugEnabled()) {
			String msg = isOlap ? "<OLAP - StringExpression>" : "<Relational - StringExpression>";
			log.debug("_DEBUG_:   " + msg + " Name = " + getExpressionUtilText(stringExpression));
		}

		DefaultFilterItem filterItem = null;
		
		List dataValues = getDataServiceValues( dataItem );

		filterItem = new DefaultFilterItem(itemName,
										   isOlap ? getOLAPMeasureConditionList(): getRelationalConditions(stringExpression),
										   true,
										   (List)null,
										   dataValues);
		if (filterItem != null) {
			filterItem.setItem(dataItem);
			filterItem.setQualifierList(qualifiers);
		}

		return filterItem;
	}

	/**
	 * Create a FilterItem representing Column
	 */
	public FilterItemInterface convertToFilterableItem(Column columnItem, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers) {
		// Conditions follow the column's expression type through getRelationalConditions.
		DefaultFilterItem filterItem = null;
		
		List dataValues = getDataServiceValues( dataItem );

		filterItem = new DefaultFilterItem(itemName,
										   getRelationalConditions(columnItem),
										   true,
										   (List)null,
										   dataValues);
		if (filterItem != null) {
			filterItem.setItem(dataItem);
			filterItem.setQualifierList(qualifiers);
		}

		return filterItem;
	}

	/**
	 * Create a FilterItem representing ConstantExpression
	 */
	public FilterItemInterface convertToFilterableItem(ConstantExpression constantExpression, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers) {
		// Same as a column, with a constant-expression suffix on the label.
		DefaultFilterItem filterItem = null;
		
		List dataValues = getDataServiceValues( dataItem );

		filterItem = new DefaultFilterItem(itemName + " <ConstantExpression>",
										   getRelationalConditions(constantExpression),
										   true,
										   (List)null,
										   dataValues);
		if (filterItem != null) {
			filterItem.setItem(dataItem);
			filterItem.setQualifierList(qualifiers);
		}

		return filterItem;
	}

	/**
	 * Create a FilterItem representing FunctionCall
	 */
	public FilterItemInterface convertToFilterableItem(FunctionCall functionCall, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers) {
		// Same as a column, with a function-call suffix on the label.
		DefaultFilterItem filterItem = null;
		
		List dataValues = getDataServiceValues( dataItem );

		filterItem = new DefaultFilterItem(itemName + " <FunctionCall>",
										   getRelationalConditions(functionCall),
										   true,
										   (List)null,
										   dataValues);
		if (filterItem != null) {
			filterItem.setItem(dataItem);
			filterItem.setQualifierList(qualifiers);
		}

		return filterItem;
	}

	/**
	 * Create a FilterItem for the expression, dispatching on its type.
	 */
	public FilterItemInterface convertToFilterableItem( ExpressionInterface expression, String itemName, DataItem dataItem, FilterQualifierListInterface qualifiers ) {
		// Without a DataItem, a temporary one is created in the model so values can be queried.
		// Type checks run in order and the first match decides. With a temporary item, values are
		// fetched now, the filter item is pointed at the expression, and the temporary item is
		// removed in the finally block.
		DataItem localItem = null;

		// Without a DataItem, create a temporary one in the business model.
		if ( dataItem == null ) {
			// Resource-aware string expressions do not get a temporary item; their properties come
			// from the expression instead.
			if ( !(expression instanceof ResourceAwareStringExpression) ) {
				try {
					localItem = _businessModel.newDataItem();
					localItem.setExpression(expression);
					_businessModel.addBusinessItem(localItem);
					dataItem = localItem;
				} catch ( MetadataException me ) {
					log.error("_DEBUG_: Unable to create/init local DataItem: " + me.getMessage(), me);
					return null;
				}
			}
		}

		FilterItemInterface filterItem = null;
		try {
			if (expression instanceof Measure) {
				filterItem = convertToFilterableItem((Measure)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof Member) {
				filterItem = convertToFilterableItem((Member)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof Level) {
				filterItem = convertToFilterableItem((Level)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof Hierarchy) {
				filterItem = convertToFilterableItem((Hierarchy)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof Dimension) {
				filterItem = convertToFilterableItem((Dimension)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof StringExpression) {
				filterItem = convertToFilterableItem((StringExpression)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof Column) {
				filterItem = convertToFilterableItem((Column)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof ConstantExpression) {
				filterItem = convertToFilterableItem((ConstantExpression)expression, itemName, dataItem, qualifiers);
			} else if (expression instanceof FunctionCall) {
				filterItem = convertToFilterableItem((FunctionCall)expression, itemName, dataItem, qualifiers);
			} else if (!(expression instanceof CompoundConditionalExpression) && !(expression instanceof SimpleConditionalExpression_In ) && !(expression instanceof SimpleConditionalExpression_Between) && !(expression instanceof SimpleConditionalExpression_Comparison ) && !(expression instanceof com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull) && !(expression instanceof com.ralnoro.iquery.metadata.expr.ConditionalExpression) && log.isDebugEnabled()) {
				Class itemClass = expression.getClass();
				String itemClassName = itemClass.getName();
				log.error("_DEBUG_:" + "###" + " Unknown Expression class = " + itemClassName + " for " + itemName + " [" + dataItem + "]");
			}

			if (dataItem != null) {
				setFilterItemProperties(filterItem, dataItem);
			} else if (expression instanceof ResourceAwareStringExpression) {
				setFilterItemProperties(filterItem, (ResourceAwareStringExpression)expression);
			}

			// With a permanent data item the values stay deferred until first use.
			if ( localItem == null )
				return filterItem;

			if (filterItem != null) {
				// Logging is silenced during retrieval and the previous setting is restored in the
				// finally block.
				boolean silent = Logger.isSilent();
				try {
					// Retrieve the values now, while the temporary data item is still in the model.
					Logger.setSilent(true);
					// Fetching now is required, because the temporary item is removed at the end;
					// clearing the deferred list's data item afterwards drops its reference to it.
					FilterValuesInterface valueList = filterItem.getActualValues();
					if (valueList != null) {
						if (valueList instanceof DeferredRetrievalList) {
							((DeferredRetrievalList)valueList).retrieve();
							// Now that we are initialized, release the dataItem.
							((DeferredRetrievalList)valueList)._dataItem = null;
						}
					}
					valueList = filterItem.getPossibleValues();
					if (valueList != null) {
						if (valueList instanceof DeferredRetrievalList) {
							((DeferredRetrievalList)valueList).retrieve();
							// Now that we are initialized, release the dataItem.
							((DeferredRetrievalList)valueList)._dataItem = null;
						} else {
							// Possible values that are not deferred are touched through
							// getFirstValues(0) to make them load now.
							valueList.getFirstValues(0);
						}
					}
				} catch (DataRetrievalError e) {
					// On failure both value lists are cleared before rethrowing, so no half-loaded
					// list stays attached.
					if (filterItem instanceof DefaultFilterItem) {
						((DefaultFilterItem)filterItem).setActualValues((Collection)null);
						((DefaultFilterItem)filterItem).setPossibleValues((Collection)null);
					}
					throw e;
				} finally {
					Logger.setSilent(silent);
					// The filter item is pointed at the expression instead of the temporary data
					// item, which is about to leave the model.
					if (filterItem instanceof DefaultFilterItem) {
						((DefaultFilterItem)filterItem).setItem(dataItem.getExpression());
					}
				}
			}
		} finally {
			// Remove the temporary data item from the business model.
			if ( localItem != null )
			{
				try {
					// A removal failure is only logged, so the built filter item is still
					// returned.
					_businessModel.removeBusinessItem(localItem);
				} catch ( MetadataException e ) {
					log.error("_DEBUG_:Unable to remove temporary DataItem from BusinessModel:\n" + "  IntraModelID=" + localItem.getIntraModelID(), e);
				}
				localItem = null;
				dataItem = null;
			}
		}

		return filterItem;
	}

	/**
	 * The filter item is updated with properties from the data item.
	 *
	 * @param filterItem FilterItem to be updated
	 * @param dataItem DataItem used as the template
	 */
	protected void setFilterItemProperties(FilterItemInterface filterItem, DataItem dataItem) {
		// The item type is the data item's type ignoring forced formatting; the plain type read on
		// the line before is overwritten. Types 4, 5 and 6 get a formatter using the data item's
		// SAS format in GMT, plus a formatter for relative-time data. An OLAP time dimension is
		// then forced to type 6 with a formatter registered for the time-based adapter class.
		if ((filterItem == null) || (dataItem == null)) return;

		if (filterItem instanceof DefaultFilterItem) {
			DefaultFilterItem editableItem = (DefaultFilterItem)filterItem;

			int expType = dataItem.getExpressionType();
			expType = dataItem.getExpressionTypeIgnoringFormattingForced();
			editableItem.setItemType(expType);

			String sasFormatText = dataItem.getFormat();
			Format formatter = null;

			switch (expType) {
				case 4 :
				case 5 :
				case 6 : {
					formatter = new FilterValueFormatter(sasFormatText, expType, DateAndTimeUtil.GMT_ZONE);
					((FilterValueFormatter)formatter).setFormatter((relativeTimeFilterDataClass == null) ? (relativeTimeFilterDataClass = loadClass("com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterData")) : relativeTimeFilterDataClass, new RelativeTimeFilterValueFormatter(_locale));
					editableItem.setUserValueFormatter(formatter);
					break;
				}
				default : {
					break;
				}
			}

			if (isOLAP() && isTimeDimension(dataItem)) {
				editableItem.setItemType(6);
				// The formatter still uses expType for its default SAS format, not the forced type
				// 6.
				formatter = new FilterValueFormatter(sasFormatText, expType, DateAndTimeUtil.GMT_ZONE);
				((FilterValueFormatter)formatter).setFormatter((olapTimeBasedFilterAdapterClass == null) ? (olapTimeBasedFilterAdapterClass = loadClass("com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapter")) : olapTimeBasedFilterAdapterClass, new RelativeTimeFilterValueFormatter(_locale));
				editableItem.setUserValueFormatter(formatter);
			}

		}
	}

	/**
	 * The filter item is updated with properties from the expression.
	 *
	 * @param filterItem FilterItem to be updated
	 * @param expression ResourceAwareStringExpression used as the template
	 */
	protected void setFilterItemProperties(FilterItemInterface filterItem, ResourceAwareStringExpression expression) {
		// The expression's own type is used, with no SAS format, so FilterValueFormatter falls
		// back to the default format for that type.
		if ((filterItem == null) || (expression == null)) return;

		if (filterItem instanceof DefaultFilterItem) {
			DefaultFilterItem editableItem = (DefaultFilterItem)filterItem;

			int expType = expression.getExpressionType();
			editableItem.setItemType(expType);

			Format formatter = null;

			switch (expType) {
				case 4 :
				case 5 :
				case 6 : {
					formatter = new FilterValueFormatter(null, expType, DateAndTimeUtil.GMT_ZONE);
					((FilterValueFormatter)formatter).setFormatter((relativeTimeFilterDataClass == null) ? (relativeTimeFilterDataClass = loadClass("com.ralnoro.dataselectors.filters.timebased.RelativeTimeFilterData")) : relativeTimeFilterDataClass, new RelativeTimeFilterValueFormatter(_locale));
					editableItem.setUserValueFormatter(formatter);
					break;
				}
				default : {
					break;
				}
			}
		}
	}

	/**
	 * Create a FilterConditionListInterface for the specified expression.
	 *
	 * @param  expression The ExpressionInterface for which to generate a new ConditionModel.
	 * @return FilterConditionListInterface containing the relational conditions.
	 */
	public FilterConditionListInterface getRelationalConditions(ExpressionInterface expression) {
		// Forced formatting is assumed off, which keeps the null tests in the list.
		return getRelationalConditions(expression, false);
	}

	/**
	 * Create a FilterConditionListInterface for the specified expression.
	 *
	 * @param  item The DataItem containing the expression for which to 
	 *					generate a new ConditionModel.
	 * @return FilterConditionListInterface containing the relational conditions.
	 */
	public FilterConditionListInterface getRelationalConditions(DataItem item) {
		// The DataItem is passed as the expression, so its own expression type selects the list,
		// and its forced formatting flag decides whether null tests are offered.
		return getRelationalConditions(item, item.isFormattingForced());
	}

	/**
	 * Create a FilterConditionListInterface for the specified expression.
	 *
	 * @param  expression The ExpressionInterface for which to generate a new ConditionModel.
	 * @param  forcedFormatting true if returned expression formatting is forced.  
	 * @return FilterConditionListInterface containing the relational conditions.
	 */
	public FilterConditionListInterface getRelationalConditions(ExpressionInterface expression, boolean forcedFormatting) {
		// Type 0 uses the default list, type 3 the character list, and any other type the numeric
		// list. Both the character and numeric lists currently delegate to the default list, so
		// overriding classes can change them separately. A null expression gives an empty list.
		DefaultFilterConditionList model = new DefaultFilterConditionList();
		if (expression != null) {
			Object[] conditions = null;
			if (log.isDebugEnabled()) {
				log.debug("_DEBUG_:Expression type: " + expression.getExpressionType());
			}

			switch (expression.getExpressionType()) {
				case 0: {
				    conditions = getRelationalConditions(forcedFormatting);
					break;
				}
				case 3: {
				    conditions = getRelationalCharacterConditions(forcedFormatting);
					break;
				}
				default: {
				    conditions = getRelationalNumericConditions(forcedFormatting);
					break;
				}
			}
			model.setConditionList(Arrays.asList(conditions));
		}
		return model;
	}

    /***************************************************************************
     *  Return the default conditions.
     **************************************************************************/
    public FilterConditionInterface[] getRelationalConditions(boolean forcedFormatting) {
	    // Forced formatting removes IS_NULL and IS_NOT_NULL, which gives 10 conditions instead of
	    // 12; the order is otherwise the same.
	    FilterConditionInterface[] conditions;
	    if (forcedFormatting) {
	        conditions = new FilterConditionInterface[] { 
				IS_EQUALS,
	            IS_NOT_EQUALS,  
	            IS_IN_LIST,
	            IS_NOT_IN_LIST,
	            IS_LESS_THAN,  
	            IS_LESS_THAN_OR_EQUAL,
	            IS_GREATER_THAN,
	            IS_GREATER_THAN_OR_EQUAL,
	            IS_BETWEEN,
	            IS_NOT_BETWEEN
	        };
	    }
	    else {
	        conditions = new FilterConditionInterface[] { 
				IS_EQUALS,
	            IS_NOT_EQUALS,
	            IS_IN_LIST,
	            IS_NOT_IN_LIST,
				IS_LESS_THAN,  
	            IS_LESS_THAN_OR_EQUAL,
	            IS_GREATER_THAN,
	            IS_GREATER_THAN_OR_EQUAL,
	            IS_BETWEEN,
	            IS_NOT_BETWEEN,
	            IS_NULL,
	            IS_NOT_NULL
	        };
	    }
	    return conditions;
   }
	
    /***************************************************************************
     *  Return the default character conditions.
     **************************************************************************/
	public FilterConditionInterface[] getRelationalCharacterConditions( boolean forcedFormatting ) {
	    return getRelationalConditions( forcedFormatting );
	}

    /***************************************************************************
     *  Return the default number conditions.
     **************************************************************************/
	public FilterConditionInterface[] getRelationalNumericConditions( boolean forcedFormatting ) {
	    return getRelationalConditions( forcedFormatting );
	}

	/**
	 * Create a FilterConditionListInterface for Measures in an OLAPCube.
	 */
    public FilterConditionListInterface getOLAPMeasureConditionList() { 
        // A new list with all twelve comparison, list, range and null conditions on each call.
        Object[] conditionsAll = new Object[] { 
			IS_EQUALS, 
            IS_NOT_EQUALS, 
            IS_IN_LIST,
            IS_NOT_IN_LIST,
            IS_LESS_THAN,  
            IS_LESS_THAN_OR_EQUAL,
            IS_GREATER_THAN,
            IS_GREATER_THAN_OR_EQUAL,
            IS_BETWEEN, 
            IS_NOT_BETWEEN,
            IS_NULL,
            IS_NOT_NULL
        };
        DefaultFilterConditionList model = new DefaultFilterConditionList();
        model.setConditionList(Arrays.asList(conditionsAll));
        return model;
    }

	/**
	 * Create a FilterConditionListInterface for Members in an OLAPCube.
	 * Members are only compared for equivalence.
	 */
    public FilterConditionListInterface getOLAPMemberConditionList() { 
        // Members offer only equality and list membership, four conditions in all.
        Object[] conditionsWithOnlyEquivalence = new Object[] { IS_EQUALS, IS_NOT_EQUALS, IS_IN_LIST, IS_NOT_IN_LIST };
        DefaultFilterConditionList model = new DefaultFilterConditionList();
        model.setConditionList(Arrays.asList(conditionsWithOnlyEquivalence));
        return model;
    }

	/**
	 * Existing filter items pass through and list matches are reused. Otherwise the data is broken
	 * down into an expression and a label: a filter value gives its data expression and formatted
	 * text, a DataItem gives its expression and label, and an expression gives its display text.
	 * Any other data, or null, gives null.
	 */
	public FilterItemInterface createFilterItemFromNative(Object data, FilterItemListInterface fili) {
		// If the data is already a FilterItem then just return it.
		FilterItemInterface newItem = null;
		if (data != null) {
			if (data instanceof FilterItemInterface) {
				return (FilterItemInterface)data;
			}

			if (fili != null) {
				newItem = findMatchingFilterItem(fili, data);
				if (newItem != null) {
					return newItem;
				}
			}

			// Break the data down to get the expression.
			ExpressionInterface expression = null;
			String itemName = null;
			DataItem dataItem = null;
			FilterQualifierListInterface qualifiers = null;
			if (data instanceof FilterValueInterface) {
				FilterValueInterface filterValue = (FilterValueInterface)data;
				if (filterValue.getData() instanceof ExpressionInterface) {
					expression = (ExpressionInterface)filterValue.getData();
				}
				itemName = filterValue.getFormattedValue();
				if (expression instanceof DataItem) {
					dataItem = (DataItem)expression;
				}
			}
			else if (data instanceof DataItem) {
				dataItem = (DataItem)data;
				expression = dataItem.getExpression();
				itemName = dataItem.getLabel();
			}
			else if (data instanceof ExpressionInterface) {
				expression = (ExpressionInterface)data;
				itemName = getExpressionUtilText(expression);
			}

			// Try to create the FilterItem from the expression or DataItem.
			if (expression != null) {
				// Qualifiers are always null on this path, so items created here carry no
				// qualifiers.
				newItem = convertToFilterableItem(expression, itemName, dataItem, qualifiers);
			}
		}

		return newItem;
	}

	public FilterItemInterface convertToFilterItem(Object item, DataItem dataItem, FilterItemListInterface filterItemList) {
		FilterItemInterface newItem = createFilterItemFromNative(item, filterItemList);
		return newItem;
	}

	/**
	 * Get the maximum number of observations returned from OLAP servers while retrieving actual or possible values.
	 *
	 * @return The maximum of values requested from Possible/Actual Values calls.
	 */
	public int getMaxOutputObservations() {
		// The value given to the Governing object on each deferred value query.
		return _governingLimit;
	}

	/**
	 * Set the maximum number of observations returned from OLAP servers while retrieving actual or possible values.
	 *
	 * @param max The maximum of values to be requested from Possible/Actual Values calls.
	 */
	public void setMaxOutputObservations(int max) {
		// Only queries that run after this call see the new limit, since each list fetches at most
		// once.
		_governingLimit = max;
	}

	/**
	 * Set the Locale for this model.
	 *
	 * @param  locale Locale to set for this model.
	 */
	public void setLocale(Locale locale) {
		// Acts only when the locale object differs by identity. It updates the date utility and
		// sixteen of the default conditions; CODE_BLOCK is not in the array and keeps its locale.
		if (_locale != locale) {
			_locale = locale;
			_dateAndTimeUtil.setLocale(locale);
			FilterConditionInterface[] conditionsAll = new FilterConditionInterface[] {
				IS_AFTER, 
				IS_AFTER_OR_EQUAL, 
				IS_BEFORE, 
				IS_BEFORE_OR_EQUAL, 
				IS_BETWEEN, 
				IS_EQUALS, 
				IS_GREATER_THAN, 
				IS_GREATER_THAN_OR_EQUAL, 
				IS_IN_LIST, 
				IS_LESS_THAN, 
				IS_LESS_THAN_OR_EQUAL, 
				IS_NOT_BETWEEN, 
				IS_NOT_EQUALS, 
				IS_NOT_IN_LIST, 
				IS_NOT_NULL, 
				IS_NULL};

			for (int i=0; i<conditionsAll.length; i++) {
				conditionsAll[i].setLocale(locale);
			}
		}
	}

	/**
	 * Retrieve the Locale from this model.
	 *
	 * @return locale Locale set for this model.
	 */
	public Locale getLocale() {
		return _locale;
	}

	/**
	 * Returns the item's type unchanged, and 0 for a null item.
	 */
	protected static long getAdjustedFilterItemType(FilterItemInterface item) {
		long type = 0;
		if (item != null) {
			type = item.getItemType();
		}

		return type;
	}

	/**
	 * Values are treated as user-created, so text becomes StringExpressions rather than constants.
	 */
	public ExpressionInterface createExpressionFromNative(Object nativeObject, int expressionType ) {
		return createExpressionFromNative(nativeObject, expressionType, true);
	}

	/**
	 * Expressions pass through and relative-time data becomes its generated expression. Types 3,
	 * 11 and the default case become a StringExpression when user-created and a ConstantExpression
	 * otherwise. Types 4, 5 and 6 become date, time and timestamp value expressions. A null native
	 * object gives a constant with a null value.
	 */
	public ExpressionInterface createExpressionFromNative(Object nativeObject, int expressionType, boolean userCreated) {
		ExpressionInterface expression = null;

		Locale locale = getLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		Object converted;
		if (nativeObject != null) {
			if (nativeObject instanceof ExpressionInterface) {
				converted = (ExpressionInterface)nativeObject;
			} else if (nativeObject instanceof RelativeTimeFilterData) {
				converted = IQRelativeTimeFilterUtil.generateExpressionFromValue((RelativeTimeFilterData)nativeObject, expressionType);
			} else {
				switch (expressionType) {
					case 3:
					case 11: {
						if (userCreated) {
							converted = newStringExpression(nativeObject.toString(), expressionType);
						} else {
							converted = newConstantExpression(nativeObject.toString(), expressionType);
						}
						break;
					}

					case 4: {
						AbstractTimeValueExpression timeExpression = new DateValueExpression();
						// A Double is taken as a numeric date and kept as the explicit double next
						// to the converted Date. For example, 0.0 gives a DateValueExpression
						// whose explicit value is 0.0.
						if (nativeObject instanceof Double) {
							Double timeVal = (Double)nativeObject;
							Date newDate = _dateAndTimeUtil.createJavaDateFromSASDate(timeVal.doubleValue());
							timeExpression.setValue(newDate);
							timeExpression.setExplicitDoubleValue(timeVal);
						} else {
							// Unparsable text leaves the expression's value null instead of
							// throwing.
							Date date = getDateOrNullFromNative(nativeObject, expressionType, locale);
							timeExpression.setValue(date);
						}
						converted = timeExpression;
						break;
					}

					case 5: {
						AbstractTimeValueExpression timeExpression = new TimeValueExpression();
						if (nativeObject instanceof Double) {
							Double timeVal = (Double)nativeObject;
							Date newDate = _dateAndTimeUtil.createJavaDateFromSASTime(timeVal.doubleValue());
							timeExpression.setValue(newDate);
							timeExpression.setExplicitDoubleValue(timeVal);
						} else {
							Date date = getDateOrNullFromNative(nativeObject, expressionType, locale);
							timeExpression.setValue(date);
						}
						converted = timeExpression;
						break;
					}

					case 6: {
						AbstractTimeValueExpression timeExpression = new TimestampValueExpression();
						if (nativeObject instanceof Double) {
							Double timeVal = (Double)nativeObject;
							Date newDate = _dateAndTimeUtil.createJavaDateFromSASDateTime(timeVal.doubleValue());
							timeExpression.setValue(newDate);
							timeExpression.setExplicitDoubleValue(timeVal);
						} else {
							Date date = getDateOrNullFromNative(nativeObject, expressionType, locale);
							timeExpression.setValue(date);
						}
						converted = timeExpression;
						break;
					}

					default: {
						if (userCreated) {
							converted = newStringExpression(nativeObject.toString(), expressionType);
						} else {
							converted = newConstantExpression(nativeObject.toString(), expressionType);
						}
						break;
					}
				}
			}
		} else {
			converted = newConstantExpression((String)null, expressionType);
		}

		return (ExpressionInterface)converted;
	}

	/**
	 * Delegates to the shared date utility, whose locale follows setLocale.
	 */
	public Date createJavaDateFromSASDate(double value) {
		return _dateAndTimeUtil.createJavaDateFromSASDate(value);
	}

	public Date createJavaDateFromSASTime(double value) {
		return _dateAndTimeUtil.createJavaDateFromSASTime(value);
	}

	public Date createJavaDateFromSASDateTime(double value) {
		return _dateAndTimeUtil.createJavaDateFromSASDateTime(value);
	}

	/***************************************************************************
	 *  Find a date definition for the native object. If the object is a java.util.Date
	 *  then no translation to a string is done. If it is not a Date, toString() is called 
	 *  on the object, then that string is parsed to make a date.
	 **************************************************************************/
	public static Date getDateOrNullFromNative(Object nativeObject, int expressionType, Locale locale) {
		// A Date passes through. Other objects are parsed from their toString, first with the
		// default SAS format for the type in GMT, then with the locale's MEDIUM format: date for
		// type 4, time for type 5 and date-time otherwise. If both fail, a warning and the error
		// are logged and null is returned. A null object gives null.
		Date date = null;
		if (nativeObject instanceof Date) {
			date = (Date)nativeObject;
		} else {
			TimeZone timezone = DateAndTimeUtil.GMT_ZONE;
			if (nativeObject != null) {
				String text = nativeObject.toString();
				try {
					String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(expressionType);
					date = StringExpressionUtil.parseDateFromString(text, sasFormatText, locale, timezone);
				} catch (ParseException e) {
					date = null;
				}
				if (date  == null) {
					try {
						DateFormat dateFormatter = null;
						switch (expressionType) {
							case 4:
								dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
								break;
							case 5:
								dateFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
								break;
							default:
								dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
								break;
						}
						date = StringExpressionUtil.parseDateFromString(text, dateFormatter, timezone);
					} catch (ParseException e) {
						Class itemClass = nativeObject.getClass();
						String itemClassName = itemClass.getName();
						LoggerRepository.getLogger( ((baseFilterObjectFactoryClass == null) ? (baseFilterObjectFactoryClass = loadClass("com.ralnoro.dataselectors.filters.BaseFilterObjectFactory")) : baseFilterObjectFactoryClass).getName(), null).warn("_DEBUG_:### PARSE FAILURE class = " + itemClassName + " for type " + expressionType + " [" + nativeObject + "]");
						LoggerRepository.getLogger( ((baseFilterObjectFactoryClass == null) ? (baseFilterObjectFactoryClass = loadClass("com.ralnoro.dataselectors.filters.BaseFilterObjectFactory")) : baseFilterObjectFactoryClass).getName(), null).error(e.getMessage(), e);
						date = null;
					}
				}
			}
		}

		return date;
	}

	/**
	 * Wrap the Date values of the test node into FilterValueInterface values.
	 */
	public void wrapValueListDates(FilterLogicTestNodeInterface testNode) {
		// Raw Date entries are replaced in place by filter values typed and formatted for the
		// node's filter item, so the list must support set. Other entries are left as they are.
		if ((testNode == null) || (testNode.getTestValuesList() == null)) return;

		List values = testNode.getTestValuesList();
		for (int i=0; i<values.size(); i++) {
			Object o = values.get(i);
			if (o instanceof Date) {
				FilterItemInterface item = testNode.getFilterItem();
				long type = getAdjustedFilterItemType(item);
				String sasFormatText = DateAndTimeUtil.getFilterItemSASFormatText(item);
				o = createFilterValueFromNative(o, type, sasFormatText);
				values.set(i,o);
			}
		}
	}

	protected static String getFilterItemSASFormatText(Object item) {
		return DateAndTimeUtil.getFilterItemSASFormatText(item);
	}

	/**
	 * Only the base model is replaced. The business model, logger and data service chosen in the
	 * constructor stay the same. Setting the same instance again releases nothing.
	 */
	public void setFilterBaseModelData(FilterBaseModelData baseModel) {
		if (_baseModel != baseModel) {
			if (_baseModel != null) {
				_baseModel.releaseResources();
			}
			_baseModel = baseModel;
		}
	}

	/**
	 * Each call asks the base model to create metadata, and null is returned without a base model.
	 */
	public MetadataInterface getMetadataInterface() throws FilterException {
		MetadataInterface metadata = null;
		if (_baseModel != null) {
			metadata = _baseModel.createMetadata();
		}
		return metadata;
	}

	public void releaseResources() {
		if (_baseModel != null) {
			_baseModel.releaseResources();
		}
	}

	/**  Returns a <code>Map</code> of Level objects to Lists of Property objects to use for the
	 * given <code>DataItem</code>'s <code>Level</code>. 
	 * Only Properties from the same hierarchy as the <code>DataItem</code> are returned.
	 * 
	 * @param model The <code>OLAPDataSetInterface</code>.
	 * @param di  DataItem 
	 * @return A Map of <code>Level</code> objects, where each <code>Level</code> contains a List of associated <code>Property</code> objects, or null if the DataItem's expression is invalid since one cannot get the Hierarchy from it. 
	 */
	public Map getLevelProperties(OLAPDataSetInterface model, DataItem di) throws OLAPException {
		// The cube name and metadata come from the data set, not from the data item.
		return getLevelProperties( model.getDatabaseMetadata(), di, model.getCubeName() );
	}

	/**  Returns a <code>Map</code> of Level objects to Lists of Property objects to use for the
	 * given <code>DataItem</code>'s Level. 
	 * Only Properties from the same hierarchy as the <code>DataItem</code> are returned.
	 * 
	 * @param metadata The <code>MetadataInterface</code>.
	 * @param di The <code>DataItem</code> to check for relevant Properties.
	 * @return a Map of <code>Level</code> objects, where each <code>Level</code> contains a List of associated <code>Property</code> objects, or null if the DataItem's expression is invalid since one cannot get the Hierarchy from it. 
	 */
	public Map getLevelProperties(MetadataInterface metadata, DataItem di) throws OLAPException {
		// The cube name is derived from the data item, and may be null if it cannot be determined.
		String cubeName = getCubeName(di);
		return getLevelProperties( metadata, di, cubeName );
	}

	/**  Returns a <code>Map</code> of Level objects to Lists of Property objects to use for the
	 * given <code>DataItem</code>'s Level. 
	 * Only Properties from the same hierarchy as the <code>DataItem</code> are returned.
	 * 
	 * @param metadata The <code>MetadataInterface</code>.
	 * @param di The <code>DataItem</code> to check for relevant Properties.
	 * @return a Map of <code>Level</code> objects, where each <code>Level</code> contains a List of associated <code>Property</code> objects, or null if the DataItem's expression is invalid since one cannot get the Hierarchy from it. 
	 */
	public Map getLevelProperties(MetadataInterface metadata, DataItem di, String cubeName) throws OLAPException {
		// Only hierarchy-structured data items whose expression is a Hierarchy give a map;
		// anything else gives null. Properties of that hierarchy are grouped by their level. For
		// example, p1 and p3 on level L1 and p2 on L2 give {L1: [p1, p3], L2: [p2]}.
		Map levelPropMap = null;
		String hierarchyName = getHierarchyName( di );
		if (hierarchyName != null) {
			levelPropMap = new HashMap();
			Filter f = new Filter();
			f.setCubeName( cubeName );
			f.setUniqueHierarchyName( hierarchyName );
			PropertyInterface[] properties = metadata.getProperties(f);
			for ( int i=0; i<properties.length; i++ ) {
				LevelInterface l = properties[i].getLevel();
				List propList;
				if ( !levelPropMap.containsKey( (Object)l ) ) {
					propList = new ArrayList();
				} else {
					propList = (List)levelPropMap.get( (Object)l );
				}
				propList.add(properties[i]);
				// Putting the list back each time is what stores a newly created list; for an
				// existing key it stores the same list again.
				levelPropMap.put( (Object)l, (Object)propList );
			}
		}
		return levelPropMap;
	}

	/**
	 * A data item that is not a hierarchy, or whose hierarchy name cannot be read, gives null.
	 */
	private String getHierarchyName(DataItem di) {
		String hierName = null; 
		try {
			ExpressionInterface ex = di.getExpression();
			if ( di.getStructure() == StructureOfDataItem.STRUCTURE_HIERARCHY && ex instanceof Hierarchy ) 
				hierName = ((Hierarchy)ex).getHierarchyUniqueName();
		} catch ( MetadataException me) {
		}
		return hierName;
	}

	/**
	 * An OLAP item supplies its own cube name, and other expressions ask the query utility. A
	 * MetadataException in either path gives null.
	 */
	private String getCubeName(DataItem di) {
		String name = null;
		ExpressionInterface ex = di.getExpression();
		if ( ex instanceof OlapItem) {
			try {
				name = ((OlapItem)ex).getCubeName();
			} catch ( MetadataException e ) {
			}
		} else {
			BusinessModel bm = di.getBusinessModel();
			try {
				name = BusinessQueryOLAPUtil.getCubeName(bm, di);
			} catch ( MetadataException e ) {
			}
		}
		return name; 
	}

	/**
	 * Any exception counts as not a time dimension.
	 */
	protected boolean isTimeDimension(DataItem item) {
		try {
			return IQUeryUtil.isTimeDimension(_businessModel, item);
		} catch (Exception e) {
			return false;
		}
	}

	public int getEnvironment() {
		return environment;
	}

	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	/**
	 * A formatting expression is unwrapped to its data item, and a reference to its base data
	 * item. Any other item object gives null.
	 */
	public static DataItem getDataItem(FilterItemInterface filterItem) {
		DataItem dataItem = null;
		if (filterItem != null) {
			Object item = filterItem.getItem();
			if (item instanceof DataItemFormattingExpression) {
				dataItem = ((DataItemFormattingExpression)item).getDataItem();
				item = dataItem;
			} else if (item instanceof DataItemReference) {
				dataItem = ((DataItemReference)item).getBaseDataItem();
			} else if (item instanceof DataItem) {
				dataItem = (DataItem)item;
			}
		}
		return dataItem;
	}

	/**
	 * Each name is looked up in the cube. Names whose lookup throws are skipped, so the result may
	 * be shorter than the input, while names that are not found add a null entry. Elements must be
	 * StringExpressions. The result is null when there are no names or no data item.
	 */
	private List createValueItemListFromMemberNameList(List memberNames, FilterItemInterface filterItem)
	{
		List valueList = null;

		DataItem dataItem = getDataItem(filterItem);
		if ((memberNames != null) && (dataItem != null))
		{
			valueList = new ArrayList(memberNames.size());
			for (Iterator i = memberNames.iterator(); i.hasNext(); )
			{
				Object o = i.next();
				try
				{
					String name = ((StringExpression)o).getText();
					ValueItem value = createValueItemFromUniqueMemberID(dataItem, name);
					valueList.add(value);
				}
				catch (OLAPException oe)
				{
					// IGNORE the error
				}
				catch (MetadataException e)
				{
				}
			}
		}

		return valueList;
	}

	/**
	 * Queries at most one member with the unique name, as the range 0 to 1. The metadata interface
	 * is released in the finally block, and service errors are rethrown as MetadataException. A
	 * member that is not found gives null.
	 */
	public static ValueItem createValueItemFromUniqueMemberID(DataItem dataItem, String memberName) throws MetadataException, OLAPException {
		BusinessModel bm = dataItem.getBusinessModel();
		MetadataInterface metadata = null;

		try
		{
			metadata = BusinessQueryOLAPUtil.getMetadataInterface(bm);
			String cubeName = BusinessQueryOLAPUtil.getCubeName(bm, dataItem);
			Filter f = new Filter();
			f.setCubeName(cubeName);
			f.setUniqueMemberName(memberName);
			MemberInterface[] members = metadata.getMembers(f, 0, 1);
			if ((members != null) && (members.length > 0)) {
				return createValueItem(members[0]);
			}
		}
		catch (IQueryServicesException ie) {
			throw new MetadataException(ie, ie.getMessage());
		}
		finally
		{
			if (metadata != null)
			{
				BusinessQueryOLAPUtil.releaseMetadataInterface(metadata);
			}
		}

		return null;
	}

	/**
	 * Create a ValueItem from a tuple element.
	 */
	public static ValueItem createValueItem(TupleElementInterface tupleElement) throws OLAPException {
		// The PARENT attribute gets the split name when the level depth is above 1 and an empty
		// list otherwise.
		ValueItem vi = null;
		if (tupleElement == null) {
			vi = null;
		} else {
			vi = new ValueItem(tupleElement.getLabel(), tupleElement.getName());
			List path = Collections.EMPTY_LIST;
			if (tupleElement.getLevelDepth() > 1) {
				path = ValueProviderUtil.splitOLAPName(tupleElement.getName());  
			}
			vi.setAttribute(ValueItem.PARENT, path);
		}

		return vi;
	}

	/** Create a ValueItem from a MemberInterface  */
	private static ValueItem createValueItem(MemberInterface member) throws OLAPException {
		ValueItem vi;
		if (member == null) {
			vi = null;
		} else {
			vi = new ValueItem(member.getLabel(), member.getUniqueName());
			List path = Collections.EMPTY_LIST;
			if (member.getLevel().getDepth() >= 1) {
				path = ValueProviderUtil.splitOLAPName(member.getUniqueName()); 
			}
			vi.setAttribute(ValueItem.PARENT, path);
		}

		return vi;
	}

	/**
	 * A missing class is reported as NoClassDefFoundError with the ClassNotFoundException as its
	 * cause, so callers of the lazy caches need no checked handling.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		}
	}

	/**
	 * Formats a filter value by trying, in order, a formatter registered for the value's exact
	 * class, the fixed formatter, and a SAS format from the stored text or the default for the
	 * type. It is an inner class so that it can call isOLAP on the factory. Formatting locks the
	 * shared expression util, and SAS date-time formats are also locked by class while their time
	 * zone is swapped.
	 */
	class FilterValueFormatter extends Format implements FilterValueFormatProvider
	{
		/**
		 * Set only by the single-argument constructor; when present it takes the place of any SAS
		 * format.
		 */
		Format _formatter = null;
		Map _formatMap = null;
		String _sasFormatText = null;
		int _expType = 0;
		Locale _locale = null;
		TimeZone _timezone = null;

		/**
		 *  Instantiates a new FilterValueFormatter.
		 *
		 * @param  format  the formatter to use
		 */
		FilterValueFormatter(Format format)
		{
			_formatter = format;
			_formatMap = new HashMap(2);
		}

		/**
		 *  Instantiates a new FilterValueFormatter using the default time zone.
		 */
		FilterValueFormatter(String sasFormatText, int expType)
		{
			// Uses the JVM default time zone; the factory itself uses the three-argument form with
			// GMT.
			this(sasFormatText, expType, TimeZone.getDefault());
		}

		/**
		 *  Instantiates a new FilterValueFormatter using the default locale.
		 */
		FilterValueFormatter(String sasFormatText, int expType, TimeZone timezone)
		{
			// The locale stays null, and getFormatter replaces it with the default locale at
			// format time.
			this(sasFormatText, expType, null, timezone);
		}

		/**
		 *  Instantiates a new FilterValueFormatter.
		 */
		FilterValueFormatter(String sasFormatText, int expType, Locale locale, TimeZone timezone)
		{
			_sasFormatText = sasFormatText;
			_expType = expType;
			_locale = locale;
			_timezone = timezone;
			_formatMap = new HashMap(2);
		}

		/**
		 *  Unwrap the object that is actually to be formatted.
		 */
		Object getObjectToFormat(Object input)
		{
			// Relative-time data wins over the filter value's data, ValueItems are reduced to
			// their value, and time value expressions to their Date. For example, a filter value
			// holding a DateValueExpression is formatted as its Date.
			if (input instanceof FilterValueInterface)
			{
				FilterValueInterface filterValue = (FilterValueInterface)input;
				Object unformattedValue = filterValue.getUnformattedValue();
				if (unformattedValue instanceof RelativeTimeFilterData)
				{
					input = unformattedValue;
				}
				else
				{
					input = ((FilterValueInterface)input).getData();
				}
			}
			if (input instanceof ValueItem)
			{
				ValueItem valueItem = (ValueItem)input;
				input = valueItem.getValue();
			}
			if (input instanceof AbstractTimeValueExpression)
			{
				input = ((AbstractTimeValueExpression)input).getValue();
			}

			return input;
		}

		/**
		 *  Register a formatter for objects of the given class.
		 */
		public void setFormatter(Class className, Format format) {
			// Keys are exact classes, and lookups use getClass(), so a subclass instance does not
			// match its superclass's entry.
			_formatMap.put(className, format);
		}

		/**
		 *  Retrieve the formatter registered for the given class.
		 */
		public Format getFormatter(Class className) {
			return (Format)_formatMap.get(className);
		}

		/**
		 * Access the formatter for this item. The formatter is only used
		 * at runtime when there is no design time formatator given for the
		 * object (see <code>setFormatter</code>).
		 * @return  Format object for this item.
		 */
		synchronized Format getFormatter()
		{
			// The fixed formatter wins. Otherwise the SAS format is looked up from the stored
			// text, and if that yields nothing, from the default text for the expression type.
			if (_formatter != null)
			{
				return _formatter;
			}
			Locale locale = _locale;
			if (locale == null)
			{
				locale = Locale.getDefault();
			}
			SASFormat formatter = StringExpressionUtil.getSASFormat(_sasFormatText, locale);
			if (formatter == null)
			{
				String sasFormatText = StringExpressionUtil.getDefaultSASFormatText(_expType);
				formatter = StringExpressionUtil.getSASFormat(sasFormatText, locale);
			}
			return formatter;
		}

		/**
		 * Formats the object, using a formatter registered for its class when there is one.
		 */
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
			synchronized (_stringExpressionUtil)
			{
				Format format = null;
				// On OLAP models, ValueItems are shown by their trimmed label, before any
				// unwrapping or registered formatter.
				if ((obj instanceof ValueItem) && isOLAP())
				{
					// OLAP value items are shown by their label.
					String formattedValue = ((ValueItem)obj).getLabel().toString().trim();
					return toAppendTo.append(formattedValue);
				}

				// For example, RelativeTimeFilterData inside a filter value reaches the
				// RelativeTimeFilterValueFormatter registered for that class.
				Object objectToFormat = getObjectToFormat(obj);
				if ( objectToFormat != null ) {
					// if this is our expression, or value item, use the attached formatter.
					format = getFormatter(objectToFormat.getClass());
				}

				if ( format != null ) {
					return format.format(objectToFormat, toAppendTo, pos);
				}

				format = getFormatter();
				StringBuffer buf;
				if ((format instanceof SASDateTimeFormat))
				{
					SASDateTimeFormat formatter = (SASDateTimeFormat)format;

					// Guard the time zone of the shared formatter.
					Class formatClass = (SASDateTimeFormatClass == null) ? (SASDateTimeFormatClass = loadClass("com.ralnoro.text.SASDateTimeFormat")) : SASDateTimeFormatClass;
					// The time zone is set and then restored in the finally block while the class
					// lock is held.
					synchronized (formatClass) {	
						TimeZone timezone = _timezone;
						if (timezone == null) {
							timezone = TimeZone.getDefault();
						}

						TimeZone save = formatter.getTimeZone();
						try {
							formatter.setTimeZone(timezone);
							// A time format given a plain Date formats only its time part, through
							// a time-only value.
							if ((objectToFormat instanceof Date) && formatter.isTimeFormat()) {
								objectToFormat = TimeValueExpression.newTimeOnlyValue((Date)objectToFormat);
							}
							buf = formatter.format(objectToFormat, toAppendTo, pos);
						} finally {
							formatter.setTimeZone(save);
						}
					}
				} else {
					buf = format.format(objectToFormat, toAppendTo, pos);
				}
				return buf;
			}
		}

		/**
		 * Parses text to produce an object, using the formatter of this item.
		 *
		 * @see java.text.Format#parseObject(String,ParsePosition)
		 */
		public Object parseObject(String source, ParsePosition pos) 
		{
			// Parsing uses only the type's formatter; the per-class formatters play no part here.
			Object obj;
			synchronized (_stringExpressionUtil)
			{
				Format format = getFormatter();
				if ( format instanceof SASDateTimeFormat)
				{
					SASDateTimeFormat formatter = (SASDateTimeFormat)format;
	
					// Guard the time zone of the shared formatter.
					Class formatClass = (SASDateTimeFormatClass == null) ? (SASDateTimeFormatClass = loadClass("com.ralnoro.text.SASDateTimeFormat")) : SASDateTimeFormatClass;
					synchronized (formatClass) {	
						TimeZone timezone = _timezone;
						if (timezone == null) {
							timezone = TimeZone.getDefault();
						}
	
						TimeZone save = formatter.getTimeZone();
						try {
							formatter.setTimeZone(timezone);
							obj = formatter.parseObject(source, pos);
						} finally {
							formatter.setTimeZone(save);
						}
					}
				} else {
					obj = format.parseObject(source, pos);
				}
			}
			return obj;
		}

		/**
		 * Creates an AttributedCharacterIterator for a formatted Object. 
		 */
		public AttributedCharacterIterator formatToCharacterIterator(Object obj)
		{
			// The object is unwrapped as in format, but neither the per-class formatters nor the
			// time-only conversion are applied.
			AttributedCharacterIterator iter;
			synchronized (_stringExpressionUtil)
			{
				Format format = getFormatter();
				if ( format instanceof SASDateTimeFormat)
				{
					SASDateTimeFormat formatter = (SASDateTimeFormat)format;

					// Guard the time zone of the shared formatter.
					Class formatClass = (SASDateTimeFormatClass == null) ? (SASDateTimeFormatClass = loadClass("com.ralnoro.text.SASDateTimeFormat")) : SASDateTimeFormatClass;
					synchronized (formatClass) {	

						TimeZone timezone = _timezone;
						if (timezone == null) {
							timezone = TimeZone.getDefault();
						}

						TimeZone save = formatter.getTimeZone();
						try {
							formatter.setTimeZone(timezone);
							iter = formatter.formatToCharacterIterator(getObjectToFormat(obj));
						} finally {
							formatter.setTimeZone(save);
						}
					}
				} else {
					iter = format.formatToCharacterIterator(getObjectToFormat(obj));
				}
			}

			return iter;
		}
	}

	/***************************************************************************
	 *  This class is used to retrieve/cache the value list of a FilterItem
	 **************************************************************************/
	class DeferredRetrievalList implements List
	{
		/**  True if the list is retrieved. **/
		boolean _isRetrieved = false;

		/**  The list of possible values. **/
		List _retrievedValues = null;

		/**  The data service. **/
		IQDataServices _dataService;

		/**  The dataItem. **/
		DataItem _dataItem = null;

		/**
		 * Leaves the data service and data item null.
		 */
		DeferredRetrievalList()
		{
		}

		/**
		 * Creates a list whose values are retrieved from the data service on first use.
		 */
		public DeferredRetrievalList( IQDataServices dataService, DataItem dataItem )
		{
			// Nothing is queried here; the first List method call or an explicit retrieve does
			// that.
			_dataService = dataService;
			_dataItem = dataItem;
		}

		/**
		 * Indicate if the list has been retrieved. 
		 */
		public boolean isRetrieved()
		{
			// True from the start of the first retrieve, including when that retrieve fails.
			return _isRetrieved;
		}

		/**
		 * The copy has the item's expression, format and usage with forced formatting turned off.
		 * It is not added to the model here. A failure is logged and gives null.
		 */
		private DataItem createNonAggregatedCopy( BusinessModel model, DataItem item )
		{
			DataItem copy; 
			try {
				copy = model.newDataItem();
				copy.setExpression(item.getExpression());
				copy.setFormat(item.getFormat());
				copy.setUsage(item.getUsage());
				copy.setFormattingForced(false);
			}
			catch (MetadataException e) {
				log.error(e.getMessage(), e);
				copy = null;								
			}
		
			return copy;
		}

		/**
		 * Initialize the list by making a call to the data service and 
		 * get the values for this item. The values found are placed in the
		 * _retrievedValues list.
		 */
		public void retrieve() throws DataRetrievalError
		{
			// The flag is set before querying, so a failed retrieve is not repeated and later
			// calls see an empty list.
			if (isRetrieved()) return;

			_retrievedValues = new ArrayList();

			_isRetrieved = true;

			List dataServiceValues = null;
			try {

				// The governing limit caps how many values the service returns.
				Governing governor = _businessModel.newGoverning();
				governor.setOutputObservations(_governingLimit);

				// The copy is added to the model only for the duration of the query and removed in
				// the finally block. Without a copy, the original item is queried.
				DataItem queryItem = createNonAggregatedCopy(_businessModel, _dataItem);
				if (queryItem == null) {
					// Without a copy, query the original data item.
					dataServiceValues = _dataService.getPossibleFilterValues(_dataItem, governor);
				} else {
					_businessModel.addBusinessItem(queryItem);
					try {
						dataServiceValues = _dataService.getPossibleFilterValues(queryItem, governor);
					}
					finally {
						// remove the temporary business queryItem
						_businessModel.removeBusinessItem(queryItem);
					}
				}

			} catch ( DataServicesException e ) {
				log.error("_DEBUG_:### Could not get values for " + _dataItem.getLabel() + ", " + e.getMessage(), e);
				// Every failure becomes a DataRetrievalError with the localized error text, so
				// callers handle one error type.
				throw new DataRetrievalError(RB.getStringResource(RB_KEY, "ErrorGettingValues.txt", _locale), e);
			} catch ( MetadataException e) {
				throw new DataRetrievalError(RB.getStringResource(RB_KEY, "ErrorGettingValues.txt", _locale), e);
			} catch( Exception e ) {
				throw new DataRetrievalError(RB.getStringResource(RB_KEY, "ErrorGettingValues.txt", _locale), e);
			}

			if ( dataServiceValues != null ) {
				if (log.isDebugEnabled()) {
					log.debug("_DEBUG_: Number of actual values for  " + _dataItem.getLabel() + " = " + dataServiceValues.size());
				}
				PossibleFilterValue possibleValue = null;
				// Each service value becomes a filter value through newFilterDataValue.
				for (Iterator it = dataServiceValues.iterator(); it.hasNext();) {
					possibleValue = (PossibleFilterValue) it.next();
					FilterValueInterface dataValue =  newFilterDataValue( possibleValue );
					_retrievedValues.add(dataValue);
				}
			}
			else {
				// No values are available through the data service, report and move on.
				log.warn("_DEBUG_:### No support for values of " + _dataItem.getLabel());
			}
		}

		/**
		 * Returns an iterator that retrieves the values on first use.
		 *
		 * @return an iterator over the elements in this list in proper sequence.
		 */
		public Iterator iterator()
		{
			// Creating the iterator does not query; its first method call does.
			return new DeferredIterator();
		}

		/**
		 * Returns a list iterator that retrieves the values on first use.
		 *
		 * @return a list iterator of the elements in this list (in proper sequence).
		 */
		public ListIterator listIterator()
		{
			return new DeferredListIterator();
		}

		/**
		 * Returns a list iterator that retrieves the values on first use, 
		 * starting at the specified position in this list.
		 *
		 * @return a list iterator of the elements in this list (in proper sequence), 
		 * starting at the specified position in this list.
		 */
		public ListIterator listIterator(int index)
		{
			return new DeferredListIterator(index);
		}

		public int size()
		{
			// Every List method retrieves first, so any access, even size or equals, may run the
			// query and throw DataRetrievalError.
			retrieve();
			return _retrievedValues.size();
		}

		public boolean isEmpty() {
			retrieve();
			return _retrievedValues.isEmpty(); } 
		public boolean contains(Object o) {
			retrieve();
			return _retrievedValues.contains(o); }
		public Object[] toArray() { 
			retrieve();
			return _retrievedValues.toArray(); }
		public Object[] toArray(Object a[]) { 
			retrieve();
			return _retrievedValues.toArray(a); } 
		public boolean add(Object o) {
			retrieve();
			return _retrievedValues.add(o); } 
		public boolean remove(Object o) {
			retrieve();
			return _retrievedValues.remove(o); } 
		public boolean containsAll(Collection c) { 
			retrieve();
			return _retrievedValues.containsAll(c); } 
		public boolean addAll(Collection c) { 
			retrieve();
			return _retrievedValues.addAll(c); } 
		public boolean addAll(int index, Collection c) {
			retrieve();
			return _retrievedValues.addAll(index, c); } 
		public boolean removeAll(Collection c) { 
			retrieve();
			return _retrievedValues.removeAll(c); } 
		public boolean retainAll(Collection c) { 
			retrieve();
			return _retrievedValues.retainAll(c); } 
		public boolean equals(Object o) {
			retrieve();
			return _retrievedValues.equals(o); } 
		public int hashCode() { 
			retrieve();
			return _retrievedValues.hashCode(); } 
		public Object get(int index) { 
			retrieve();
			return _retrievedValues.get(index); } 
		public Object set(int index, Object element) { 
			retrieve();
			return _retrievedValues.set(index, element); } 
		public Object remove(int index) { 
			retrieve();
			return _retrievedValues.remove(index); } 
		public int indexOf(Object o) {
			retrieve();
			return _retrievedValues.indexOf(o); } 
		public int lastIndexOf(Object o) {
			retrieve();
			return _retrievedValues.lastIndexOf(o); } 
		public List subList(int fromIndex, int toIndex) {
			retrieve();
			return _retrievedValues.subList(fromIndex, toIndex); } 
		public void clear() {
			retrieve();
			_retrievedValues.clear(); } 
		public void add(int index, Object element) { 
			retrieve();
			_retrievedValues.add(index, element); }

			
		/**
		 * Loads at construction only when the list was already retrieved; otherwise the first
		 * method call triggers retrieval.
		 */
		class DeferredListIterator  implements ListIterator
		{
			/**
			 * -1 means start at the beginning; any other value is passed to listIterator(index)
			 * when loading.
			 */
			int _iterStartIndex = -1;

			ListIterator _listIterator = null;

			DeferredListIterator()
			{
				if (DeferredRetrievalList.this.isRetrieved()) {
					load();
				}
			}

			DeferredListIterator(int index)
			{
				_iterStartIndex = index;
				if (DeferredRetrievalList.this.isRetrieved()) {
					load();
				}
			}

			/**
			 * Repeated calls neither query again nor replace the iterator, so the position is
			 * kept.
			 */
			void load()
			{
				DeferredRetrievalList.this.retrieve();
				if (_listIterator == null)
				{
					if (_iterStartIndex == -1)
					{
						_listIterator = _retrievedValues.listIterator();
					}
					else
					{
						_listIterator = _retrievedValues.listIterator(_iterStartIndex);
					}
				}
			}

			public boolean hasNext() {
				load();
				return _listIterator.hasNext(); } 
			public Object next() {
				load();
				return _listIterator.next(); } 

			public boolean hasPrevious() {
				load();
				return _listIterator.hasPrevious(); } 
			public Object previous() {
				load();
				return _listIterator.previous(); }

			public int nextIndex() {
				load();
				return _listIterator.nextIndex(); } 
			public int previousIndex() {
				load();
				return _listIterator.previousIndex(); } 
			public void remove() {
				load();
				_listIterator.remove(); } 
			public void set(Object o) {
				load();
				_listIterator.set(o); } 
			public void add(Object o) {
				load();
				_listIterator.add(o); }
		}

		/**
		 * An iterator that retrieves the values of the list on first use.
		 */
		class DeferredIterator  implements Iterator
		{
			/**
			 * Same deferred loading as DeferredListIterator, always starting at the beginning.
			 */
			ListIterator _listIterator = null;

			DeferredIterator()
			{
				if (DeferredRetrievalList.this.isRetrieved()) {
					load();
				}
			}

			void load()
			{
				DeferredRetrievalList.this.retrieve();
				if (_listIterator == null)
				{
					_listIterator = _retrievedValues.listIterator();
				}
			}

			public boolean hasNext() {
				load();
				return _listIterator.hasNext(); } 
			public Object next() {
				load();
				return _listIterator.next(); } 
			public void remove() {
				load();
				_listIterator.remove(); } 
		}
	}
}
